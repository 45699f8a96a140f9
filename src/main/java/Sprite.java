/*
 * Base class for game sprites, holding frame images, animation counters, position, velocity and a
 * hit box. Subclasses override update to move themselves and report a result. setFrames takes the
 * image size from the first frame. collidesWith tests box overlap using image width and a separate
 * hit height.
 */
import javax.microedition.lcdui.Image;

public class Sprite {
   public Image[] frames;
   public int frameIndex;
   public int frameCount;
   public int frameStep;
   public int frameDelay;
   public int frameTimer;
   public int posX;
   public int posY;
   public int imageWidth;
   public int imageHeight;
   public int depth;
   public int velX;
   public int velY;
   /**
    * Height used for collisions in place of imageHeight.
    */
   private int hitHeight;
   public boolean stopped = false;

   public Sprite() {
   }

   /**
    * Only posX, posY, frameIndex, frameCount and hitHeight come from the arguments; frameStep is
    * always 1, frameTimer and frameDelay 5, depth 20, and velocity starts at zero.
    */
   public Sprite(int frameIndex, int initialFrameStep, int step, int frameCount, int posX, int posY, int initialVelX, int initialVelY, int width, int hitHeight) {
      this.posX = posX;
      this.posY = posY;
      this.velX = 0;
      this.velY = 0;
      this.frameIndex = frameIndex;
      this.frameCount = frameCount;
      this.frameStep = 1;
      this.frameTimer = 5;
      this.frameDelay = 5;
      this.depth = 20;
      this.hitHeight = hitHeight;
   }

   /**
    * frames must be non-empty with a non-null first image, since width and height come only from
    * frames[0].
    */
   public final void setFrames(Image[] frames) {
      this.frames = frames;
      this.imageWidth = frames[0].getWidth();
      this.imageHeight = frames[0].getHeight();
   }

   public int update() {
      return 0;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void setVelocity(int x, int y) {
      this.velX = x;
      this.velY = y;
   }

   public final boolean collidesWith(Sprite other) {
      // A sprite never collides with itself.
      if(other != this) {
         // Touching edges do not count: with this at x 0, width 10, and the other at x 10, the
         // test 10 < 10 fails.
         int otherX = other.posX;
         int otherY = other.posY;
         int otherWidth = other.imageWidth;
         int otherHeight = other.hitHeight;
         // Axis-aligned bounding box overlap test
         if(otherX < this.posX + this.imageWidth && this.posX < otherX + otherWidth && otherY < this.posY + this.hitHeight && this.posY < otherY + otherHeight) {
            return true;
         }
      }

      return false;
   }
}
