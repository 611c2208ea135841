package daldalio.audio;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;

import daldalio.Debug;

/**
 * Handles playing of audio files in a separate thread.
 * 
 * Uses the javazoom.jl.player library for playing the audio.
 */
public class Player {
	// Will contain the reference to the Player from the audio library
	private javazoom.jl.player.Player player = null;
	
   /**
    * Url for file that should be played
    */
	volatile String playUrl = null;

	/**
	 * Constructor. Will start up the player thread
	 */
	public Player() {
		// Each Player owns one polling thread, started here. Its loop has no exit, so the thread
		// runs for as long as the program does.
		new PlayerThread().start();
		Debug.debug(this, "Audio player thread started...");		
	}

	/**
	 * Will register the fact that the user has clicked a Play button,
	 * so the Player thread will start processing the request
	 * @param url
	 */
	public synchronized void play(String url) {
	   // This only records the request, and the polling thread picks it up within about 100 ms. A
	   // second call made before then replaces the first URL, so only the latest one plays.
	   playUrl = url;
	}

   /**
    * Polls playUrl every 100 ms. The outer loop restarts polling after any exception, so one
    * failed iteration does not end the thread.
    */
   class PlayerThread extends Thread {
      @Override
      public void run() {
         for(;;) {
            try {
               for(;;) {
                  if (playUrl != null) {
                     threadPlay();
                  } else {
                     try { Thread.sleep(100); } catch (Exception ee) { ee.printStackTrace(); };
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

	/**
	 * Runs on the polling thread and blocks until playback ends. The library player is closed in
	 * the finally block whether playback completed or threw.
	 */
	private void threadPlay() {
		Debug.debug(this, "Fetching and playing audio file: "+playUrl);
		String url = playUrl;
		InputStream in = null;
		AudioInputStream din = null;
		try {
			// A malformed URL string makes URI.create throw IllegalArgumentException, which the
			// generic catch below logs.
			URL urlObj = URI.create(url).toURL();
			InputStream fin = urlObj.openStream();
			// Use buffered input stream for reading from the server
			in = new BufferedInputStream(fin);
			player = new javazoom.jl.player.Player(in);
			Debug.debug(this,"Starting playing audio from "+playUrl);
			player.play();
			Debug.debug(this,"Ended playing audio from "+playUrl);
		} catch (FileNotFoundException ex) {
			Debug.debug(this,"Error opening audio file ("+playUrl+"): "+ex.toString());
		} catch (Exception ex) {
			Debug.debug(this,"Error in playing audio file ("+playUrl+"): "+ex.toString());
		} finally {
			// Set to null, so we know that we are done with the current url, also when it failed. A
			// url asked for while this one played is kept.
			synchronized (this) {
				if (playUrl == url)
					playUrl = null;
			}
			if (player != null)
				player.close();
		}
	}
	
}
