/**
 * Each call identifies the child by index, paired with a position or a key code and value.
 */
public abstract interface ViewHost
{
  public abstract Sprite findChild(int index, int x, int y);
  
  public abstract void onChildChanged(int index, Sprite child, int x, int y);
  
  public abstract boolean onChildKey(int index, Sprite child, int keyCode, int value);
}
