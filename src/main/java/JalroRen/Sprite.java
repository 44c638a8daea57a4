package JalroRen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    protected GameWorld world;
    protected Image image;
    protected EnemySprite target;
    /**
     * The frame drawn from image, in the form of EnemySprite.frameTable. x, y is its anchor: the
     * feet for frames of six values, the centre for frames of four.
     */
    protected int[] frame;
    protected int x;
    protected int y;
    protected int homeX;
    protected int homeY;
    protected int startX;
    protected int startY;
    protected int velocityY;
    protected int state;
    protected int stateTimer;
    protected int actionDelay;
    protected int deathTimer;
    protected boolean flipped;
    protected int kind;
    protected int spriteType;
    /**
     * Hit points: the sprite dies when they reach 0.
     */
    protected int hitPoints;
    private int shakeX;
    private int shakeY;

    public Sprite(GameWorld world, Image image, EnemySprite target) {
        this.world = world;
        this.image = image;
        this.target = target;
    }

    boolean isRemoved() {
        return this.frame == null;
    }

    /**
     * Starts a move from the current position to (targetX, targetY). The caller animates it with
     * setPhase.
     */
    void startMove(int targetX, int targetY) {
        this.startX = this.x;
        this.startY = this.y;
        this.homeX = targetX;
        this.homeY = targetY;
        this.stateTimer = 0;
    }

    void setPhase(int step, int total) {
        this.x = this.startX + (this.homeX - this.startX) * step / total;
        this.y = this.startY + (this.homeY - this.startY) * step / total;
    }

    /**
     * The drawing is jolted by (dx, dy), and each later draw halves the jolt and turns it back.
     */
    void shake(int dx, int dy) {
        this.shakeX = dx;
        this.shakeY = dy;
    }

    /**
     * Inside the view that follows the player. Only x is read, so a removed sprite may ask too.
     */
    boolean isActive() {
        return this.x >= this.world.viewX && this.x < this.world.viewX + GameCanvas.screenWidth;
    }

    int getHeight() {
        return this.frame[3];
    }

    int getCenterX() {
        int anchor = this.frame.length > 4 ? this.frame[4] : this.frame[2] >> 1;
        int left = this.isMirrored() ? this.x - (this.frame[2] - anchor) : this.x - anchor;
        return left + (this.frame[2] >> 1);
    }

    int getCenterY() {
        int anchor = this.frame.length > 4 ? this.frame[5] : this.frame[3] >> 1;
        return this.y - anchor + (this.frame[3] >> 1);
    }

    /**
     * The sheet holds mirrored copies only of the frames left of x 237 (kinds 0 to 2), so the
     * others are drawn unmirrored whichever way the sprite faces.
     */
    private boolean isMirrored() {
        return this.flipped && this.frame[0] < 237;
    }

    void draw(Graphics g, int offsetX, int offsetY) {
        if (this.frame == null) {
            return;
        }
        GameCanvas.drawSpriteFrame(this.image, g, this.x + offsetX + this.shakeX, this.y + offsetY + this.shakeY, -1, -1, this.frame, this.isMirrored());
        this.shakeX = -this.shakeX / 2;
        this.shakeY = -this.shakeY / 2;
    }
}
