import javax.microedition.lcdui.Image;

public final class Spike extends Sprite
{
  private static Image[] spikeFrames;
  private static int boundaryY = 0;
  private static int boundaryX = 0;

  public Spike()
  {
  }
  public Spike(int unusedA, int unusedB, int unusedC, int unusedD, int unusedE)
  {
    super(0, 1, 5, 4, 128, 116, 0, 0, 20, 10);
    setFrames(spikeFrames);
  }

  /**
   * Must run before the five-argument constructor, which hands spikeFrames to the sprite.
   */
  public static void loadFrames()
  {
    byte[] palette = PngEncoder.readResource("/Uni.p");
    byte[] weaponPixels = PngEncoder.readResource("/Weapon.d");
    spikeFrames = new Image[5];
    // four orientations of the weapon, then the break image in the last slot
    for (int i = 0; i < 4; i++)
      if (spikeFrames[i] == null)
        spikeFrames[i] = PngEncoder.encodeImage(11, 9, 256, weaponPixels, palette, 0, i, 0, 0);
    if (spikeFrames[4] == null)
      spikeFrames[4] = PngEncoder.encodeImage(18, 14, 256, PngEncoder.readResource("/Break.d"), PngEncoder.readResource("/Uni.p"), 0, 0, 0, 0);
  }

  /**
   * Only the four weapon frames are cleared; the break image in slot 4 stays.
   */
  public static void releaseFrames()
  {
    for (int i = 0; i < 4; i++)
      spikeFrames[i] = null;
  }

  public static void setBoundaryY(int value)
  {
    boundaryY = value;
  }
  public static void setBoundaryX(int value)
  {
    boundaryX = value;
  }

  public final int update()
  {
    int result = 0;
    // Every frameDelay ticks the frame steps by frameStep and wraps within 0 to frameCount - 1.
    if ((this.frameDelay > 0) && (--this.frameTimer <= 0))
    {
      this.frameTimer = this.frameDelay;
      this.frameIndex += this.frameStep;
      if (this.frameIndex >= this.frameCount)
        this.frameIndex = 0;
      else if (this.frameIndex < 0)
        this.frameIndex = (this.frameCount - 1);
    }

    int j = 0;
    int x = this.posX;
    int y = this.posY;
    int newX = x + this.velX;
    // moves by the old vertical speed plus one; the speed itself grows by two
    int newY = y + (this.velY += 1);
    this.velY += 1;
    // Outside bonus time the vertical position is checked against boundaryY; in it, the horizontal
    // position is checked against boundaryX.
    if (((GameCanvas.bonusTime) || (newY < boundaryY)) && ((!GameCanvas.bonusTime) || (newX < boundaryX)))
    {
      this.stopped = false;
    }
    else
    {
      setVelocity(0, 0);
      this.stopped = true;
      setPosition(0, 0);
    }
    setPosition(newX, newY);
    if (GameCanvas.fired)
      result = 1;
    return result;
  }
}
