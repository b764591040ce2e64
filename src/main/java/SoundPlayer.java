/*
 * Plays MIDI resources through one MMAPI Player at a time. load must run first: it builds the
 * resource paths, reads every file into memory and creates the states array. Each play request
 * stops and frees the current player, builds a new one from the cached bytes, and starts it either
 * once or looping. The slot states[playerIndex] tracks that player, and playerUpdate changes it on
 * end-of-media and on device loss.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private boolean playOnce;
    private boolean enabled;
    /**
     * Static, so every instance uses the same slot index. It must stay below 3, the size load
     * gives states.
     */
    public static int playerIndex = 1;
    public int currentSound;
    public int volume;
    // Player states per slot: 400 = started, 300 = prefetched, 0 = closed
    public int[] states;
    private int loopSound;
    private String[] paths;
    private byte[][] soundData;
    private Player player;
    
    public SoundPlayer() {
        playOnce = true;
        enabled = true;
        currentSound = -1;
        volume = 100;
        loopSound = 0;
        paths = null;
        soundData = null;
    }

    public final synchronized boolean load(String[] names) {
        try {
            paths = new String[names.length];

            for (int i = 0; i < names.length; i++) {
                // A slash is added unless the name already starts with one, and ".mid" is
                // appended, so "music/a" becomes "/music/a.mid".
                paths[i] = ((names[i].indexOf('/') != 0) ? "/" : "") + names[i] + ".mid";
                new StringBuffer().append("sound player: ").append(paths[i]).toString();
            }
	    	
            states = new int[3];

            soundData = new byte[paths.length][];

            for (int j = 0; j < paths.length; j++) {
                // readResource returns null when a resource can't be read, and playing that index
                // later makes createPlayer return false. Before load runs, soundData is null, so
                // play also returns false.
                soundData[j] = readResource(paths[j]);
            }
	    	
            return true;

        } catch (Exception exception) {
        	new StringBuffer().append("Error: SoundPlayer, no sources: ").append(exception).toString();
        	return false;
        }
    }
    
    private synchronized boolean createPlayer(int sound) {
		try {
			final InputStream in = openStream(sound);
	      	player = Manager.createPlayer(in, "audio/midi");
	      	// The slot is set to prefetched before realize and prefetch run, and their failures
	      	// are ignored, so the state is 300 whichever way they end.
	      	states[playerIndex] = 300;

	      	try {
	      		player.realize();
	      	} catch (Exception e) {}

	      	try {
	      		player.prefetch();
	      	} catch (Exception e) {}

	      	try {
	      		player.addPlayerListener(this);
	      	} catch (Exception e) {}

	      	try {
	      		in.close();
	      	} catch (Exception e) {}

	      	// Each play builds a new player, so the stored volume has to be applied to it again.
	      	setVolume(volume);
	      	Thread.yield();
	      	return true;

		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append("Error: playerAllocate(").append(sound);
			new StringBuffer().append(sb.toString()).append("), no sources: ").append(e).toString();
			return false;
		}
	}

	private synchronized boolean play(int sound, int loopCount) {
		if (!enabled) {
			return true;
		}
		// stop frees any started or prefetched player first, so the checks below usually find no
		// player and build a new one from the cached bytes.
		stop();

		try {
			if (getPlayerState() == 400) {
				return false;
			}
			
			if (currentSound != sound) {
				releasePlayer();
			}
			
			if ((player == null || (400 != getPlayerState() && 300 != getPlayerState())) && !createPlayer(sound)) {
				return false;
			}

			// In MMAPI a loop count of 1 plays once and -1 repeats without end.
			player.setLoopCount(loopCount);
			player.start();
			states[playerIndex] = 400;
			currentSound = sound;
			return true;

		} catch (Exception e) {
			releasePlayer();
			new StringBuffer().append("Error: play(): ").append(e).toString();
			return false;
		}
	}
    
    public final synchronized void stop() {
    	releasePlayer();
    }
    
    private synchronized void releasePlayer() {
    	try {
			// A player is stopped and closed only while its slot reads started or prefetched. With
			// any other state it is left untouched.
			if (player != null && (400 == getPlayerState() || 300 == getPlayerState())) {
				
				if (400 == getPlayerState()) {
					
					try {
						
						player.stop();
					} catch (Exception e) {}
				}
				
				try {
					player.removePlayerListener(this);
				} catch (Exception e) {}
				
				try {
					player.deallocate();
				} catch (Exception e) {}
				
				try {
					player.close();
				} catch (Exception e) {}
				
				player = null;
				states[playerIndex] = 0;
				
				try {
					// Every release of an open player costs 200 ms, and play pays this delay each
					// time a player was open.
					Thread.sleep(200L);
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			new StringBuffer().append("Error: close(int playerNr): ").append(e).toString();
		}
	}
    
    public final int getPlayerState() {
		// With no player the result is 0, whatever the slot holds.
		if (player == null) {
			return 0;
		}
		return states[playerIndex];
	}
    
    public final synchronized void setVolume(int newVolume) {
        try {
    		volume = newVolume;
    		// Before any player exists, this throws and is ignored, but volume stays stored so
    		// that createPlayer applies it later.
    		VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
    		volumeControl.setLevel(volume);
    	} catch (Exception exception) {}
    }
    
	public final boolean playOnceSound(int index) {
		if (index < 0) {
			return false;
		}
		// With playOnce set, END_OF_MEDIA puts the slot back to prefetched, so releasePlayer still
		// closes the finished player.
		playOnce = true;
		return play(index, 1);
	}
	
	public final void halt() {
        releasePlayer();
    }
	
	public final boolean loop(int index) {
    	if (index < 0) {
			return false;
		}
    	loopSound = index;
		playOnce = false;
		return play(loopSound, -1);
    }
	
	public final boolean replay() {
    	// Restarts the sound last passed to loop, or sound 0 if loop was never called.
    	return play(loopSound, -1);
    }
	
	public final void release() {
        releasePlayer();
    }
	
	public final void playerUpdate(Player player, String event, Object evtData) {
		new StringBuffer().append("event: ").append(event).toString();

      	try {
      		if (event == PlayerListener.END_OF_MEDIA && playOnce) {
      			states[playerIndex] = 300;
      		}

      		// When the device becomes unavailable, the player is released and this listener thread
      		// sleeps for one second.
      		if (event != PlayerListener.DEVICE_UNAVAILABLE) {
      			return;
      		}
      		try {
      			releasePlayer();
      			Thread.sleep(1000L);
      			Thread.yield();
      		} catch (Exception e) {}
      		return;
      	} catch (Exception e) {}
	}
	
	private byte[] readResource(String resPath) {
      	byte[] buffer = null;

      	try {
      		// A missing resource gives a null stream, and the exception this causes leaves buffer
      		// null.
      		final InputStream in = getClass().getResourceAsStream(resPath);
      		final ByteArrayOutputStream bout = new ByteArrayOutputStream();

      		int byteRead;
        	// The resource is copied one byte at a time until read returns -1.
        	while ( (byteRead = in.read()) >=0 ) {
        		bout.write(byteRead);
      		}

        	buffer = bout.toByteArray();
            in.close();
            System.gc();

      	} catch (Exception e) {
      			new StringBuffer().append("Error: readDataFromJar(").append(resPath).append("): ").append(e).toString();
      		}

      	return buffer;
    }
	
	private InputStream openStream(int index) {
		return new ByteArrayInputStream(soundData[index]);
	}
	
	public final void setEnabled(boolean flag) {
        enabled = flag;

        // Disabling releases the player, and while disabled play returns true without playing
        // anything. After release, halt finds no player and does nothing.
        if (!flag) {
            release();
            halt();
            try {
                Thread.sleep(100L);
            } catch (Exception e){}
        }
    }
}
