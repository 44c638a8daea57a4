/*
 * Drives single sprites through update() on small stages built from text rows. One test checks the
 * walking speed update by update. The other checks that a soldier stays silent until the player's
 * one-tile step makes it active.
 */
package JalroRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SpriteTest {
    @Test
    public void thePlayerWalksOneTileInEightUpdates() throws Exception {
        StageMenu world = Phone.stage("P.......", "########");
        EnemySprite player = world.sprites[0];
        player.flipped = false;
        player.setAction(1);
        int startX = player.x;
        // The first update after setAction leaves x unchanged. After that each update adds 3, so
        // eight updates make 24, which is one tileSize.
        player.update();
        for (int step = 1; step <= 8; step++) {
            player.update();
            assertEquals(startX + 3 * step, player.x);
            assertEquals(168, player.y);
        }
        assertEquals(startX + GameWorld.tileSize, player.x);
    }

    @Test
    public void aSoldierOutsideTheViewHoldsFire() throws Exception {
        // The first row places the player at column 10 and soldier 1 at column 14. The second row
        // is the floor, with gaps at columns 13 and 15.
        final StageMenu world = Phone.stage("..........P...1...............", "#############.#.##############");
        final EnemySprite player = world.sprites[0];
        final EnemySprite soldier = world.sprites[1];
        for (int i = 0; i < 200; i++) {
            assertFalse(soldier.update());
            assertEquals(0, Phone.read(soldier, "shotTimer"));
        }
        player.flipped = false;
        player.setAction(1);
        final int nextX = player.x + GameWorld.tileSize;
        // By the first test, a tile takes nine updates, so 20 leaves room.
        Phone.updateUntil(player, new Callable<Boolean>() {
            public Boolean call() {
                return player.x == nextX;
            }
        }, 20);
        player.setAction(-1);
        assertTrue(soldier.isActive());
        boolean repaint = false;
        // The loop stops as soon as shotTimer leaves 0, so repaint only gathers the results of
        // updates up to the first shot.
        for (int i = 0; i < 300 && (Integer) Phone.read(soldier, "shotTimer") == 0; i++) {
            repaint |= soldier.update();
        }
        assertTrue(repaint);
        assertTrue((Integer) Phone.read(soldier, "shotTimer") > 0);
    }
}
