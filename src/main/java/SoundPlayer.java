/*
 * Plays MIDI, AMR and WAV clips through the Mobile Media API. Loading copies the bytes into sounds
 * and returns their index. play creates a Player for an index only when one is needed and caches
 * at most maxPlayers of them; loadOrder lists cached indices most recently played first, so the
 * last one is closed to make room. Volume is stored and applied to each player it can reach, and
 * player events are mapped back to their index and passed to game.onSoundEvent.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements CanvasCallbacks, PlayerListener {
  public static int maxSize = 1024;
  /**
   * Integer indices of cached players, most recently played first; play evicts from its end when
   * it holds maxPlayers entries.
   */
  private Vector loadOrder;
  /**
   * Keyed by the byte array object itself, which Java hashes and compares by identity, so only the
   * exact array held in sounds finds its type.
   */
  private Hashtable typeByData;
  /**
   * -1 until setVolume is called; play stays silent while it is 0 or less.
   */
  private int volume;
  private int maxPlayers;
  private Player[] players;
  private byte[][] sounds;
  private int currentIndex;
  private AppCanvas game;
  /**
   * True for platform types 38, 51 and 52. Then play neither stops a running player before
   * starting it again nor evicts one that is still STARTED.
   */
  public boolean keepAlive;

  /**
   * The players array grows with the sounds and keeps the players already made, so loadOrder
   * still names live players and eviction can close them.
   */
  private int addSound(final byte[] data, final int type) throws Exception {
    final byte[][] newSounds = new byte[sounds.length + 1][];
    System.arraycopy(sounds, 0, newSounds, 0, sounds.length);
    newSounds[sounds.length] = data;
    sounds = newSounds;
    final Player[] newPlayers = new Player[sounds.length];
    System.arraycopy(players, 0, newPlayers, 0, players.length);
    players = newPlayers;
    typeByData.put(data, new Integer(type));
    return sounds.length - 1;
  }

  @Override
  public int loadSound(final byte[] data, final int type) {
    try {
      // A null data array throws here and gives -1; failures inside loadRange give -2 instead.
      return this.loadRange(data, 0, data.length, type);
    } catch (Exception ex) {
      ex.printStackTrace();
      return -1;
    }
  }

  public SoundPlayer(final AppCanvas c) {
    loadOrder = new Vector();
    typeByData = new Hashtable();
    volume = -1;
    maxPlayers = 2;
    players = new Player[0];
    sounds = new byte[0][];
    currentIndex = -1;
    game = c;
    keepAlive = (game.getPlatformType() == 38
        || game.getPlatformType() == 51 || game
        .getPlatformType() == 52);
  }

  public int loadRange(final byte[] data, final int offset, final int length,
      final int type) {
    try {
      byte[] buf = null;
      // Types 1, 4 and 6 (MIDI, WAV and AMR, the ones play handles) are copied. Any other
      // type adds nothing and returns -1.
      switch (type) {
        case 1:
        case 4:
        case 6: {
          buf = new byte[length];
          System.arraycopy(data, offset, buf, 0, length);
          break;
        }
        case 5:
        default:
          return -1;
        case 3: {
          return -1;
        }
      }
      return this.addSound(buf, type);
    } catch (Exception e) {
      e.printStackTrace();
      // -2 covers a bad offset or length, which makes the copy or the allocation throw.
      return -2;
    }
  }

  @Override
  public void init() {
  }

  @Override
  public void setVolume(final int level) {
    // The stored level also reaches players created later, since play applies it on creation and
    // before each start.
    volume = level;
    for (int i = 0; i < players.length; ++i) {
      if (players[i] != null) {
        // Volume is applied only to players that are neither UNREALIZED nor CLOSED.
        if (players[i].getState() != Player.UNREALIZED
            && players[i].getState() != Player.CLOSED
            && volume >= 0) {
          // getControl throws IllegalStateException on an unrealized or closed player, which is
          // why those states are skipped.
          final Control vc = players[i].getControl("VolumeControl");
          if (vc != null) {
            ((VolumeControl) vc).setLevel(volume);
          }
        }
      }
    }
  }

  @Override
  public void play(final int index, final int count) {
    final Integer key = new Integer(index);
    if (!AppCanvas.soundEnabled || index < 0 || volume <= 0) {
      return;
    }
    // A count of 0 becomes -1, which setLoopCount treats as looping until stopped; other counts
    // pass through.
    final int loop = (count == 0) ? -1 : count;
    if (AppCanvas.debug) {
      game.statusText = "";
    }
    try {
      Player p;
      if (players[index] == null) {
        if (AppCanvas.debug) {
          game.statusText = game.statusText
              + "size=" + loadOrder.size() + ", ";
        }
        // evict the least recently used player when the cache is full
        if (loadOrder.size() == maxPlayers
            && loadOrder.indexOf(key) == -1) {
          // Each play moves its index to the front, so the last entry is the least recently
          // played. With keepAlive, a still STARTED player there makes play return without
          // evicting or playing.
          final int trash = (Integer) loadOrder
              .elementAt(maxPlayers - 1);
          p = players[trash];
          if (!keepAlive) {
            p.close();
          } else {
            if (p.getState() == Player.STARTED) {
              return;
            }
            p.close();
          }
          players[trash] = null;
          loadOrder.removeElementAt(maxPlayers - 1);
          if (AppCanvas.debug) {
            game.statusText = game.statusText
                + "trash=" + trash + ", ";
          }
        }
        final ByteArrayInputStream bs = new ByteArrayInputStream(
            sounds[index]);
        // A stored type other than 1, 6 or 4 returns without creating a player.
        final int type = (Integer) typeByData.get(sounds[index]);
        if (type == 1) {
          p = Manager.createPlayer(bs, "audio/midi");
        } else if (type == 6) {
          p = Manager.createPlayer(bs, "audio/amr");
        } else {
          if (type != 4) {
            return;
          }
          p = Manager.createPlayer(bs, "audio/x-wav");
        }
        // The player must be realized before getControl can give its VolumeControl.
        p.realize();
        if (volume >= 0) {
          final Control vc2 = p.getControl("VolumeControl");
          if (vc2 != null) {
            ((VolumeControl) vc2).setLevel(volume);
          }
        }
        p.addPlayerListener(this);
        players[index] = p;
        if (AppCanvas.debug) {
          game.statusText = game.statusText
              + "load=" + index + ", ";
        }
      } else {
        p = players[index];
      }
      loadOrder.removeElement(key);
      loadOrder.insertElementAt(key, 0);
      // setLoopCount is not allowed on a STARTED player, so without keepAlive it is stopped first.
      if (p.getState() == Player.STARTED && !keepAlive) {
        p.stop();
      }
      if (volume >= 0) {
        final Control vc3 = p.getControl("VolumeControl");
        if (vc3 != null) {
          ((VolumeControl) vc3).setLevel(volume);
        }
      }
      p.setLoopCount(loop);
      p.start();
    } catch (Exception e) {
      if (AppCanvas.debug) {
        game.statusText = game.statusText + " buf=";
        final Enumeration entries = loadOrder.elements();
        while (entries.hasMoreElements()) {
          game.statusText = game.statusText
              + entries.nextElement() + ", ";
        }
        game.statusText = game.statusText + e.toString()
            + " id=" + index;
      }
      e.printStackTrace();
    }
  }

  @Override
  public void setFullScreen(final Canvas cnv, final boolean fullscreen) {
    cnv.setFullScreenMode(true);
  }

  @Override
  public void closeAll() {
    // Each cached player is stopped, closed and cleared, and loadOrder is emptied, so later plays
    // recreate players from the stored bytes.
    for (int i = 0; i < players.length; ++i) {
      if (players[i] != null) {
        this.stop(i);
        players[i].close();
        players[i] = null;
      }
    }
    loadOrder.removeAllElements();
  }

  @Override
  public void stop(final int index) {
    // Negative indices are ignored, and a failing stop is swallowed.
    if (index >= 0 && players[index] != null) {
      try {
        players[index].stop();
      } catch (Exception ex) {
      }
    }
  }

  public void setMaxPlayers(final int n) {
    maxPlayers = n;
  }

  @Override
  public void playerUpdate(final Player p, final String event, final Object evt) {
    // The index is found by identity; events from players no longer cached are dropped.
    int index = -1;
    for (int i = 0; i < players.length; ++i) {
      if (players[i] == p) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      return;
    }
    // Both the literal names and the PlayerListener constants are checked; end of media, stopped
    // and started are reported as 2, 1 and 6.
    if (event.equals("END_OF_MEDIA") || event.equals(END_OF_MEDIA)) {
      game.onSoundEvent(index, 2);
    } else if (event.equals("STOPPED") || event.equals(STOPPED)) {
      game.onSoundEvent(index, 1);
    } else if (event.equals("STARTED") || event.equals(STARTED)) {
      game.onSoundEvent(index, 6);
    }
  }
}
