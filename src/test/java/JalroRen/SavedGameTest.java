/*
 * Checks that a game quit during a stage is restored once by main-menu entry 0, and that a
 * relaunch afterwards starts that stage fresh. Play is paused with F1 so sprite 2 can be killed
 * directly. It is resumed with F2 to walk and fire, then paused again to record position, ammo and
 * kills before quitting.
 */
package JalroRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SavedGameTest {
    @Test
    public void aGameQuitDuringPlayIsContinuedOnce() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        // unlockedStages is static, so each test sets it before playing instead of relying on what
        // an earlier test left.
        StageMenu.unlockedStages = 1;
        final StageMenu world = Phone.play(canvas, 1);
        final EnemySprite player = world.sprites[0];
        Phone.press(canvas, Phone.F1);
        StageMenuTest.shoot(world, world.sprites[2]);
        player.flipped = false;
        Phone.press(canvas, Phone.F2);
        canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.x >= world.spawnX + 2 * GameWorld.tileSize && world.kills == 1;
            }
        });
        canvas.keyReleased(Phone.RIGHT);
        Phone.press(canvas, Phone.FIRE);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.state == 0 && player.x == player.homeX;
            }
        });
        Phone.press(canvas, Phone.F1);
        // These are read while paused, so they cannot change before the quit. The later check that
        // ammo is below 30 proves the fire really spent a round, since a fresh stage starts with
        // 30.
        int x = player.x, y = player.y, ammo = world.ammo;
        Phone.quit(canvas);

        StageMenu restored = Phone.play(Phone.mainMenu(), 0);
        assertTrue(restored.sprites[2].isRemoved());
        assertFalse(restored.sprites[1].isRemoved());
        assertEquals(x, restored.sprites[0].x);
        assertEquals(y, restored.sprites[0].y);
        assertEquals(ammo, restored.ammo);
        assertTrue(ammo < 30);
        assertEquals(1, restored.kills);

        Phone.launch();
        StageMenu fresh = Phone.play(Phone.mainMenu(), 0);
        assertFalse(fresh.sprites[2].isRemoved());
        assertEquals(fresh.spawnX, fresh.sprites[0].x);
        assertEquals(30, fresh.ammo);
        assertEquals(0, fresh.kills);
    }
}
