/*
 * Plays one looping MIDI resource through a single static player, whose resource name is set with
 * setMusicName before play. play releases the previous player through close and then stop, then
 * creates, prefetches and starts a new one. playing becomes true only after a start succeeds and
 * false when closePlayer closes the player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer implements PlayerListener {
	static Player player;
	final static String MIDI_TYPE = "audio/midi";
	static InputStream musicStream;
	static String musicName = "";
	public static boolean playing;
	public static byte flag = 0;

	/**
	 * Stops and releases any earlier player first. The loop count is always 255 and the volume
	 * level always 30.
	 */
	public static void play() {
		System.out.println("musicname==" + musicName);
		MusicPlayer.close();
		MusicPlayer.stop();
		 // An application class, so the lookup finds the jar's files (a system class finds none).
		 Object appObject = new MusicPlayer();
		try {
			player = Manager.createPlayer(
					appObject.getClass().getResourceAsStream(musicName), MIDI_TYPE);
			player.setLoopCount(255);
			player.prefetch();

			// If the player offers no VolumeControl the cast gives null, setLevel throws and the
			// catch skips start, so playing keeps its earlier value.
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			vc.setLevel(30);
			player.start();
			playing = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playerUpdate(Player source, String event, Object eventData){}

	public static void setMusicName(String name) {
		musicName = name;

	}

	public static void close() {
		System.out.println("关闭音乐");
		closePlayer();

	}

	public static void closePlayer() {
		try {
			// Acts only while playing is true and leaves the player reference in place, which stop
			// clears afterwards.
			if (playing){
				player.realize();
				player.close();
				playing = false;
			}
		} catch (Exception e) {
			System.out.println("Close Mid Err "+ e);
		}
	}

	static void setIndex(int i) {

	}

	public static void stop() {
		// Any exception is discarded, and if stop or close throws, player is not set to null.
		try{
			if(player== null)
				return;
			player.stop();
			player.close();
			player = null;
		}catch (Exception e) {
		}
	}
}
