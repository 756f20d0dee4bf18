/*
 * Plays MIDI resources through a pool of three Players keyed by resource name. playSound stops
 * every player, loads the named sound if it is not cached, and starts it. loadSound fills a free
 * slot, or evicts slot 0 and shifts the others down when all slots are full. The players and
 * soundNames arrays must stay aligned index for index, because findSound finds a player by its
 * name's index.
 */
package app.sound;

import app.util.Utils;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
    /**
     * Volume level applied to each newly loaded player unless it is 100.
     */
    private static int volume = 50;

    // =========================================================
    // SOUND BUFFER (fixed size pool)
    // =========================================================

    private static int loadCount = 0;
    private static int maxSounds = 3;

    /**
     * Pool size 3, matching maxSounds, which sizes soundNames; the two arrays must stay the same
     * length.
     */
    private static Player[] players = new Player[3];

    private static String[] soundNames = new String[maxSounds];
    /**
     * Name of the last sound started; playSound uses it to decide whether to rewind.
     */
    private static String lastSound = "";

    // =========================================================
    // LOAD
    // =========================================================

    public static void loadSound(String name)
    {
        int sound = -1;

        try
        {
            String path = Utils.resourcePath(name);
            // A missing resource returns before the pool is touched.
            if (path == null) return;

            // find free slot
            for (int i = 0; i < players.length; i++)
            {
                if (players[i] == null)
                {
                    sound = i;
                    break;
                }
            }

            // if full → shift (remove first)
            if (sound == -1)
            {
                System.out.println("POP SOUND");
                // Eviction releases slot 0, shifts players and names down by one, and frees the
                // last slot for the new sound.
                if (players[0] != null)
                {
                    try { players[0].stop(); } catch (Exception ignored) {}
                    try { players[0].deallocate(); } catch (Exception ignored) {}
                    try { players[0].close(); } catch (Exception ignored) {}

                    for (int i = 1; i < players.length; i++)
                    {
                        players[i - 1] = players[i];
                        soundNames[i - 1] = soundNames[i];
                    }

                    players[players.length - 1] = null;
                    soundNames[players.length - 1] = null;
                }

                // insert new at last
                sound = players.length - 1;
            }

            System.out.println("LOADING SOUND: " + sound);
            // load
            players[sound] = Manager.createPlayer(Utils.host.getClass().getResourceAsStream(path), "audio/midi");
            players[sound].realize();

            // volume
            if (volume != 100)
            {
                VolumeControl c = (VolumeControl) players[sound].getControl("VolumeControl");
                if (c != null) c.setLevel(volume);
            }

            // A failed prefetch is ignored, and the player still counts as loaded.
            try { players[sound].prefetch(); } catch (Exception ignored) {}
            soundNames[sound] = name;
        }
        catch (Exception ignored)
        {
            // Closes and clears the slot so findSound cannot return a failed player.
            try { players[sound].close(); } catch (Exception e) {}
            players[sound] = null;
            soundNames[sound] = null;
        }
    }

    // =========================================================
    // STOP
    // =========================================================

    public static void stopAll()
    {
        // Players are only stopped, not deallocated, so a cached sound can be started again
        // without reloading.
        if (players == null)
        {
            return;
        }
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                try
                {
                    players[i].stop();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    // =========================================================
    // PLAY
    // =========================================================

    public static void playSound(String n, boolean loop)
    {
        // Sound is skipped entirely while muted or switched off.
        if (Utils.isMuted() || !Utils.isSoundOn())
        {
            return;
        }

        stopAll();

        String sound;
        if ((sound = Utils.resourcePath(n)) == null)
        {
            return;
        }

        boolean play = true;
        // load
        if (findSound(n) == -1)
        {
            play = false;
            loadSound(n);
        }

        if (play)
        {
            play = n.compareTo(lastSound) != 0;
        }

        // play
        int index;
        // Looked up again because loadSound may have failed and left no slot for this name.
        if ((index = findSound(n)) > -1)
        {
            try
            {
                // Mute is checked again after loading.
                if (Utils.isMuted() || !Utils.isSoundOn())
                {
                    return;
                }
                System.out.println("PLAYING SOUND: " + index);
                if (loop)
                {
                    // A loop count of -1 repeats without end, while 1 plays once.
                    players[index].setLoopCount(-1);
                }
                else
                {
                    players[index].setLoopCount(1);
                }

                // rewind
                try
                {
                    if (play)players[index].setMediaTime(0);
                }
                catch (Exception e)
                {
                }

                players[index].start();
                lastSound = n;
            }
            catch (Exception e)
            {
            }
        }

    }

	/**
	 * Linear search for an exact name match; returns its slot, or -1 for a null or uncached name.
	 */
	private static int findSound(String name)
    {
        if (name == null) return -1;
        for (int i = 0; i < soundNames.length; i++)
        {
            if (soundNames[i] != null && soundNames[i].compareTo(name) == 0) return i;
        }
        return -1;
    }
	
}
