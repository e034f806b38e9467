/**
 * Plays the notification melody, vibrates and flashes the backlight.
 */
interface MediaController {
  public void flashScreen(int duration);
  public void play(String fileName, int flags) throws Exception;
  public int isPlaying();
  public void vibrate(int duration);
  public void applyFlags(int flags);
}
