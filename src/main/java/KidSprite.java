/*
 * Animates and moves a sprite in lanes, using shared GameCanvas state. The static flags are how
 * other code asks it to start, snap to a lane or react to a bounce. loadFrames must fill the
 * shared frame images before the five-argument constructor runs, since that constructor hands them
 * to the sprite. Each call to update advances the frame, computes the next position from the
 * current velocity, applies requests and bonus-time rules, then sets the position and reports
 * whether GameCanvas.fired was set.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class KidSprite extends Sprite {

    public static boolean startRequested;
    public static boolean grounded;
    public static boolean bounced;
    public static boolean snapRequested;
    /**
     * Twelve frames shared by every instance, filled by loadFrames and cleared by releaseFrames.
     */
    private static Image[] kidFrames;
    public int lane;

    static {
        startRequested = false;
        grounded = false;
        bounced = false;
        snapRequested = false;
    }

    public KidSprite() {
        lane = -1;
    }

    public KidSprite(int unusedA, int unusedB, int unusedC, int unusedD, int unusedE) {
        super(0, 1, 5, 0, 128, 116, 0, 0, 20, 8);
        lane = -1;
        // Uses whatever loadFrames has stored, so frames are null until it has run.
        setFrames(kidFrames);
    }

    public static void loadFrames() {
        byte[] palette = PngEncoder.readResource("/Uni.p");
        byte[] pixels = PngEncoder.readResource("/Kid.d");
        kidFrames = new Image[12];
        // Frames 0 to 9 pass i as the eighth argument. Frames 10 and 11 below pass 4 as the
        // seventh and 0 or 1 as the eighth.
        for (int i = 0; i < 10; i++) {
            if (kidFrames[i] == null) {
                kidFrames[i] = PngEncoder.encodeImage(16, 27, 256, pixels, palette, 0, 0, i, 0);
            }
        }

        for (int j = 10; j < 12; j++) {
            if (kidFrames[j] == null) {
                kidFrames[j] = PngEncoder.encodeImage(16, 27, 256, pixels, palette, 0, 4, j - 10, 0);
            }
        }

    }

    /**
     * kidFrames must already have been created by loadFrames, because the loop indexes it
     * directly.
     */
    public static void releaseFrames() {
        for (int i = 0; i < 12; i++) {
            kidFrames[i] = null;
        }

    }

    public final int update() {
        boolean flag = false;
        Random random = new Random();
        // Frames come in pairs that swap on each update: 0/1, 6/7, 8/9 and 10/11. Frame 5 stays
        // put until GameCanvas.frame is a multiple of 8, and then joins the 10/11 pair.
        if (frameIndex == 0) {
            frameIndex = 1;
        } else if (frameIndex == 1) {
            frameIndex = 0;
        } else if (frameIndex == 6) {
            frameIndex = 7;
        } else if (frameIndex == 7) {
            frameIndex = 6;
        } else if (frameIndex == 8) {
            frameIndex = 9;
        } else if (frameIndex == 9) {
            frameIndex = 8;
        } else if (frameIndex == 10) {
            frameIndex = 11;
        } else if (frameIndex == 11) {
            frameIndex = 10;
        } else if (frameIndex == 5 && GameCanvas.frame % 8 == 0) {
            frameIndex = 10;
        }
        // Frames 2 and 3 clear grounded. When missCount is zero they also switch to frame 10 and
        // turn the sprite right at speed 4.
        if (frameIndex == 2 | frameIndex == 3) {
            grounded = false;
            if (GameCanvas.missCount == 0) {
                frameIndex = 10;
                setVelocity(4, 0);
            }
        }
        int i = posX;
        int j = posY;
        // k and l are the next position. Velocity changes made later in this call only take effect
        // on the following update, except where k or l is assigned directly.
        int k = i + velX;
        int l = j + velY;
        // A start request moves the sprite to the bartender's lane row, for example lane 2 gives y =
        // 16 + 2*22 = 60. It then moves left and is marked grounded.
        if (startRequested) {
            lane = GameCanvas.bartender.lane;
            l = 16 + lane * 22;
            setVelocity(-2, 0);
            startRequested = false;
            grounded = true;
        }
        // Outside bonus time, reaching x below 25 turns the sprite around to move right at speed
        // 4.
        if (k < 25 && !GameCanvas.bonusTime) {
            frameIndex = 10;
            setVelocity(4, 0);
        }
        if (GameCanvas.bonusTime) {
            // The old velocity is kept so that a bounce can restore the horizontal speed and
            // reverse the vertical one.
            int i1 = velX;
            int j1 = velY;
            setVelocity(-3, 0);
            if (k < 9) {
                setVelocity(0, 5);
                if (frameIndex == 0) {
                    frameIndex = 11;
                }
                // The vertical range is held to 13..85. Nothing in this method clears bounced, so
                // once it is set, every later pass through here restores the saved velocity.
                if (l <= 13) {
                    bounced = true;
                    l = 13;
                    j1 = -j1;
                } else if (l >= 85) {
                    bounced = true;
                    l = 85;
                    j1 = -j1;
                }
                if (bounced) {
                    setVelocity(i1, j1);
                }
                // On row boundaries other than rows 0 and 4, the vertical direction flips at
                // random half the time. For example, posY 40 gives (40-18)/22 = 1, which is
                // eligible.
                if ((posY - 18) % 22 == 0 && (posY - 18) / 22 != 0 && (posY - 18) / 22 != 4 && Math.abs(new Random().nextInt()) % 2 == 1) {
                    velY = -velY;
                }
                // The throw period shrinks as day grows, for example day 5 gives one throw every
                // 30 frames. mugIndex wraps so that it stays within 1..4.
                if (GameCanvas.frame % (40 - 2 * GameCanvas.day) == 0) {
                    if (GameCanvas.mugIndex > 3) {
                        GameCanvas.mugIndex = 0;
                    }
                    GameCanvas.mugIndex++;
                    frameIndex = 5;
                    // The thrown mug starts at the sprite's next position and moves right and up.
                    GameCanvas.thrownMugs[GameCanvas.mugIndex].setPosition(k, l);
                    Spike.setBoundaryX(128);
                    GameCanvas.thrownMugs[GameCanvas.mugIndex].setVelocity(12, -10);
                }
            }
        }
        // A snap request rounds y to the nearest lane row among 16, 38, 60 and 82. For example, y
        // = 50 falls in 43..68 and becomes 60.
        if (snapRequested) {
            if (l <= 18) {
                l = 16;
            } else if (l > 18 && l <= 42) {
                l = 38;
            } else if (l > 42 && l <= 68) {
                l = 60;
            } else if (l > 68) {
                l = 82;
            }
            snapRequested = false;
        }
        if (GameCanvas.fired) {
            flag = true;
        }
        setPosition(k, l);
        return flag ? 1 : 0;
    }
}
