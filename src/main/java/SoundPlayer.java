/*
 * Wraps one MMAPI Player for a bundled sound resource, which the constructor loads and prefetches
 * once and startPlayer replays from the start. startPlayer first stops and rewinds a sound that is
 * still playing. It plays only while enabled, which toggleEnabled flips, and available, which
 * playerUpdate sets from device events, are both true. Media API failures are caught throughout,
 * so a missing resource or player leaves the object silent but usable.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Class handles sound initialization and volume levels
// Also provides flags to set and unset mute/sound setting
final public class SoundPlayer implements PlayerListener {
    private Player player;
    private VolumeControl volumeControl;
    private String resourceName, mediaType;
    public boolean enabled;
    private boolean available;
    
    public SoundPlayer(String resource, String media) {
        resourceName = resource;
        mediaType = media;
        InputStream resourceStream =
                this.getClass().getResourceAsStream(resourceName);
        
        // If the resource is missing or createPlayer fails, player stays null; getControl below
        // then throws and volumeControl stays null too.
        try {
            
            // Method createPlayer(InputStream stream, String type) will throw
            // all sorts of exceptions.
            player = Manager.createPlayer(resourceStream, mediaType);
            if (player != null) {
                player.realize();
                player.prefetch();
                // A loop count of 1 plays the sound once per start.
                player.setLoopCount(1);
            }
        }
        catch (Exception e) {
        }
        if (player != null)
            player.addPlayerListener(this);
        
        try {
            volumeControl =
                    (VolumeControl) ((Controllable)player).getControl("VolumeControl");
        }
        catch(Exception e) {
        }
        // Both flags start true whether or not a player was created; the null check in startPlayer
        // keeps a missing player silent.
        enabled = true;
        available = true;
    }
    
    /**
     * Returns the level that VolumeControl.setLevel applied, which the control may clamp, or 0
     * when there is no control.
     */
    public final int setVolume(int n) {
        try {
            return volumeControl.setLevel(n);
        }
        catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Acts only on a playing sound. It rewinds to 0, stops and deallocates, which returns the
     * player to REALIZED, then sleeps the calling thread 350 ms. If that fails, it retries without
     * the rewind.
     */
    private void stopPlayer() {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.setMediaTime(0L);
                    player.stop();
                    player.deallocate();
                    try {
                        Thread.currentThread().sleep(350);
                    }
                    catch (Exception e) { }
                }
                catch (Exception e) {
                    try {
                        player.stop();
                        player.deallocate();
                        try {
                            Thread.currentThread().sleep(350);
                        }
                        catch (Exception ex) { }
                    }
                    catch (Exception e2) { }
                }
            }
        }
    }
    
    public final void startPlayer() {
        try {
            stopPlayer();
            if (player != null && enabled && available) {
                try {
                    // After stopPlayer deallocates, the player is REALIZED, so only prefetch runs;
                    // on a player that is already PREFETCHED, the API ignores realize.
                    if (player.getState() != Player.REALIZED) {
                        player.realize();
                    }
                    if (player.getState() != Player.PREFETCHED) {
                        player.prefetch();
                    }
                    // Start the player
                    player.start();
                }
                catch (MediaException e) {
                }
            }
        }catch(Exception e){}
    }
    
    public final void toggleEnabled() {
        stopPlayer();
        enabled = !enabled;
    }
    
    /**
     * Events are compared by identity with the PlayerListener constants. DEVICE_AVAILABLE sets
     * enabled back to true even if toggleEnabled had turned it off.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            enabled = false;
            available = false;
        } else if (event == PlayerListener.DEVICE_AVAILABLE) {
            enabled = true;
            available = true;
        }
    }
}
