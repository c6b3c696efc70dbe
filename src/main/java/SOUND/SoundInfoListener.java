package SOUND;

/**  Protocol for Listeners of SoundInfo Events  */

public interface SoundInfoListener {
  /**
   * Called with a RandomTable to be displayed.
   */
  public void displayRT( RandomTable rt );
}
