package JalroRen;

import java.util.Random;
import java.util.Vector;

public class GameWorld {
    static int tileSize = 24;
    int ammo;
    /**
     * Lives after this one.
     */
    int continues;
    int kills;
    /**
     * Set to 20 on a respawn and lowered each tick down to -1.
     */
    int respawnTimer;
    int spawnX;
    int spawnY;
    /**
     * Tile flags by row and column: 1 open, 2 solid, 4 ladder, 8 pushable, 16 ammo, 32 medical.
     */
    protected int[][] tiles;
    /**
     * The player first. Every other sprite has the player as its target.
     */
    protected EnemySprite[] sprites;
    /**
     * The horizontal scroll that keeps the player on screen.
     */
    protected int viewX;
    protected int grenadeX;
    protected int grenadeY;
    private int grenadeVX;
    private int grenadeVY;
    protected boolean grenadeFlying;
    protected int burstTimer;
    /**
     * Shown one at a time; play is held while any is queued.
     */
    protected Vector messages = new Vector();
    /**
     * Play is over once the message queue is empty.
     */
    protected boolean ending;
    protected boolean won;
    protected boolean dirty;
    private Random random = new Random();

    /**
     * Gives 64 anywhere outside the map, negative coordinates included.
     */
    int tileAt(int x, int y) {
        if (x < 0 || y < 0 || y / tileSize >= this.tiles.length || x / tileSize >= this.tiles[0].length) {
            return 64;
        }
        return this.tiles[y / tileSize][x / tileSize];
    }

    int nextRandom() {
        return this.random.nextInt();
    }

    /**
     * Called with the player's position: scrolls the view to it and takes a supply in the body
     * tile.
     */
    void placePlayer(int x, int y, boolean flipped) {
        int mapWidth = this.tiles[0].length * tileSize;
        this.viewX = Math.max(0, Math.min(x - (GameCanvas.screenWidth >> 1), mapWidth - GameCanvas.screenWidth));
        int bodyY = y - (tileSize >> 1);
        int tile = tileAt(x, bodyY);
        if (EnemySprite.hasFlag(tile, 16)) {
            this.ammo += 10;
        } else if (EnemySprite.hasFlag(tile, 32)) {
            this.sprites[0].hitPoints = 20;
        } else {
            return;
        }
        this.tiles[bodyY / tileSize][x / tileSize] = 1;
        updateStatus(false, true);
    }

    /**
     * One tick of a shot at (x, y) moving dx. Returns (2 << 16) | hitX when it hits a sprite of the
     * other side, (1 << 16) | hitX when it hits a solid tile, and 0 when it hits nothing.
     */
    int moveShot(int x, int y, int dx, boolean fromPlayer) {
        int step = dx < 0 ? -1 : 1;
        for (int hitX = x; hitX != x + dx; hitX += step) {
            // The player's shots hit the others, and theirs hit only the player.
            for (int i = 0; i < this.sprites.length; i++) {
                Sprite sprite = this.sprites[i];
                if ((i == 0) != fromPlayer && sprite.spriteType == 1 && covers(sprite, hitX, y, 0)) {
                    hit(sprite, 1);
                    return (2 << 16) | hitX;
                }
            }
            int tile = tileAt(hitX, y);
            if (EnemySprite.hasFlag(tile, 2)) {
                if (fromPlayer && EnemySprite.hasFlag(tile, 8)) {
                    pushBox(hitX / tileSize, y / tileSize, step, tile);
                }
                return (1 << 16) | hitX;
            }
        }
        return 0;
    }

    /**
     * Moves the box one tile along the shot when that tile is open, then drops it while the tile
     * under it is open.
     */
    private void pushBox(int col, int row, int step, int tile) {
        int toCol = col + step;
        if (tileAt(toCol * tileSize, row * tileSize) != 1) {
            return;
        }
        this.tiles[row][col] = 1;
        while (tileAt(toCol * tileSize, (row + 1) * tileSize) == 1) {
            row++;
        }
        this.tiles[row][toCol] = tile;
        this.dirty = true;
    }

    boolean tryThrow(int x, int y, int vx, int vy) {
        if (this.grenadeFlying) {
            return false;
        }
        this.grenadeX = x;
        this.grenadeY = y;
        this.grenadeVX = vx;
        this.grenadeVY = vy;
        this.grenadeFlying = true;
        return true;
    }

    /**
     * The world's own tick: the respawn timer, the grenade and its burst.
     */
    void tick() {
        if (this.respawnTimer > -1) {
            this.respawnTimer--;
        }
        if (this.burstTimer > 0) {
            this.burstTimer--;
            this.dirty = true;
        }
        if (!this.grenadeFlying) {
            return;
        }
        this.grenadeX += this.grenadeVX;
        this.grenadeY += this.grenadeVY;
        this.grenadeVY++;
        int tile = tileAt(this.grenadeX, this.grenadeY);
        boolean burst = EnemySprite.hasFlag(tile, 2) || tile == 64;
        for (int i = 1; i < this.sprites.length && !burst; i++) {
            burst = covers(this.sprites[i], this.grenadeX, this.grenadeY, 0);
        }
        if (burst) {
            this.grenadeFlying = false;
            this.burstTimer = 4;
            for (int i = 1; i < this.sprites.length; i++) {
                if (covers(this.sprites[i], this.grenadeX, this.grenadeY, tileSize)) {
                    hit(this.sprites[i], 20);
                }
            }
        }
        this.dirty = true;
    }

    private static boolean isAlive(Sprite sprite) {
        return !sprite.isRemoved() && sprite.state != 8;
    }

    /**
     * True when the sprite is alive and its frame as drawn, widened by margin on every side,
     * covers the point.
     */
    private static boolean covers(Sprite sprite, int x, int y, int margin) {
        return isAlive(sprite) && Math.abs(x - sprite.getCenterX()) <= (sprite.frame[2] >> 1) + margin
                && Math.abs(y - sprite.getCenterY()) <= (sprite.frame[3] >> 1) + margin;
    }

    private void hit(Sprite sprite, int damage) {
        sprite.hitPoints -= damage;
        if (sprite.hitPoints <= 0) {
            sprite.state = 8;
            sprite.deathTimer = 8;
        }
        // The status bar shows the player's hitPoints.
        this.dirty = true;
    }

    /**
     * With checkGoal the stage is won once no sprite but the player is left alive.
     */
    void updateStatus(boolean checkGoal, boolean repaint) {
        if (checkGoal) {
            boolean alive = false;
            for (int i = 1; i < this.sprites.length; i++) {
                alive |= isAlive(this.sprites[i]);
            }
            this.won |= !alive;
        }
        this.dirty |= repaint;
    }

    boolean isRespawning() {
        return this.respawnTimer > 0;
    }

    void showMessage(String text, boolean end) {
        this.messages.addElement(text);
        this.ending |= end;
        this.dirty = true;
    }
}
