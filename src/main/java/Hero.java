/**
 * Moves the player sprite each update from its velocity, alternates its animation frames, halts
 * vertical motion on the row of GameCanvas.playerLane, and applies turn, jump, hurt and fire
 * requests set elsewhere. The position is computed before any request changes the velocity, so a
 * new velocity only moves the sprite on the next call.
 */
public final class Hero extends Sprite
{
  public boolean onGround = false;
  public boolean turnRequested = false;

  public boolean jumpRequested = false;
  public boolean hurtFlag = false;
  public boolean fireRequested = false;
  /**
   * Shared by every hero and handed over in the five-argument constructor, so it must be filled
   * before one is built.
   */
  public static javax.microedition.lcdui.Image[] heroFrames;

  public Hero()
  {
  }
  public Hero(int unusedA, int unusedB, int unusedC, int unusedD, int unusedE)
  {
    super(4, 1, 5, 4, 105, 58, 0, 0, 20, 15);
    setFrames(heroFrames);
  }

  public final int update()
  {
    int result = 0;
    int dy = this.velY;
    int x = this.posX;
    int y = this.posY;
    int newX = x + this.velX;
    int newY = y + this.velY;
    // toggle between the two frames of the current animation
    if (this.frameIndex == 0)
      this.frameIndex = 1;
    else if (this.frameIndex == 1)
      this.frameIndex = 0;
    else if (this.frameIndex == 2)
      this.frameIndex = 3;
    else if (this.frameIndex == 3)
      this.frameIndex = 2;
    else if (this.frameIndex == 8)
      this.frameIndex = 9;
    else if (this.frameIndex == 9)
      this.frameIndex = 8;
    else if (((this.frameIndex == 6) || (this.frameIndex == 7) || (this.frameIndex == 5)) && (GameCanvas.missCount == 0))
      this.frameIndex = 4;

    // The lane stop applies only after a jump has set onGround and once more than 24 frames have
    // passed.
    if ((this.onGround) && (!GameCanvas.fired) && (GameCanvas.frame > 24))
    {
      // stop once the row of the player's lane has been reached
      int targetY = 6 + 22 * GameCanvas.playerLane;
      // Lane 0 stops only while moving up and lane 3 only while moving down; lanes 1 and 2 stop
      // when the row is crossed from either side.
      if ((GameCanvas.playerLane == 0) && (newY <= targetY))
      {
        // Rows start at 6 and are 22 pixels apart, so lane 2 stops at y 50.
        newY = targetY;
        this.frameIndex = 4;
        setVelocity(0, 0);
        this.onGround = false;
      }
      else if (GameCanvas.playerLane == 1)
      {
        if (((dy <= 0) && (newY <= targetY)) || ((dy >= 0) && (newY >= targetY)))
        {
          newY = targetY;
          this.frameIndex = 4;
          setVelocity(0, 0);
          this.onGround = false;
        }

      }
      else if (GameCanvas.playerLane == 2)
      {
        if (((dy <= 0) && (newY <= targetY)) || ((dy >= 0) && (newY >= targetY)))
        {
          newY = targetY;
          this.frameIndex = 4;
          setVelocity(0, 0);
          this.onGround = false;
        }

      }
      else if ((GameCanvas.playerLane == 3) && (newY >= targetY))
      {
        newY = targetY;
        this.frameIndex = 4;
        setVelocity(0, 0);
        this.onGround = false;
      }

    }

    if (this.turnRequested)
    {
      // A turn starts only from frames 4, 2 or 3, moving down at 4 per tick; from any other frame
      // the request is dropped.
      if ((this.frameIndex == 4) || (this.frameIndex == 2) || (this.frameIndex == 3))
      {
        this.frameIndex = 0;
        setVelocity(0, 4);
      }
      this.turnRequested = false;
    }

    if (this.jumpRequested)
    {
      setVelocity(0, -4);
      this.frameIndex = 2;
      // Arms the lane stop above for the following ticks.
      this.onGround = true;
      this.jumpRequested = false;
    }

    // Falling past y 140 snaps the sprite back to 128, stops it and tells the canvas to fade out.
    if ((newY > 140) && (!GameCanvas.fired))
    {
      setVelocity(0, 0);
      newY = 128;
      GameCanvas.fadeOut = true;
    }

    if (this.hurtFlag)
    {
      this.frameIndex = 8;
      this.hurtFlag = false;
    }

    // A fire request waits for a frame number divisible by 30; the 1 returned then reports it to
    // the caller.
    if ((this.fireRequested) && (GameCanvas.frame % 30 == 0))
    {
      result = 1;
      GameCanvas.quitRequested = true;
      this.fireRequested = false;
    }

    setPosition(newX, newY);
    return result;
  }
}
