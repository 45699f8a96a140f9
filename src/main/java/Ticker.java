/*
 * Timer task that drives the game loop through GameCanvas's shared static state, advancing the
 * frame counter and acting on the current screen number. On screen 90 it counts down timers, fires
 * the bonus and end-of-day events at set frames, re-sorts sprites by depth, updates collisions and
 * repaints synchronously. Other screens get throttled repaints, a scroll-in, or a pause followed
 * by app shutdown.
 */
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Ticker
extends TimerTask
{
    private final GameCanvas gameCanvas;

    public Ticker(GameCanvas gameCanvas)
    {
        this.gameCanvas = gameCanvas;
    }

    public final void run()
    {

        // During a transition only screen 90 keeps repainting, and screen 30 gets no work at all.
        if (this.gameCanvas.transitioning || GameCanvas.screen == 30) {
            if (GameCanvas.screen == 90) {
                this.gameCanvas.repaint();
            }
            return;
        }

        // Pre-increment, so the check sees the new value; after 9998 the next frame is 49.
        if (++GameCanvas.frame == 9999) {
            GameCanvas.frame = 49;
        }

        // Requests garbage collection every 100 frames.
        if (GameCanvas.frame % 100 == 0) {
            System.gc();
        }

        if (GameCanvas.screen == 90) {
            // While fired is set, the timers and scheduled events pause, but sorting and drawing
            // go on.
            if (!GameCanvas.fired) {
                if (GameCanvas.messageTimer > 0) {
                    GameCanvas.messageTimer--;
                }

                if (GameCanvas.doorTimer > 0) {
                    GameCanvas.doorTimer--;
                }

                if (GameCanvas.missCount > 0) {
                    GameCanvas.missCount--;
                }

                if (GameCanvas.catchCount > 0) {
                    GameCanvas.catchCount--;
                }

                // Every 360 frames, if the bonus is not active, the kid goes back to x 128.
                if (GameCanvas.frame % 360 == 0) {
                    if (!GameCanvas.bonusTime) {
                        GameCanvas.canThrow = true;
                        KidSprite.startRequested = true;
                        GameCanvas.kid.setPosition(128, GameCanvas.kid.posY);
                        GameCanvas.kid.frameIndex = 0;
                    }
                }

                // Frame 700 starts bonus time and frame 880 ends the day. Because the counter
                // cycles through 49 to 9998, each event fires once every 9950 ticks.
                if (GameCanvas.frame == 880) {
                    GameCanvas.doorOpen = true;
                    GameCanvas.doorTimer = 30;
                    GameCanvas.bonusTime = false;
                    KidSprite.snapRequested = true;
                    KidSprite.bounced = false;
                    GameCanvas.dayOver = true;
                    this.gameCanvas.message = "Extra Life";
                    GameCanvas.messageTimer = 24;
                    GameCanvas.showMessage = true;
                    GameCanvas.bartender.waiting = false;
                    // Lives are capped at 10.
                    if (GameCanvas.lives < 10) {
                        GameCanvas.lives++;
                    }

                    System.gc();
                } else if (GameCanvas.frame == 700) {
                    GameCanvas.bonusTime = true;
                    GameCanvas.bartender.waiting = false;
                    this.gameCanvas.message = "Bonus Time";
                    GameCanvas.messageTimer = 24;
                    GameCanvas.showMessage = true;
                    GameCanvas.bartender.moving = false;
                    GameCanvas.bartender.frameIndex = 0;
                    GameCanvas.kid.frameIndex = 1;
                    GameCanvas.kid.setPosition(128, 16);
                }

                // dayOver is not reset in this task, so the turn request repeats on every tick
                // once frame 880 has passed.
                if (GameCanvas.dayOver) {
                    GameCanvas.player.turnRequested = true;
                }
            }

            // Keep sprites ordered by depth for drawing
            Vector sprites = GameCanvas.sprites;
            int size = sprites.size();
            int i = 1;
            while (i < size) {
                int previousDepth = ((Sprite) sprites.elementAt(i - 1)).depth;
                int depth = ((Sprite) sprites.elementAt(i)).depth;

                // Insertion sort that moves a sprite only past deeper ones, so sprites of equal
                // depth keep their order.
                if (depth <= previousDepth) {
                    Sprite sprite = (Sprite) sprites.elementAt(i);
                    int j = i - 1;
                    while ((j >= 0) && (((Sprite) sprites.elementAt(j)).depth > depth)) {
                        sprites.setElementAt(sprites.elementAt(j), j + 1);
                        j--;
                    }

                    sprites.setElementAt(sprite, j + 1);
                }

                i++;
            }

            GameCanvas.sprites.updateCollisions();

            this.gameCanvas.repaint();

            // Forces the paint to finish before the tick returns, keeping drawing in step with the
            // state just updated.
            this.gameCanvas.serviceRepaints();
            return;
        }

        if ((GameCanvas.screen == 11) || (GameCanvas.screen == 12) || (GameCanvas.screen == 50) || (GameCanvas.screen == 70)) {
            // These screens repaint only on every fifth frame.
            if (GameCanvas.frame % 5 == 0) {
                this.gameCanvas.repaint();
                return;
            }
        }

        if (GameCanvas.screen == 31) {
            // Screen 31 also repaints the midlet's other canvas when one exists.
            if (this.gameCanvas.midlet.canvas != null) {
                ((Canvas) this.gameCanvas.midlet.canvas).repaint();
            }
            this.gameCanvas.repaint();
            return;
        }

        if ((GameCanvas.screen == 60) && (GameCanvas.scrollOffset > 0)) {
            // Scrolls 2 pixels per tick until the offset reaches zero or below.
            GameCanvas.scrollOffset -= 2;
            this.gameCanvas.repaint();
            this.gameCanvas.serviceRepaints();
            return;
        }

        if (GameCanvas.screen == 20) {

            try {
                // Sleeps on the timer thread, so no other tick runs during the two-second pause
                // before shutdown.
                Thread.sleep(2000L);
            } catch (Exception ignore) {
            }

            try {
                // If destroyApp throws MIDletStateChangeException, notifyDestroyed is skipped and
                // the app keeps running.
                this.gameCanvas.midlet.destroyApp(false);
                this.gameCanvas.midlet.notifyDestroyed();
                return;
            } catch (MIDletStateChangeException ignore) {
                return;
            }
        }
    }
}
