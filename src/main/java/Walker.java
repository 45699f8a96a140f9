/*
 * Drives a sprite through a cycle of states each time update is called. While waiting, it picks a
 * random lane other than its current one and walks vertically to that lane's row. On arrival it
 * places the next mug from GameCanvas.mugs and holds it, then on a frame that is a multiple of 8
 * sends it sliding right and waits again. Setting triggered instead moves it to the player's row
 * and runs it right until its right edge reaches x 105, after which it sets player.fireRequested
 * and update returns 1; nothing happens until GameCanvas.frame exceeds 36.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Walker extends Sprite {
	public boolean waiting;
	public boolean moving;
	public boolean holdingMug;
	public boolean triggered;
	private boolean falling;
	private boolean finished;
	/**
	 * Slot in GameCanvas.mugs of the mug placed next; it advances after each release and resets to
	 * 0 once past 9, so slots 0 to 9 are cycled.
	 */
	private int index;
	/**
	 * Player row 0 to 3, derived from player.posY each update; a triggered walker jumps to this
	 * row.
	 */
	private int zone;
	/**
	 * Target lane 0 to 3; -1 before the first pick, so the first random draw is never rejected.
	 */
	public int lane;
	public static Image[] walkerFrames;
	
	/**
	 * Sets the same starting flags as the other constructor but goes through Sprite's no-argument
	 * constructor and assigns no frames.
	 */
	public Walker(){
		this.waiting = true;
		this.moving = false;
		this.holdingMug = false;
		this.triggered = false;
		this.falling = false;
		this.finished = false;
		this.index = 0;
		this.lane = -1;
	}
	
	/**
	 * The posx, posy, velx, vely and speed arguments are unused; the superclass gets fixed values
	 * and the frames come from the static walkerFrames array at construction time.
	 */
	public Walker(int posx,int posy,int velx,int vely,int speed){
		super(0,1,5,4,10,58,0,0,20,32);
		this.waiting = true;
		this.moving = false;
		this.holdingMug = false;
		this.triggered = false;
		this.falling = false;
		this.finished = false;
		this.index = 0;
		this.lane = -1;
		setFrames(Walker.walkerFrames);
	}
	
	/**
	 * Returns 1 only on the update that clears the finished state, else 0.
	 */
	public final int update() {
        final Random random = new Random();
        int playerFell = 0;
        final int posX2 = this.posX;
        final int posY2 = this.posY;
        final int velX2 = this.velX;
        int velY2 = this.velY;
        if (GameCanvas.frame > 36) {
            // Alternate between the two animation frames of the current state
            if (super.frameIndex == 0) {
                super.frameIndex = 1;
            }
            else if (super.frameIndex == 1) {
                super.frameIndex = 0;
            }
            else if (super.frameIndex == 2) {
                super.frameIndex = 3;
            }
            else if (super.frameIndex == 3) {
                super.frameIndex = 2;
            }
            else if (super.frameIndex == 4) {
                super.frameIndex = 5;
            }
            else if (super.frameIndex == 5) {
                super.frameIndex = 4;
            }
            else if (super.frameIndex == 8) {
                super.frameIndex = 9;
            }
            else if (super.frameIndex == 9) {
                super.frameIndex = 8;
            }
            // Uses the velocity held when update began, so velocities set later in this call only
            // take effect on the next update.
            int posY3 = posY2 + this.velY;
            int posX3 = posX2 + this.velX;
            // In bonus time, the walker drops at 5 per update and halts once past y = 140.
            if (GameCanvas.bonusTime) {
                this.setVelocity(0, 5);
                if (posY3 > 140) {
                    this.setVelocity(0, 0);
                }
            }
            if (this.waiting && !GameCanvas.bonusTime && GameCanvas.frame > 36) {
                int lane2;
                // Redraws until the lane differs from the current one; the remainder of nextInt()
                // % 4 lies in -3..3, so its absolute value is 0..3.
                for (lane2 = Math.abs(random.nextInt() % 4); lane2 == this.lane; lane2 = Math.abs(random.nextInt() % 4)) {}
                this.lane = lane2;
                if (this.lane == 0 || this.lane == 1 || this.lane == 2 || this.lane == 3) {
                    // Lane rows sit at y = 5 + lane*22, i.e. 5, 27, 49, 71; at or past the row the
                    // walker heads up, otherwise down, at 2 + day/2, e.g. day 3 gives 3 per
                    // update.
                    if (posY3 >= 5 + this.lane * 22) {
                        super.frameIndex = 2;
                        velY2 = -(2 + GameCanvas.day / 2);
                    }
                    else if (posY3 < 5 + this.lane * 22) {
                        super.frameIndex = 0;
                        velY2 = 2 + GameCanvas.day / 2;
                    }
                    else {
                        super.frameIndex = 0;
                        velY2 = 0;
                    }
                    this.setVelocity(velX2, velY2);
                    this.moving = true;
                    this.waiting = false;
                }
            }
            if (this.moving) {
                // Wraps the slot before it indexes GameCanvas.mugs.
                if (this.index > 9) {
                    this.index = 0;
                }
                // Lane 0 stops once y reaches 5 or less and lane 3 once it reaches 71 or more;
                // lanes 1 and 2 check the travel direction so the row is caught from either side.
                // Each stop snaps y to the row and shows the mug at x 2, y 12 + lane*22.
                if (this.lane == 0 && posY3 <= 5) {
                    posY3 = 5;
                    super.frameIndex = 7;
                    GameCanvas.mugs[this.index].frameIndex = 3;
                    GameCanvas.mugs[this.index].setPosition(2, 12 + this.lane * 22);
                    GameCanvas.mugs[this.index].stopped = false;
                    this.setVelocity(0, 0);
                    this.holdingMug = true;
                    this.moving = false;
                }
                else if (this.lane == 1 && (velY2 <= 0 && posY3 <= 27 || velY2 >= 0 && posY3 >= 27)) {
                    posY3 = 27;
                    super.frameIndex = 7;
                    GameCanvas.mugs[this.index].frameIndex = 3;
                    GameCanvas.mugs[this.index].setPosition(2, 12 + this.lane * 22);
                    GameCanvas.mugs[this.index].stopped = false;
                    this.setVelocity(0, 0);
                    this.holdingMug = true;
                    this.moving = false;
                }
                else if (this.lane == 2 && (velY2 <= 0 && posY3 <= 49 || velY2 >= 0 && posY3 >= 49)) {
                    posY3 = 49;
                    super.frameIndex = 7;
                    GameCanvas.mugs[this.index].frameIndex = 3;
                    GameCanvas.mugs[this.index].setPosition(2, 12 + this.lane * 22);
                    GameCanvas.mugs[this.index].stopped = false;
                    this.setVelocity(0, 0);
                    this.holdingMug = true;
                    this.moving = false;
                }
                else if (this.lane == 3 && posY3 >= 71) {
                    posY3 = 71;
                    super.frameIndex = 7;
                    GameCanvas.mugs[this.index].frameIndex = 3;
                    GameCanvas.mugs[this.index].setPosition(2, 12 + this.lane * 22);
                    GameCanvas.mugs[this.index].stopped = false;
                    this.setVelocity(0, 0);
                    this.holdingMug = true;
                    this.moving = false;
                }
            }
            // The held mug is released on an update whose frame count is a multiple of 8: it moves
            // to x 20 with velocity (2, 0), and index moves to the next slot.
            if (this.holdingMug && GameCanvas.frame % 8 == 0 && (this.lane == 0 || this.lane == 1 || this.lane == 2 || this.lane == 3)) {
                if (!GameCanvas.bonusTime) {
                    super.frameIndex = 6;
                }
                GameCanvas.mugs[this.index].setPosition(20, 12 + this.lane * 22);
                GameCanvas.mugs[this.index].frameIndex = 0;
                this.holdingMug = false;
                this.waiting = true;
                GameCanvas.mugs[this.index].setVelocity(2, 0);
                ++this.index;
            }
            // Player y up to 16 gives zone 0, 17 to 38 gives 1, 61 to 82 gives 2, above 82 gives
            // 3; 39 to 60 leaves zone unchanged.
            if (GameCanvas.player.posY <= 16) {
                this.zone = 0;
            }
            else if (GameCanvas.player.posY > 16 && GameCanvas.player.posY <= 38) {
                this.zone = 1;
            }
            else if (GameCanvas.player.posY > 60 && GameCanvas.player.posY <= 82) {
                this.zone = 2;
            }
            else if (GameCanvas.player.posY > 82) {
                this.zone = 3;
            }
            // Overrides the y computed above with row 10 + zone*22 and sends the walker right at 4
            // per update.
            if (this.triggered) {
                posY3 = 10 + this.zone * 22;
                super.frameIndex = 4;
                this.setVelocity(4, 0);
                this.triggered = false;
                this.falling = true;
            }
            // Compares the right edge, posX3 plus imageWidth, with x 105.
            if (this.falling && posX3 + super.imageWidth >= 105) {
                this.setVelocity(0, 0);
                super.frameIndex = 8;
                this.falling = false;
                this.finished = true;
            }
            // The fire request waits for an update whose frame count is a multiple of 20.
            if (this.finished && GameCanvas.frame % 20 == 0) {
                GameCanvas.player.fireRequested = true;
                this.finished = false;
                playerFell = 1;
            }
            this.setPosition(posX3, posY3);
        }
        return playerFell;
    }
}
