/*
 * Checks world and sprite rules on small StageMenu worlds built by Phone.stage: movement, shots
 * and ammo, pushed boxes, grenades, supplies, and death with respawn. The helpers set an action
 * and call update directly rather than through the canvas thread, stopping when a condition holds
 * or a step limit runs out.
 */
package JalroRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class GameWorldTest {
    /**
     * Waits until both position and move target equal (x, y), then releases the action and waits
     * for state 0, so the next move starts at rest; updateUntil stops silently at its limit, hence
     * the final asserts.
     */
    private static void moveUntil(final EnemySprite player, int action, final int x, final int y) throws Exception {
        player.setAction(action);
        Phone.updateUntil(player, new Callable<Boolean>() {
            public Boolean call() {
                return player.x == x && player.y == y && player.homeX == x && player.homeY == y;
            }
        }, 60);
        player.setAction(-1);
        Phone.updateUntil(player, new Callable<Boolean>() {
            public Boolean call() {
                return player.state == 0;
            }
        }, 20);
        assertEquals(x, player.x);
        assertEquals(y, player.y);
    }

    private static void shoot(final EnemySprite sprite, int action) throws Exception {
        sprite.setAction(action);
        sprite.update();
        Phone.updateUntil(sprite, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) Phone.read(sprite, "shotTimer") + (Integer) Phone.read(sprite, "muzzleTimer")
                        + (Integer) Phone.read(sprite, "effectTimer") == 0;
            }
        }, 20);
        sprite.setAction(-1);
    }

    private static void throwGrenade(final StageMenu world) throws Exception {
        world.sprites[0].setAction(5);
        Phone.updateUntil(world.sprites[0], new Callable<Boolean>() {
            public Boolean call() {
                return world.grenadeFlying;
            }
        }, 20);
        for (int i = 0; i < 40 && world.grenadeFlying; i++) {
            world.tick();
        }
        assertFalse(world.grenadeFlying);
    }

    /**
     * State 8 is dying; the wait ends when the sprite is removed or, as for the respawning player,
     * leaves that state.
     */
    private static void dieOut(final EnemySprite sprite) throws Exception {
        Phone.updateUntil(sprite, new Callable<Boolean>() {
            public Boolean call() {
                return sprite.isRemoved() || sprite.state != 8;
            }
        }, 40);
    }

    @Test
    public void thePlayerWalksClimbsStepsUpFallsAndJumps() throws Exception {
        // The rows land at map rows 4 to 7, so the player starts in column 0 of row 6 at (12,
        // 168).
        StageMenu world = Phone.stage(
                "..T.............",
                "..H.............",
                "P.H..#..........",
                "################");
        EnemySprite player = world.sprites[0];
        player.flipped = false;
        moveUntil(player, 1, 60, 168);
        // Column 2 is the ladder at x 60; climbing ends at y 96, the top of the 'T' tile in row 4.
        moveUntil(player, 2, 60, 96);
        moveUntil(player, 3, 60, 168);
        // x 132 stands on the wall in column 5 at y 144; column 6 then drops back to 168, and
        // action 2 away from a ladder ends two columns on at x 204.
        moveUntil(player, 1, 132, 144);
        moveUntil(player, 1, 156, 168);
        moveUntil(player, 2, 204, 168);
        for (int[] outside : new int[][] {{-1, 100}, {100, -1}, {16 * 24, 100}, {100, 8 * 24}}) {
            assertEquals(64, world.tileAt(outside[0], outside[1]));
        }
    }

    @Test
    public void shotsCostAmmoKillSoldiersAndStopAtWalls() throws Exception {
        StageMenu world = Phone.stage("P.12#.1...", "##########");
        EnemySprite player = world.sprites[0];
        EnemySprite weak = world.sprites[1];
        EnemySprite strong = world.sprites[2];
        EnemySprite behindWall = world.sprites[3];
        player.flipped = false;
        shoot(player, 4);
        assertEquals(29, world.ammo);
        assertEquals(8, weak.state);
        dieOut(weak);
        assertTrue(weak.isRemoved());
        assertEquals(1, world.kills);
        // The kind 2 soldier loses one point per shot and dies on the fourth.
        for (int hit = 1; hit <= 4; hit++) {
            assertTrue(strong.state != 8);
            shoot(player, 4);
            assertEquals(4 - hit, strong.hitPoints);
        }
        assertEquals(8, strong.state);
        dieOut(strong);
        shoot(player, 4);
        assertEquals(1, behindWall.hitPoints);
        // 4 * 24 is the left edge of the wall in column 4, where the shot's scan first meets a
        // solid tile, and the soldier behind it is untouched.
        assertEquals(22, Phone.read(player, "effectFrame"));
        assertEquals(4 * 24, Phone.read(player, "effectOffset"));
        world.ammo = 0;
        player.setAction(4);
        player.update();
        assertEquals(0, Phone.read(player, "shotTimer"));
        assertEquals(0, world.ammo);
    }

    @Test
    public void aShotBoxMovesOnlyIntoAnOpenTileAndDrops() throws Exception {
        StageMenu world = Phone.stage("P.B.BB..", "###.####");
        EnemySprite player = world.sprites[0];
        player.flipped = false;
        shoot(player, 4);
        // The first shot moves the box from column 2 into column 3 and drops it into the floor gap
        // in row 7; the second stops at the box in column 4, whose next tile holds a box, so
        // nothing moves.
        assertEquals(1, world.tiles[6][2]);
        assertEquals(1, world.tiles[6][3]);
        assertEquals(10, world.tiles[7][3]);
        shoot(player, 4);
        assertEquals(10, world.tiles[6][4]);
        assertEquals(10, world.tiles[6][5]);
        assertEquals(1, world.tiles[6][6]);
    }

    @Test
    public void aSecondGrenadeDestroysABunker() throws Exception {
        StageMenu world = Phone.stage("P..3....", "########");
        EnemySprite player = world.sprites[0];
        EnemySprite bunker = world.sprites[1];
        player.flipped = false;
        throwGrenade(world);
        // One burst of 20 leaves the bunker at 20, a second burst kills it, and the kill count
        // stays 0.
        assertEquals(20, bunker.hitPoints);
        assertTrue(bunker.state != 8);
        assertTrue(world.burstTimer > 0);
        throwGrenade(world);
        assertEquals(8, bunker.state);
        dieOut(bunker);
        assertTrue(bunker.isRemoved());
        assertEquals(0, world.kills);
    }

    @Test
    public void suppliesGiveAmmoAndHealth() throws Exception {
        StageMenu world = Phone.stage("P.a.m...", "########");
        EnemySprite player = world.sprites[0];
        player.flipped = false;
        moveUntil(player, 1, 60, 168);
        // Column 2 holds 'a': 30 + 10 = 40 and the tile turns open; 'm' in column 4 sets hit
        // points to 20 instead of adding to them.
        assertEquals(40, world.ammo);
        assertEquals(1, world.tiles[6][2]);
        player.hitPoints = 5;
        moveUntil(player, 1, 108, 168);
        assertEquals(20, player.hitPoints);
        assertEquals(40, world.ammo);
    }

    @Test
    public void thePlayerDiesAtTheTwentiethHitRespawnsAndEndsThePlay() throws Exception {
        final StageMenu world = Phone.stage("P...1...", "########");
        final EnemySprite player = world.sprites[0];
        EnemySprite soldier = world.sprites[1];
        player.flipped = false;
        moveUntil(player, 1, 36, 168);
        player.setAction(-1);
        // Only the soldier updates, and each of its hits costs one point, so the loop can stop
        // exactly at 1.
        for (int i = 0; i < 3000 && player.hitPoints > 1; i++) {
            soldier.update();
        }
        assertEquals(1, player.hitPoints);
        assertTrue(player.state != 8);
        for (int i = 0; i < 300 && player.hitPoints > 0; i++) {
            soldier.update();
        }
        assertEquals(8, player.state);
        dieOut(player);
        assertEquals(world.spawnX, player.x);
        assertEquals(world.spawnY, player.y);
        assertEquals(20, player.hitPoints);
        assertEquals(1, world.continues);
        assertEquals(20, world.respawnTimer);
        // A dead player with no continues queues three messages ending in 任务失败; update stays false
        // until three key presses empty the queue.
        world.continues = 0;
        player.hitPoints = 0;
        player.state = 8;
        for (int i = 0; i < 40 && world.messages.isEmpty(); i++) {
            assertFalse(world.update());
        }
        assertEquals(3, world.messages.size());
        assertEquals("任务失败", world.messages.lastElement());
        assertFalse(world.update());
        for (int i = 0; i < 3; i++) {
            world.handleKey(-1, Phone.FIRE);
        }
        assertTrue(world.update());
    }
}

