/*
 * Beer sprite whose four frames are encoded from resource data into a static array shared by every
 * instance. Each update moves the sprite by its velocity. Entering the catch zone stops it, takes
 * one from GameCanvas.lives and sets GameCanvas.catchCount to 10. Once that count is 0 again, it
 * is stopped and moved off-screen.
 */
import javax.microedition.lcdui.Image;

public final class BeerSprite extends Sprite {
   private static Image[] beerFrames;

   public BeerSprite() {
   }

   public BeerSprite(int x, int y, int speedX, int speedY, int type) {
      // Starts at frame 0 at the origin with hit height 14. setFrames reads beerFrames[0], so
      // loadImages must run before any sprite is built.
      super(0, 1, 5, 0, 0, 0, 0, 0, 20, 14);
      this.setFrames(beerFrames);
   }

   public static void loadImages() {
      byte[] palette = PngEncoder.readResource("/Uni.p");
      byte[] data = PngEncoder.readResource("/Beer.d");
      beerFrames = new Image[4];

      for(int i = 0; i < 3; ++i) {
         if(beerFrames[i] == null) {
            beerFrames[i] = PngEncoder.encodeImage(20, 14, 256, data, palette, 0, 0, i, 0);
         }
      }

      if(beerFrames[3] == null) {
         beerFrames[3] = PngEncoder.encodeImage(20, 14, 256, data, palette, 0, 4, 0, 0);
      }

   }

   /**
    * Releases frames 0 to 2 only; frame 3 stays referenced.
    */
   public static void clearImages() {
      for(int i = 0; i < 3; ++i) {
         beerFrames[i] = null;
      }

   }

   public final int update() {
      int result = 0;
      int x = this.posX;
      int y = this.posY;
      x += this.velX;
      y += this.velY;
      // The catch zone is where x + 9 lies strictly between 105 and 110. For example, x = 97 gives
      // 106, so the sprite is caught, pinned at x 110, dropped 20 pixels and shown as frame 2.
      if(x + 9 > 105 && x + 9 < 110) {
         this.setVelocity(0, 0);
         x = 110;
         y += 20;
         GameCanvas.lives--;
         GameCanvas.catchCount = 10;
         this.frameIndex = 2;
      } else if(GameCanvas.catchCount == 0 && x + 9 > 110) {
         this.stopped = true;
         x = -20;
      }

      // Returns 1 while GameCanvas.fired is set, otherwise 0.
      if(GameCanvas.fired) {
         result = 1;
      }

      this.setPosition(x, y);
      return result;
   }
}
