/*
 * Runs one figure on a tile map: setup or load picks hit points and a frame set by kind, and
 * update is called once per tick to run timers and a small state machine keyed by state. Kind 0
 * acts on the action given through setAction and spends world.ammo, while kinds above 0 choose
 * their moves in tryAttack against target. Movement helpers such as tryStep, tryClimbUp and
 * tryFall probe tile flags through world.tileAt and then call startMove and setState. updateWalk,
 * updateFalling, updateStepUp and updateLadder finish those moves over later ticks. Shots run on
 * shotTimer, muzzleTimer and effectTimer, which update advances through world.moveShot and draw
 * renders.
 */
package JalroRen;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance keeps its own frame set, shot timers and queued action; world and target are
 * passed to Sprite by the constructor.
 */
public class EnemySprite extends Sprite {
    /**
     * Index 2 of an entry is used as a width by calcEffectX and throwGrenade. Six-value entries
     * carry the offsets at indexes 4 and 5 that calcEffectX and draw use; four-value entries fall
     * back to half the width and to index 3.
     */
    public static int[][][] frameTable = {
            {// kind 0
                    {0, 0, 23, 32, 8, 32},
                    {45, 1, 27, 31, 13, 31},
                    {72, 0, 23, 32, 9, 32},
                    {95, 1, 27, 31, 12, 31},
                    {217, 0, 21, 23, 11, 23},
                    {23, 0, 22, 32, 8, 32},
                    {122, 0, 27, 32, 17, 32},
                    {175, 30, 19, 34, 10, 34},
                    {149, 0, 20, 30, 9, 30},
                    {175, 30, 19, 34, 10, 32},
                    {169, 0, 26, 30, 6, 30},
                    {219, 27, 18, 37, 9, 37},
            },
            {// kind 1
                    {0, 32, 25, 32, 9, 32},
                    {25, 33, 25, 31, 10, 31},
                    {50, 32, 25, 32, 10, 32},
                    {75, 33, 25, 31, 10, 31},
            },
            {// kind 2
                    {100, 32, 25, 32, 10, 32},
                    {125, 33, 25, 31, 12, 31},
                    {150, 32, 25, 32, 10, 32},
                    {194, 33, 25, 31, 9, 31},
                    {195, 0, 22, 23, 12, 23},
            },
            {// effect frames
                    {196, 23, 17, 10, 0, 5},
                    {6, 0, 7, 8},
            },
            {// kinds 3 and up, indexed by kind
                    {237, 88, 19, 24},
                    {238, 0, 24, 24},
                    {237, 112, 24, 24},
                    {237, 24, 23, 31, 12, 31},
                    {237, 55, 27, 33, 14, 32},
                    {261, 43, 13, 12},
                    {256, 88, 14, 12},
                    {256, 100, 14, 12},
            }
    };
    /**
     * Current index into frames: 1..3 while walking and 7..9 on a ladder, kept within those ranges
     * by setState and cycleFrame, and saved with the sprite.
     */
    private int frameIndex;
    /**
     * Queued request for kind 0, read in updateIdle: -1 none, 0 move toward smaller x, 1 toward
     * larger x, 2 up, 3 down, 4 shoot, 5 throw.
     */
    private int action;
    /**
     * Either +1 or -1; cycleFrame negates it each time the next index would leave its range.
     */
    private int frameStep = 1;
    /**
     * Lets cycleFrame advance only on every second call, so poses change at half the tick rate.
     */
    private int animDelay = 0;
    /**
     * Shot origin, fixed by startShot from calcEffectX and calcEffectY and not changed while the
     * shot flies.
     */
    private int effectX;
    private int effectY;
    private int effectOffset;
    /**
     * Ticks the impact frame stays drawn; a hit in update sets it to 2.
     */
    private int effectTimer;
    private int effectFrame;
    /**
     * Ticks the muzzle frame frameTable[3][0] is drawn; startShot sets it to 2.
     */
    private int muzzleTimer;
    /**
     * Ticks the shot may still travel; startShot sets 8 and a hit clears it at once.
     */
    private int shotTimer;
    /**
     * Passes of the idle attack check that kinds 1 and 2 must wait before tryAttack lets them
     * shoot again.
     */
    private int cooldown;
    /**
     * Set by markPending; at the end of the next update it drops the queued action.
     */
    private boolean pending;
    protected boolean clamped;
    /**
     * Frame set chosen from frameTable by kind; setState and cycleFrame index into it.
     */
    private int[][] frames = null;
    /**
     * Shown in order through world.showMessage when kind 0 dies with no continues left.
     */
    private static String[] messages = {
            "歪歪：。。恨不能杀尽某国强盗。",
            "队员：呜。。队长牺牲了。",
            "任务失败"};

    /**
     * target is the sprite that tryAttack, tryDuck, calcEffectY and startShot aim at or react to.
     */
    public EnemySprite(Image image, GameWorld world, EnemySprite target) {
        super(world, image, target);
    }

    /**
     * True when no action is queued, since action -1 marks an empty queue.
     */
    boolean isIdle() {
        return this.action < 0;
    }

    /**
     * Setting frame to null makes update return false and draw do nothing; the timers are cleared
     * so no shot, muzzle or death effect keeps running.
     */
    void remove() {
        this.frame = null;
        this.stateTimer = 0;
        this.pending = false;
        this.actionDelay = 0;
        this.shotTimer = 0;
        this.muzzleTimer = 0;
        this.effectTimer = 0;
        this.deathTimer = 0;
    }

    boolean isFlipped() {
        return this.flipped;
    }

    /**
     * Example: kind 2 gets 4 hit points and the five-frame set frameTable[2]; kind 3 gets 40 and
     * the single entry frameTable[4][3].
     */
    void setup(int kind, int homeX, int homeY) {
        this.spriteType = 8;
        this.kind = kind;
        this.deathTimer = 0;
        this.clamped = false;
        switch (this.kind) {
            case 0:
                this.hitPoints = 20;
                break;
            case 1:
                this.hitPoints = 1;
                break;
            case 2:
                this.hitPoints = 4;
                break;
            case 3:
                this.hitPoints = 40;
                break;
            case 4:
                this.hitPoints = 100;
                break;
            // Any kind above 4 becomes kind 2 with hitPoints 100, and clamped records the change.
            default:
                this.hitPoints = 100;
                this.kind = 2;
                this.clamped = true;
        }
        this.shotTimer = 0;
        this.muzzleTimer = 0;
        this.effectTimer = 0;
        this.state = 0;
        // Kinds 0 to 2 animate through a frame set, while kinds 3 and 4 each use one fixed entry
        // of frameTable[4], picked by kind.
        if (this.kind < 3) {
            this.frames = frameTable[this.kind];
            this.frame = this.frames[0];
            this.spriteType = 1;
        } else {
            this.frames = frameTable[4];
            this.frame = this.frames[this.kind];
            this.spriteType = 8;
        }
        // Initial facing depends on the sign of world.nextRandom(): zero or below faces the
        // flipped way.
        this.flipped = world.nextRandom() <= 0;
        this.frameIndex = 0;
        this.x = homeX;
        this.y = homeY;
        this.homeX = this.x;
        this.homeY = this.y;
        // world.placePlayer is told where kind 0 stands and which way it faces, here and after
        // each of its moves.
        if (this.kind == 0) {
            world.placePlayer(this.x, this.y, this.flipped);
        }
        // Clearing action and pending keeps input queued before a reset from acting afterwards.
        this.action = -1;
        this.pending = false;
    }

    /**
     * Reads fields in the same order save writes them; a negative kind is the marker save writes
     * for a removed sprite. Fields that are not saved, such as effectX, effectOffset, cooldown and
     * actionDelay, keep their current values.
     */
    void load(DataInputStream in) throws Exception {
        this.kind = in.readInt();
        if (this.kind < 0) {
            remove();
            return;
        }
        this.spriteType = in.readInt();
        this.deathTimer = in.readInt();
        this.clamped = in.readBoolean();
        this.hitPoints = in.readInt();
        this.shotTimer = in.readInt();
        this.muzzleTimer = in.readInt();
        this.effectTimer = in.readInt();
        this.state = in.readInt();
        // The frame is rebuilt from kind, so the pose starts at frames[0] or frames[kind] whatever
        // state was stored; spriteType as read is overwritten here.
        if (this.kind < 3) {
            this.frames = frameTable[this.kind];
            this.frame = this.frames[0];
            this.spriteType = 1;
        } else {
            this.frames = frameTable[4];
            this.frame = this.frames[this.kind];
            this.spriteType = 8;
        }
        this.flipped = in.readBoolean();
        this.frameIndex = in.readInt();
        this.x = in.readInt();
        this.y = in.readInt();
        this.homeX = in.readInt();
        this.homeY = in.readInt();
        this.startX = in.readInt();
        this.startY = in.readInt();
        if (this.kind == 0) {
            world.placePlayer(this.x, this.y, this.flipped);
        }
        this.action = -1;
        this.pending = false;
    }

    /**
     * A removed sprite is written as the single int -1, which load turns back into remove().
     */
    void save(DataOutputStream out) throws Exception {
        if (isRemoved()) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(this.kind);
        out.writeInt(this.spriteType);
        out.writeInt(this.deathTimer);
        out.writeBoolean(this.clamped);
        out.writeInt(this.hitPoints);
        out.writeInt(this.shotTimer);
        out.writeInt(this.muzzleTimer);
        out.writeInt(this.effectTimer);
        out.writeInt(this.state);
        out.writeBoolean(this.flipped);
        out.writeInt(this.frameIndex);
        out.writeInt(this.x);
        out.writeInt(this.y);
        out.writeInt(this.homeX);
        out.writeInt(this.homeY);
        out.writeInt(this.startX);
        out.writeInt(this.startY);
    }

    /**
     * Probes tiles half a tile above targetY. A target tile with flag 2 blocks the step unless
     * gravity applies, the current tile lacks flag 4 and the tile above the target has flag 1;
     * then it steps up a tile in state 4. A target with flag 1 over a flag-2 tile starts a walk in
     * state 2. Otherwise, only with respectGravity, it falls in state 3 to the first flag-2 tile
     * below.
     */
    private boolean tryStep(int targetX, int targetY, boolean respectGravity) {
        int curY = targetY - (GameWorld.tileSize >> 1);
        int stepTile = world.tileAt(targetX, curY);
        if (hasFlag(stepTile, 2)) {
            int curTile = world.tileAt(this.x, curY);
            boolean onLadder = hasFlag(curTile, 4);
            if (respectGravity && !onLadder) {
                if (hasFlag(world.tileAt(targetX, curY - GameWorld.tileSize), 1)) {
                    startMove(targetX, targetY - GameWorld.tileSize);
                    setState(4);
                    return true;
                }
            }
            return false;
        }

        if (hasFlag(stepTile, 1)) {
            int belowY = curY + GameWorld.tileSize;
            int groundTile = world.tileAt(targetX, belowY);
            if (hasFlag(groundTile, 2)) {
                startMove(targetX, targetY);
                setState(2);
                return true;
            }
            if (!respectGravity) {
                return false;
            }
            // Each pass lowers the landing spot by one tile; a tileAt value of exactly 64 also
            // ends the scan.
            while (true) {
                if (hasFlag(groundTile, 2)) {
                    break;
                }
                targetY += GameWorld.tileSize;
                belowY += GameWorld.tileSize;
                groundTile = world.tileAt(targetX, belowY);
                if (groundTile == 64) {
                    break;
                }
            }
            // Starting at -2 gives a short rise before updateFalling adds 2 per tick.
            this.velocityY = -2;
            startMove(targetX, targetY);
            setState(3);
            return true;
        }
        return false;
    }

    /**
     * Places the shot ahead of the body on the facing side. Example: frame {0,0,23,32,8,32} gives
     * 23 - 8 - 3 = 12, so effectX is x + 12, or x - 12 when flipped; a four-value frame of width
     * 19 gives x ± 6.
     */
    private int calcEffectX() {
        int x = this.x;
        int frameWidth = this.frame[2];
        if (this.frame.length <= 4) {
            return !this.flipped ? x + ((frameWidth >> 1) - 3) : x - ((frameWidth >> 1) - 3);
        }
        return !this.flipped ? x + (frameWidth - this.frame[4] - 3) : x - (frameWidth - this.frame[4] - 3);
    }

    /**
     * Kinds above 2 fire at the target's vertical middle; the others fire 21 px above y while in
     * state 0 and 15 px above y in any other state.
     */
    private int calcEffectY() {
        if (kind > 2) {
            return target.y - (target.getHeight() >> 1);
        }
        return this.state == 0 ? this.y - 21 : this.y - 15;
    }

    /**
     * Maps each state to its pose. State 0 also restarts stateTimer, and state 7 holds its pose
     * for 3 ticks through actionDelay before update returns it to state 0.
     */
    private void setState(int newState) {
        this.state = newState;
        switch (newState) {
            case 0:
                this.frame = this.frames[0];
                this.stateTimer = 0;
                return;
            case 2:
                // A walk entered from outside the 1..3 cycle starts at pose 2.
                if (this.frameIndex < 1 || this.frameIndex > 3) {
                    this.frameIndex = 2;
                }
                this.frame = this.frames[this.frameIndex];
                return;
            case 3:
                this.frame = this.frames[6];
                return;
            case 4:
                this.frame = this.frames[10];
                return;
            case 5:
                this.frame = this.frames[4];
                return;
            case 6:
                // Keeps frameIndex inside the climb cycle 7..9 used by updateLadder.
                if (this.frameIndex < 7 || this.frameIndex > 9) {
                    this.frameIndex = 8;
                }
                this.frame = this.frames[this.frameIndex];
                return;
            case 7:
                this.frame = this.frames[11];
                this.actionDelay = 3;
                return;
        }
    }

    /**
     * True only when every bit of flag is set in tile.
     */
    static boolean hasFlag(int tile, int flag) {
        return (tile & flag) == flag;
    }

    /**
     * Returns true once a move or pose change has started. On a ladder tile it climbs a tile if
     * the tile above has flag 1 or 4. Off a ladder it jumps in the facing direction, and while in
     * state 6 away from a ladder it does nothing.
     */
    private boolean tryClimbUp() {
        int halfTile = GameWorld.tileSize >> 1;
        if (hasFlag(world.tileAt(this.x, this.y - halfTile), 4)) {
            int topTile = world.tileAt(this.x, (this.y - halfTile) - GameWorld.tileSize);
            if (!hasFlag(topTile, 1) && !hasFlag(topTile, 4)) {
                return false;
            }
            setState(6);
            startMove(this.x, this.y - GameWorld.tileSize);
            return true;
        } else if (this.state == 6) {
            return false;
        } else {
            // backX is the adjacent tile in the facing direction and frontX the one after it.
            int backX = this.flipped ? this.x - GameWorld.tileSize : this.x + GameWorld.tileSize;
            int frontX = this.flipped ? backX - GameWorld.tileSize : backX + GameWorld.tileSize;

            int backTile = world.tileAt(backX, this.y - halfTile);
            // A flag-2 tile next to the sprite is climbed onto in state 4, but only when the tile
            // above it has flag 1.
            if (hasFlag(backTile, 2)) {
                if (!hasFlag(world.tileAt(backX, (this.y - halfTile) - GameWorld.tileSize), 1)) {
                    return false;
                }
                startMove(backX, this.y - GameWorld.tileSize);
                setState(4);
                return true;
            } else if (!hasFlag(backTile, 1)) {
                return false;
            } else {
                // With a flag-1 tile next to it, the sprite leaps; where it lands depends on the
                // tiles two columns ahead.
                int checkY = this.y;
                // When frontX is open at body height the sprite leaps two tiles, dropping to the
                // first tile below frontX that lacks flag 1; velocityY starts at -6 and becomes -2
                // once the landing is lower than the start.
                if (hasFlag(world.tileAt(frontX, checkY - halfTile), 1)) {
                    int frontBelow = world.tileAt(frontX, checkY + halfTile);
                    this.velocityY = -6;
                    while (true) {
                        if (!hasFlag(frontBelow, 1)) {
                            break;
                        }
                        checkY += GameWorld.tileSize;
                        frontBelow = world.tileAt(frontX, checkY + halfTile);
                        if (frontBelow == 64) {
                            break;
                        }
                        this.velocityY = -2;
                    }
                    startMove(frontX, checkY);
                    setState(3);
                    return true;
                } else if (!hasFlag(world.tileAt(frontX, checkY - halfTile - GameWorld.tileSize), 1)) {
                    int backBelow = world.tileAt(backX, checkY + halfTile);
                    while (true) {
                        if (!hasFlag(backBelow, 1)) {
                            break;
                        }
                        checkY += GameWorld.tileSize;
                        backBelow = world.tileAt(backX, checkY + halfTile);
                        if (backBelow == 64) {
                            break;
                        }
                    }
                    startMove(backX, checkY);
                    this.velocityY = -2;
                    setState(3);
                    return true;
                } else {
                    startMove(frontX, checkY - GameWorld.tileSize);
                    setState(3);
                    this.velocityY = -8;
                    return true;
                }
            }
        }
    }

    /**
     * A ladder tile below starts a one-tile climb down; off a ladder it takes state 5 without
     * moving, and in state 6 it does nothing.
     */
    private boolean tryClimbDown() {
        int halfTile = GameWorld.tileSize >> 1;
        if (hasFlag(world.tileAt(this.x, this.y + halfTile), 4)) {
            setState(6);
            startMove(this.x, this.y + GameWorld.tileSize);
            return true;
        } else if (this.state == 6) {
            return false;
        } else {
            setState(5);
            return true;
        }
    }

    /**
     * Always returns true. When nextRandom() % 6 is 1 it turns and waits 6 ticks; otherwise it
     * steps one tile without gravity, so it never steps up or off a ledge, and when blocked it
     * turns and waits 12 ticks.
     */
    private boolean turnOrStep() {
        if (world.nextRandom() % 6 == 1) {
            this.flipped = !this.flipped;
            setState(0);
            this.actionDelay = 6;
            return true;
        }
        int dx = this.flipped ? -GameWorld.tileSize : GameWorld.tileSize;
        if (!tryStep(this.x + dx, this.y, false)) {
            this.flipped = !this.flipped;
            setState(0);
            this.actionDelay = 12;
        }
        return true;
    }

    private boolean tryAttack(boolean active) {
        int dy = this.target.y - this.y;
        int dx = this.target.x - this.x;
        // Kinds above 2 never move. They fire when active and the target's dy lies between minus a
        // quarter of its height and the shooter's height less 6; stateTimer must reach 12 for kind
        // 3 or 8 for kind 4 first, and it counts only while these conditions hold.
        if (kind > 2) {
            if (active && dy > -(target.getHeight() >> 2) && dy < this.getHeight() - 6) {
                int threshold = 12 - ((kind - 3) * 4);
                if (this.stateTimer >= threshold) {
                    this.stateTimer = 0;
                    startShot();
                    return true;
                }
                this.stateTimer++;
            }
            return false;
        } else if (Math.abs(dy) <= (GameWorld.tileSize >> 1) && active && Math.abs(dx) <= 120) {
            boolean attacked = false;
            // A walk is cut off first: kind 1 waits 8 ticks with cooldown 9, and kind 2 waits 4
            // ticks with cooldown 6.
            if (this.state == 2) {
                attacked = true;
                setState(0);
                this.actionDelay = 12 - this.kind * 4;
                this.cooldown = 12 - this.kind * 3;
            } else if (this.flipped != (dx < 0)) {
                this.flipped = dx < 0;
                this.actionDelay = 6 - this.kind * 2;
                attacked = true;
                this.cooldown = 12 - this.kind * 3;
            } else if (kind == 2 && tryDuck()) {
                attacked = true;
                this.cooldown = 12 - this.kind * 5;
            } else if (this.cooldown > 0) {
                this.cooldown--;
            } else if (world.nextRandom() % 2 == 1) {
                attacked = startShot();
                if (attacked) {
                    this.cooldown = 12 - this.kind * 3;
                }
            }
            return attacked;
        } else {
            return this.turnOrStep();
        }
    }

    /**
     * One random value serves both checks. From state 0 the sprite takes state 5 when the target
     * is shooting or in state 5 and the value is odd; from state 0 or 5 it takes state 0 when the
     * target has no shot in flight and the value % 6 is 1.
     */
    private boolean tryDuck() {
        int random = world.nextRandom();
        switch (this.state) {
            case 0:
                if ((target.shotTimer > 0 || target.state == 5) && random % 2 == 1) {
                    this.setState(5);
                    return true;
                }
                break;
            case 5:
                break;
            default:
                return false;
        }
        // reached from both state 0 and state 5
        if (this.target.shotTimer == 0 && random % 6 == 1) {
            this.setState(0);
            return true;
        }
        return false;
    }

    /**
     * The throw leaves at the front edge, about 3 px inside the frame width, with velocity ±6
     * across and -5 up; state 7 is entered only if world.tryThrow accepts it.
     */
    private boolean throwGrenade() {
        int throwX = this.getCenterX();
        int velocityX;
        if (this.flipped) {
            velocityX = -6;
            throwX += (this.frame[2] - 3);
        } else {
            velocityX = 6;
            throwX += 3;
        }
        int throwY = this.getCenterY() + 3;
        if (world.tryThrow(throwX, throwY, velocityX, -5)) {
            this.setState(7);
            return true;
        }
        return false;
    }

    /**
     * One shot per sprite: a shot is refused while any of the three shot timers is running. Of the
     * three frame sets used by kinds below 3, only kind 0's has a frames[5] pose. Kinds above 2
     * turn to face the target before firing.
     */
    private boolean startShot() {
        if (shotTimer + muzzleTimer + effectTimer > 0) {
            return false;
        } else {
            // For kind 0 each shot costs one of world.ammo, and the shot is refused at zero.
            if (this.kind == 0) {
                if (world.ammo <= 0) {
                    return false;
                }
                world.ammo--;
                world.updateStatus(false, true);
            }
            this.shotTimer = 8;
            this.muzzleTimer = 2;
            this.effectTimer = 0;
            if (this.kind < 3) {
                if (state == 0) {
                    if (this.frames.length > 5) {
                        this.frame = this.frames[5];
                    }
                }
            } else {
                this.flipped = this.target.x < this.x;
            }
            this.effectX = this.calcEffectX();
            this.effectY = this.calcEffectY();
            this.effectOffset = 0;
            return true;
        }
    }

    /**
     * Kinds 3 and 4 return 1000, far above the walking kinds' 3, 6 and 10.
     */
    int getMoveDelay() {
        switch (kind) {
            case 0:
                return 10;
            case 1:
                return 3;
            case 2:
                return 6;
            case 3:
                return 1000;
            case 4:
                return 1000;
        }
        return 10;
    }

    /**
     * Starts a fall only when the tile below has exactly the value 1, not merely flag 1, and lands
     * on the first tile below that lacks flag 1, with velocityY starting at 4.
     */
    private boolean tryFall() {
        int halfTile = GameWorld.tileSize >> 1;
        int belowTile = world.tileAt(this.x, this.y + halfTile);
        if (belowTile != 1) {
            return false;
        }

        int curX = this.x;
        int curY = this.y;
        this.velocityY = 4;
        while (true) {
            if (!hasFlag(belowTile, 1)) {
                break;
            }
            curY += GameWorld.tileSize;
            belowTile = world.tileAt(curX, curY + halfTile);
        }

        startMove(curX, curY);
        setState(3);
        return true;
    }

    private boolean updateIdle(boolean active) {
        boolean input = false;
        // While the player respawns, kind 0 holds still. Death (state 8) is
        // exempt.
        if (this.kind == 0 && world.respawnTimer >= 0 && this.state != 8 && world.isRespawning()) {
            return true;
        }

        // Kinds above 0 ignore action and are run by tryAttack alone.
        if (this.kind >= 1) {
            input = tryAttack(active);
        } else {
            // A fall takes priority over any queued action for kind 0.
            if (tryFall()) {
                return true;
            }
            switch (this.action) {
                // The first call only turns to face smaller x and waits 4 ticks; a later call with
                // the same action takes the step. Stepping is blocked while in state 5.
                case 0:
                    if (!this.flipped) {
                        this.flipped = true;
                        this.actionDelay = 4;
                        input = true;
                    } else if (this.state != 5) {
                        input = tryStep(this.x - GameWorld.tileSize, this.y, true);
                        if (!input) {
                            setState(0);
                        }
                    }
                    break;

                case 1:
                    if (this.flipped) {
                        this.flipped = false;
                        this.actionDelay = 4;
                        input = true;
                    } else if (this.state != 5) {
                        input = this.tryStep(this.x + GameWorld.tileSize, this.y, true);
                        if (!input) {
                            setState(0);
                        }
                    }
                    break;

                // From state 5 the sprite stands up and waits 5 ticks instead of climbing.
                case 2:
                    if (this.state == 5) {
                        setState(0);
                        this.actionDelay = 5;
                    } else if (!tryClimbUp()) {
                        setState(0);
                    }
                    input = true;
                    break;

                // In state 5 nothing happens and input stays false.
                case 3:
                    if (this.state == 5) {
                        break;
                    }
                    if (!tryClimbDown()) {
                        setState(0);
                    }
                    input = true;
                    break;

                // Shoot and throw clear the action only when they succeed, so a refused request is
                // retried on later ticks.
                case 4:
                    if (startShot()) {
                        input = true;
                        this.action = -1;
                    }
                    break;

                case 5:
                    if (throwGrenade()) {
                        input = true;
                        this.action = -1;
                    }
                    break;

                default:
                    if (this.state != 5) {
                        setState(0);
                    }
            }
            world.placePlayer(this.x, this.y, this.flipped);
        }
        return input;
    }

    /**
     * Past 8 ticks updateIdle may start the next move. At tick 6 of state 4 the sprite snaps to
     * homeX and homeY with frame 0.
     */
    private void updateStepUp(boolean active) {
        this.stateTimer++;
        if (this.stateTimer > 8) {
            this.updateIdle(active);
        }

        switch (this.state) {
            case 4:
                if (this.stateTimer >= 6) {
                    this.x = this.homeX;
                    this.y = this.homeY;
                    this.frame = this.frames[0];
                    world.placePlayer(this.x, this.y, this.flipped);
                } else {
                    this.setPhase(this.stateTimer, 6);
                    world.placePlayer(this.x, this.y, this.flipped);
                    this.setPhase(2, 6);
                }
                break;
        }
    }

    /**
     * The step size grows by 2 each tick. Across stateTimer 0..4 x moves linearly from startX
     * toward homeX, then halves the remaining gap each tick. The sprite lands once it reaches
     * homeY while moving down. Example: landing at velocityY 22 calls shake(4, 0) and leaves it in
     * state 5; any landing waits 5 ticks.
     */
    private void updateFalling() {
        this.y += this.velocityY;
        this.velocityY += 2;
        if (this.stateTimer < 6) {
            this.x = this.startX + ((this.homeX - this.startX) * this.stateTimer) / 5;
        } else {
            this.x += (this.homeX - this.x) / 2;
        }
        this.stateTimer++;
        if (this.y >= this.homeY && this.velocityY >= 0) {
            this.x = this.homeX;
            this.y = this.homeY;
            this.setState(0);
            if (this.velocityY > 18) {
                this.shake(this.velocityY - 18, 0);
                setState(5);
            }
            this.actionDelay = 5;
        }
        world.placePlayer(this.x, this.y, this.flipped);
    }

    /**
     * After 8 ticks the sprite snaps to homeX and homeY and updateIdle picks the next move. If
     * that leaves state 6, it waits 5 ticks.
     */
    private void updateLadder(boolean active) {
        this.stateTimer++;
        if (this.stateTimer > 8) {
            this.x = this.homeX;
            this.y = this.homeY;
            this.updateIdle(active);
        }

        switch (this.state) {
            case 6:
                setPhase(this.stateTimer, 8);
                world.placePlayer(this.x, this.y, this.flipped);
                this.cycleFrame(7, 9);
                return;

            default:
                this.actionDelay = 5;
        }
    }

    /**
     * Steps back and forth through start..end, resetting to the middle when it runs out of range.
     * Example with 1..3 from index 2, step +1: 3, then 4 is out so index 2 with step -1, then 1,
     * then 0 is out so index 2 with step +1.
     */
    void cycleFrame(int start, int end) {
        if (this.animDelay < 1) {
            this.animDelay++;
            return;
        }
        this.animDelay = 0;
        int next = this.frameIndex + this.frameStep;
        if (next < start || next > end) {
            this.frameIndex = (start + end) >> 1;
            this.frameStep = -this.frameStep;
        } else {
            this.frameIndex = next;
        }
        this.frame = this.frames[this.frameIndex];
    }

    /**
     * Past 8 ticks the sprite snaps to homeX and homeY and updateIdle may chain another step;
     * while still in state 2 it passes the walk phase to setPhase and cycles poses 1..3.
     */
    private void updateWalk(boolean active) {
        this.stateTimer++;
        if (this.stateTimer > 8) {
            this.x = this.homeX;
            this.y = this.homeY;
            this.updateIdle(active);
        }

        switch (this.state) {
            case 2:
                setPhase(this.stateTimer, 8);
                if (kind == 0) {
                    world.placePlayer(this.x, this.y, this.flipped);
                }
                this.cycleFrame(1, 3);
        }
    }

    /**
     * Returns false for a removed sprite. Otherwise it returns true when something changed this
     * tick and the sprite is active either before or after it.
     */
    boolean update() {
        if (this.frame == null) {
            return false;
        }
        boolean active = this.isActive();
        boolean repaint = false;

        // A positive actionDelay uses up the whole tick, so timers, shots and the state machine
        // all pause during it.
        if (this.actionDelay > 0) {
            this.actionDelay--;
        } else {
            if (this.deathTimer > 0) {
                this.deathTimer--;
                repaint = true;
            }
            boolean shooting = false;
            if (this.effectTimer > 0) {
                this.effectTimer--;
                shooting = true;
            }
            if (this.shotTimer > 0) {
                // moveShot packs its result: 0 means nothing was hit, otherwise the high 16 bits
                // pick the impact frame past 21 and the low 16 bits replace effectOffset. For
                // example 0x00020030 gives effectFrame 23 and effectOffset 48. Until a hit the
                // shot moves 12 px a tick for at most shotTimer ticks, so 8 ticks reach 96 px.
                int hit = world.moveShot(this.effectX + this.effectOffset, this.effectY, this.flipped ? -12 : 12, this.kind == 0);
                if (hit != 0) {
                    this.effectFrame = 21 + (hit >> 16);
                    this.effectOffset = hit & 0xFFFF;
                    this.effectTimer = 2;
                    this.shotTimer = 0;
                } else {
                    this.shotTimer--;
                    this.effectOffset += this.flipped ? -12 : 12;
                }
                shooting = true;
            }
            if (this.muzzleTimer > 0) {
                this.muzzleTimer--;
                if (this.muzzleTimer == 0) {
                    if (this.state == 0 && this.kind < 3) {
                        this.frame = this.frames[0];
                    }
                }
                shooting = true;
            }
            // While any shot timer runs the state machine is skipped, so a sprite neither moves
            // nor acts while firing.
            if (shooting) {
                repaint = true;
            } else {
                switch (this.state) {
                    case 0:
                    case 5:
                        repaint |= this.updateIdle(active);
                        break;

                    case 2:
                        this.updateWalk(active);
                        repaint = true;
                        break;

                    case 3:
                        this.updateFalling();
                        repaint = true;
                        break;

                    case 4:
                        this.updateStepUp(active);
                        repaint = true;
                        break;

                    case 6:
                        this.updateLadder(active);
                        repaint = true;
                        break;

                    case 7:
                        this.setState(0);
                        repaint = true;
                        break;

                    // Once deathTimer reaches zero, kinds other than 0 are removed and kinds 1 and
                    // 2 add to world.kills. Kind 0 uses a continue to respawn at world.spawnX and
                    // spawnY with respawnTimer 20, or shows messages when none are left.
                    case 8:
                        if (deathTimer <= 0) {
                            world.updateStatus(true, true);
                            if (this.kind != 0) {
                                this.remove();
                                switch (this.kind) {
                                    case 1:
                                    case 2:
                                        world.kills++;
                                        break;
                                }
                            } else {
                                if (world.continues > 0) {
                                    world.continues--;
                                    world.updateStatus(false, true);
                                    setup(0, world.spawnX, world.spawnY);
                                    world.respawnTimer = 20;
                                } else {
                                    for (int i = 0; i < messages.length; i++) {
                                        world.showMessage(messages[i], true);
                                    }
                                }
                            }
                        }
                        repaint = true;
                        break;
                }
            }
        }
        // A pending action is dropped here, so a request marked by markPending lasts through only
        // one more update.
        if (pending) {
            this.pending = false;
            this.action = -1;
        }
        active |= this.isActive();
        return repaint && active;
    }

    /**
     * Replaces any queued action and cancels a pending drop of it.
     */
    void setAction(int action) {
        this.action = action;
        this.pending = false;
    }

    /**
     * Marks only an existing action; with no action queued this does nothing.
     */
    void markPending() {
        if (this.action >= 0) {
            this.pending = true;
        }
    }

    void draw(Graphics g, int offsetX, int offsetY) {
        int left;
        int top;
        if (this.frame == null) {
            return;
        }
        // For kinds below 3 the death sprite 8 is drawn at the figure's top; as deathTimer counts
        // down it is drawn one px higher per tick, reaching 8 px above the top at zero.
        if (this.state == 8 && this.kind < 3) {//death
            left = this.x + offsetX;
            top = this.y + offsetY;
            top -= this.frame.length <= 4 ? this.frame[3] : this.frame[5];
            GameCanvas.drawSprite(g, left, top + (this.deathTimer - 8), -1, -1, 8, false);
        }
        boolean saved = this.flipped;
        // On a ladder, kind 0 is drawn mirrored only for pose 9; its real facing is restored after
        // drawing.
        if (this.kind == 0 && this.state == 6) {
            this.flipped = this.frameIndex == 9;
        }
        super.draw(g, offsetX, offsetY);
        this.flipped = saved;
        left = this.effectX + offsetX;
        top = this.effectY + offsetY;
        if (this.effectTimer > 0) {
            // After a hit effectOffset holds the value returned by moveShot and is used as the x
            // itself. While the shot is in flight it is an offset from effectX instead (see the
            // shot branch below).
            GameCanvas.drawSprite(g, this.effectOffset + offsetX, this.effectY + offsetY, -1, -1, this.effectFrame, this.flipped);
        }
        // The muzzle frame is drawn at the shot origin for the two ticks after startShot.
        if (this.muzzleTimer > 0) {
            GameCanvas.drawSpriteFrame(this.image, g, left, top, -1, -1, frameTable[3][0], this.flipped);
        }
        // The shot is drawn only after it has moved, since startShot zeroes effectOffset. Kinds
        // above 2 share kind 2's shot sprite.
        if (this.shotTimer > 0 && this.effectOffset != 0) {
            GameCanvas.drawSprite(g, left + this.effectOffset, top, -1, -1, 19 + (this.kind < 3 ? this.kind : 2), false);
        }
    }
}
