import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Base of the level screen: a full-screen group that GameMenu shows as its current screen and
 * drives through the hooks below. It also holds the shared helpers for text sprites and for RMS
 * stores that keep a single record.
 */
public abstract class GameBase extends ComponentGroup
{
  /**
   * Left edge of the HUD layout; only the size-12 layout of LevelScreen adds it.
   */
  public static int leftMargin = 0;
  private static final String SAVED_GAME = "Hoodies_Saved_Game";
  public GameMenu menu;
  /**
   * Nothing assigns it; GameMenu sets its phase to 1 when it parks the screen, if it is set.
   */
  public GameBase screenData;
  public int phase;

  public GameBase(GameMenu menu)
  {
    super(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
    this.menu = menu;
    loadTheme();
  }

  public static ImageFont getDefaultFont()
  {
    return GameMenu.getBoldFont();
  }

  public static Sprite addTextSprite(ComponentGroup group, String text, short id, int lifetime)
  {
    return addTextSpriteWithInsets(group, text, id, lifetime, null);
  }

  /**
   * The text is wrapped to the screen width and centred on the screen. id becomes the sprite's
   * delay, a positive lifetime ends it after that many frames, and a group that listens for
   * sprites hears of it. insets {left, top, right, bottom} put a box behind the text.
   */
  public static Sprite addTextSpriteWithInsets(ComponentGroup group, String text, short id, int lifetime, int[] insets)
  {
    TextLabel2 label = new TextLabel2(getDefaultFont(), new TextStyle(-1, 1, 42, AppCanvas.screenWidth), text, insets);
    Sprite sprite = new Sprite(AppCanvas.screenWidth / 2, AppCanvas.screenHeight / 2, new Animation(label));
    sprite.setDelay(id);
    if (lifetime > 0)
    {
      sprite.setLifetime((short) lifetime);
    }
    if (group instanceof SceneListener)
    {
      sprite.listener = (SceneListener) group;
    }
    group.addChild(sprite);
    return sprite;
  }

  /**
   * Reads the one record of the store; throws when the store or its record is missing.
   */
  public static DataInputStream openRecord(String name) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(name, false);
    try
    {
      return new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
    }
    finally
    {
      store.closeRecordStore();
    }
  }

  /**
   * Replaces the store's records with the one given.
   */
  public static void saveRecord(String name, byte[] data) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(name, true);
    RecordEnumeration records = store.enumerateRecords(null, null, false);
    while (records.hasNextElement())
    {
      store.deleteRecord(records.nextRecordId());
    }
    store.addRecord(data, 0, data.length);
    store.closeRecordStore();
  }

  public DataInputStream readState() throws Exception
  {
    return openRecord(SAVED_GAME);
  }

  public void writeState(byte[] data) throws Exception
  {
    saveRecord(SAVED_GAME, data);
  }

  public Sprite showMessage(String text, short id, int lifetime)
  {
    return addTextSprite(this, text, id, lifetime);
  }

  /**
   * The per-frame step: Sprite.update calls tick on every frame the screen is live.
   */
  public boolean tick()
  {
    return update();
  }

  public boolean update()
  {
    return true;
  }

  /**
   * Ends the game and hands the screen back to the menu.
   */
  public void onClose()
  {
    menu.onGameFinished();
  }

  public boolean isPausable()
  {
    return true;
  }

  /**
   * After the whole screen was cleared, groups that had stopped painting draw once more.
   */
  public void repaintStoppedGroups()
  {
    for (Sprite child = getFirstChild(); child != null; child = child.parent)
    {
      if (child instanceof ComponentGroup && ((ComponentGroup) child).repaintCounter == 0)
      {
        ((ComponentGroup) child).repaintCounter = 1;
      }
    }
  }

  /**
   * Cancels the pending event timers of the screen's sprites.
   */
  public void stopTimers()
  {
    for (Sprite child = getFirstChild(); child != null; child = child.parent)
    {
      child.setEventTimer((short) 0, (byte) 0);
    }
  }

  /**
   * The screen has no soft-key commands to show.
   */
  public void setCommands(int[] commands)
  {
  }

  public void setAltCommands(int[] commands)
  {
  }

  public abstract void loadState() throws Exception;

  public abstract void onStart();

  public abstract void setPaused(boolean paused);

  public abstract int getScore();

  public abstract boolean requestQuit();

  public abstract void playTheme();

  public abstract void onDiscard();

  public abstract void restartLevel();

  public abstract void loadTheme();

  public abstract void onSuspend();
}
