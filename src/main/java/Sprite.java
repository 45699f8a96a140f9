import javax.microedition.lcdui.Image;

public class Sprite {
   public Image[] frames;
   public int spawnX;
   public int spawnY;
   public int direction;
   public int moveStep;
   public int moveRange;
   public int posX;
   public int posY;
   public int imageWidth;
   public int imageHeight;
   public int lifetime;
   public int velX;
   public int velY;
   private int hitHeight;
   public boolean stopped = false;

   public Sprite() {
   }

   /**
    * Only posX, posY, spawnX, spawnY and hitHeight come from the arguments; direction is always 1,
    * moveRange and moveStep 5, lifetime 20, and velocity starts at zero.
    */
   public Sprite(int spawnX, int initialDirection, int step, int spawnY, int posX, int posY, int initialVelX, int initialVelY, int width, int hitHeight) {
      this.posX = posX;
      this.posY = posY;
      this.velX = 0;
      this.velY = 0;
      this.spawnX = spawnX;
      this.spawnY = spawnY;
      this.direction = 1;
      this.moveRange = 5;
      this.moveStep = 5;
      this.lifetime = 20;
      this.hitHeight = hitHeight;
   }

   /**
    * Width and height come from the first frame, so the array must be non-null with a non-null
    * first element.
    */
   public final void setFrames(Image[] frames) {
      this.frames = frames;
      this.imageWidth = frames[0].getWidth();
      this.imageHeight = frames[0].getHeight();
   }

   /**
    * Base sprites report 0 every tick; subclasses return their own result.
    */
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

   /**
    * Width comes from the image but height from hitHeight, so the hit box can be shorter than the
    * drawn frame. A sprite never collides with itself.
    */
   public final boolean collidesWith(Sprite other) {
      if(other != this) {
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
