/**
 * Keeps a value range (min, max) plus size, position, flags and kind for a component bound to an
 * owning Sprite, read and written by integer key, and passes events to the owner's listener.
 * Setting min or max calls the owner's updateLayout, so the owner must be assigned before either
 * is set, as the constructor does.
 */
public abstract class ComponentBase
{
  public int size = 18;
  public int kind = 17;
  public Sprite owner;
  public int position;
  public int flags;
  public int min;
  public int max;
  
  public abstract void refresh();
  
  /**
   * Keys 0 to 5 read min, max, size, position, flags and kind, and any other key gives -1.
   */
  public int getValue(int key)
  {
    switch (key)
    {
    case 0: 
      return min;
    case 1: 
      return max;
    case 2: 
      return size;
    case 3: 
      return position;
    case 4: 
      return flags;
    case 5: 
      return kind;
    }
    return -1;
  }
  
  public final void detach()
  {
    owner = null;
  }
  
  public void attach(Sprite sprite, int component)
  {
    owner = sprite;
    kind = component;
    size = 18;
  }
  
  public final boolean isAttached()
  {
    return owner != null;
  }
  
  public ComponentBase(Sprite sprite, int component)
  {
    owner = sprite;
    kind = component;
    // Kinds 15 and 16 start with min and max both at the owner's first or second position value,
    // and other kinds start with min above max.
    switch (component)
    {
    case 15: 
      setValue(1, owner.position[0]);
      setValue(0, owner.position[0]);
      break;
    case 16: 
      setValue(1, owner.position[1]);
      setValue(0, owner.position[1]);
      break;
    default: 
      setValue(1, -1073741824);
      setValue(0, Integer.MAX_VALUE);
    }
  }
  
  /**
   * Only keys 0 to 4 are written, so kind cannot be changed here; other keys return false.
   */
  public boolean setValue(int key, int value)
  {
    boolean result = true;
    switch (key)
    {
    case 0: 
      min = value;
      owner.updateLayout();
      break;
    case 1: 
      max = value;
      owner.updateLayout();
      break;
    case 2: 
      size = value;
      break;
    case 3: 
      position = value;
      break;
    case 4: 
      flags = value;
      break;
    default: 
      result = false;
    }
    return result;
  }
  
  public final boolean fireEvent(int eventIdx)
  {
    // The listener gets the kind and the event. With no listener the event counts as
    // handled.
    return owner.listener != null ? 
      owner.listener.onMoverEvent(owner, kind, 
      eventIdx) : true;
  }
}
