/*
 * Plays sounds through a single MIDP 2 Player and gives access to the vibrator and backlight. play
 * closes any previous player (0x0a = stop and close) and creates a new one, as MIDI from a bundled
 * resource when flag 1 is set, otherwise from a locator. It does not start the player;
 * applyFlags(1) does that. When playback ends the player is closed, so isPlaying drops to 0.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

class midp2Media implements MediaController, PlayerListener {
	Player player = null;

	public int isPlaying()
	{
		// Reports 1 whenever a player exists, even one not yet started.
		return (player != null) ? 1 : 0;
	}

	public void play(String fileName, int flags) throws Exception
	{
		if (player != null) applyFlags(0x0a);
		player = null;

		if ((flags & 1) != 0) {
			player = Manager.createPlayer(this.getClass().getResourceAsStream(fileName), "audio/midi");
		} else {
			player = Manager.createPlayer(fileName);
		}
		player.addPlayerListener(this);
	}

	public void playerUpdate(Player source, String event, Object data)
	{
		// Closes and clears the player when playback ends.
		if (event == PlayerListener.END_OF_MEDIA) applyFlags(0x08);
	}

	public void vibrate(int duration)
	{
		MailMan.display.vibrate(duration);
	}

	public void applyFlags(int flags)
	{
		if (player == null) return;

		// 1 starts, 2 stops, 8 closes the player
		try {
			if ((flags & 1) != 0) player.start();				
			if ((flags & 2) != 0) player.stop();				
		} catch (Throwable ex) { }

		try {
			// Closing is guarded on its own, so it still runs if starting or stopping threw.
			if ((flags & 8) != 0) {
				player.close();
				player = null;
			}
		} catch (Throwable ex) { }
	}

	public void flashScreen(int duration)
	{
		MailMan.display.flashBacklight(duration);
	}

}
