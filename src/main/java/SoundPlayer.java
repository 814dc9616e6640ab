/*
 * Plays one MIDI resource at a time through a single MMAPI Player, picked by index into the array
 * given to the constructor. playSound releases the current player and builds a new one with
 * createPlayer, which realizes it, sets its volume from GameScreen.volume and prefetches it. pause
 * and resume stop and restart that same player. The playing flag records what was last requested,
 * set by playSound and resume and cleared by release, not whether sound is actually heard.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
  private Player player;
  public boolean playing = false;
  private String[] musicFiles;

  public SoundPlayer(String[] musicFiles)
  {
    this.musicFiles = musicFiles;
  }

  private Player createPlayer(int index) {
    System.out.println("musicFiles = " + musicFiles[index]);
    InputStream in = null;
    Player p = null;
    try
    {
      in = MIDPHelper.b(getClass(), musicFiles[index]);

      p = Manager.createPlayer(in, "audio/midi");
      // The volume level is taken from GameScreen.volume; VolumeControl keeps levels within 0
      // to 100.
      p.realize();
      ((VolumeControl)p.getControl("VolumeControl")).setLevel(GameScreen.volume);
      p.prefetch();
    } catch (IOException ex) {
      ex.printStackTrace();
    } catch (MediaException pe) {
      pe.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    // Null if opening or creating failed; playSound then gets a NullPointerException, which its
    // generic catch handles.
    return p;
  }

  public final void printMusicFiles() {
    for (int i = 0; i < musicFiles.length; i++)
      System.out.print(" " + musicFiles[i]);
  }

  public final void playSound(int index, boolean loop)
  {
    // release leaves player null, so the check below always passes and each call builds a fresh
    // player.
    release();
    playing = true;
    System.out.println("playSound");
    try {
      if (player == null) {
        player = createPlayer(index);
      }
      // A loop count of -1 repeats until stopped; 1 plays once.
      if (loop)
        player.setLoopCount(-1);
      else
        player.setLoopCount(1);
      player.start();
    }
    catch (MediaException mex) {
      mex.printStackTrace();
    }
    catch (Exception e){
      e.printStackTrace();
    }
  }

  public final void release()
  {
    playing = false;
    pause();
    if (player != null)
    {
      player.deallocate();
      player.close();
      player = null;
    }
  }

  public final void resume()
  {
    playing = true;
    // A released player is already null.
    if ((player != null) && (player.getState() != Player.CLOSED))
      try {
        player.start();
      }
      catch (MediaException pe)
      {
        pe.printStackTrace();
      }
  }

  public final void pause() {
    // Only a started player is stopped.
    if ((player != null) && (player.getState() == Player.STARTED))
      try {
        player.stop();
      }
      catch (MediaException pe)
      {
        pe.printStackTrace();
      }
  }
}
