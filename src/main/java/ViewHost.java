/**
 * Each call identifies the board by index and the cell by column and row.
 */
public abstract interface ViewHost
{
  public abstract Sprite getItem(int index, int column, int row);
  
  public abstract void onChildChanged(int index, Sprite child, int column, int row);
  
  public abstract boolean activateItem(int index, Sprite child, int column, int row);
}
