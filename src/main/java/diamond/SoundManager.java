/*
 * Loads four WAV clips from the jar's root into players and plays at most one short effect at a
 * time. playSound does nothing when the canvas's soundEnabled is 0, or when any clip is flagged as
 * playing or is in the STARTED state. As the listener of every player, playerUpdate uses
 * playerIndex to map each player back to its slot and keep the playing flags in step. release
 * closes all players. The volume methods report a fixed level of 100 and never mute.
 */
package diamond;

import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound manager. This class is specially meant to play audio effects.
 * It's not suitable for continous sound.
 */
public class SoundManager
  extends Thread
  implements PlayerListener, VolumeControl {

  /**
   * These codes are indexes into soundNames and players, so their order must match the names
   * array.
   */
  final static byte SOUND_MOVE_DOWN = 0;
  final static byte SOUND_EXCHANGE = 1;
  final static byte SOUND_DISAPPEAR = 2;
  final static byte SOUND_MOVE_LEFT = 3;

  Hashtable playerIndex = new Hashtable();
  boolean playing[];

  Player players[];
  String soundNames[];

  GameCanvas engine;


  public SoundManager(GameCanvas game) {
    /* names of sound clips. They must have the same names as in the header into the class */
    soundNames = new String[] {
      "movedown", "exchange", "disappear", "moveleft"
    };
    playing = new boolean[4];
    engine = game;
    int i = 0;
    players = new Player[4];
    try {
      for (i = 0; i < 4; i++) {
        // An exception on any clip ends the loop, so that slot and all later ones stay null.
        players[i] = Manager.createPlayer(getClass().
                                          getResourceAsStream("/" +
            soundNames[i] + ".wav"), "audio/x-wav");
        players[i].addPlayerListener(this);
        playerIndex.put(players[i], new Integer(i));
      }
    }
    catch (Exception ex) {
      ex. printStackTrace();
    }
  }

  public void release() {
    int i;
    try {
      for (i = 0; i < 4; i++) {
        if (players[i] != null) {
          players[i].close();
          players[i] = null;
        }
      }
      System.gc();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public int getLevel() {
    return 100;
  }

  public boolean isMuted() {
    return false;
  }

  void playSound(int index) {
    if(engine.soundEnabled == 0) return;
    // Player states are checked as well as the flags, because the flags change only when listener
    // events arrive, and these can lag behind start().
    if (playing[0] || playing[1] || playing[2] || playing[3])
      return;

    try {
      int i;
      for(i = 0; i < 4 ; i++)
        if(players[i] != null){
          if(players[i].getState() == Player.STARTED)
            return;
        }

      players[index].prefetch();
      players[index].start();
    }
    catch (Exception ex) {
      ex. printStackTrace();
    }
  }

  public void playerUpdate(Player player, String event, Object eventData) {
    if (event == PlayerListener.END_OF_MEDIA) {
      try {
        // After the clip ends, it is deallocated to free its resources, so the next playSound must
        // prefetch it again.
        playing[ ( (Integer) playerIndex.get(player)).intValue()] = false;
        player.stop();
        player.deallocate();
      }
      catch (Exception ex) {}
    }
    // A clip stopped, interrupted, failed or closed before its end is not playing either.
    if (event == PlayerListener.STOPPED || event == PlayerListener.DEVICE_UNAVAILABLE ||
        event == PlayerListener.ERROR || event == PlayerListener.CLOSED) {
      playing[ ( (Integer) playerIndex.get(player)).intValue()] = false;
    }
    if (event == PlayerListener.STARTED) {
      playing[ ( (Integer) playerIndex.get(player)).intValue()] = true;
    }

  }

  /**
   * Requested levels are ignored, and 100 is returned to match getLevel.
   */
  public int setLevel(int value) {
    return 100;
  }

  public void setMute(boolean value) {
  }

}
