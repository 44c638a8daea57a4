/*
 * Plays stages through the canvas and the Phone helper, checking key bindings, menus, pausing, the
 * status bar, stage clear, game over and the saved unlock count. Several tests pause with F1,
 * change the world or kill sprites directly, then resume with F2 and wait on the world's own
 * fields.
 */
package JalroRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageMenuTest {
    private static int stage(StageMenu world) throws Exception {
        return (Integer) Phone.read(world, "stage");
    }

    /**
     * Kills the sprite with a shot of the other side, through the world's own rule.
     */
    static void shoot(StageMenu world, Sprite sprite) {
        // The test requires the upper 16 bits of moveShot's result to be 2. The shot is aimed at
        // the sprite's centre, and the fourth argument is true exactly when the sprite's kind is
        // non-zero.
        assertEquals(2, world.moveShot(sprite.getCenterX(), sprite.getCenterY(), 1, sprite.kind != 0) >> 16);
    }

    @Test
    public void newGameStartsTheFirstStageAndTheKeysReachThePlayer() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        StageMenu.unlockedStages = 1;
        final StageMenu world = Phone.play(canvas, 1);
        assertEquals(0, stage(world));
        assertEquals("初试身手", StageMenu.stageNames[0][0]);
        // Each pair is a key code and the action number it must set on the player. Releasing after
        // each check keeps only one key held at a time.
        int[][] bindings = {{Phone.LEFT, 0}, {Phone.RIGHT, 1}, {Phone.UP, 2}, {Phone.DOWN, 3}, {Phone.FIRE, 4}, {Phone.GRENADE, 5}};
        for (int[] binding : bindings) {
            canvas.keyPressed(binding[0]);
            assertEquals(binding[1], Phone.read(world.sprites[0], "action"));
            canvas.keyReleased(binding[0]);
        }
        world.sprites[0].flipped = false;
        canvas.keyPressed(Phone.RIGHT);
        // Facing right while holding RIGHT must scroll the view, which shows as viewX rising above
        // 0.
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return world.viewX > 0;
            }
        });
        canvas.keyReleased(Phone.RIGHT);
    }

    @Test
    public void theStatusBarShowsTheFourCounts() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        StageMenu world = Phone.stage("P.......", "########");
        world.ammo = 30;
        world.continues = 2;
        world.sprites[0].hitPoints = 5;
        world.kills = 12;
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        world.drawGame(screen.getGraphics(), canvas);
        int[] pixel = new int[1];
        // Only 30 and 12 have two digits, so a second digit is expected in the first and last
        // slots and in neither middle slot.
        boolean[] twoDigits = {true, false, false, true};
        for (int slot = 0; slot < 4; slot++) {
            // the middle of the second digit's cell
            screen.getRGB(pixel, 0, 1, 14 + slot * 37 + 18 + 3 + 6 + 3, 8 * 24 + 14, 1, 1);
            assertEquals("slot " + slot, twoDigits[slot], (pixel[0] & 0xFFFFFF) == 0xFFD800);
        }
    }

    @Test
    public void aBunkerFacingLeftIsDrawn() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        StageMenu world = Phone.stage("P..3....", "########");
        EnemySprite bunker = world.sprites[1];
        assertEquals(3, bunker.kind);
        // Flipping the bunker takes the left-facing drawing path. The pixel at its centre must
        // then come from the sheet.
        bunker.flipped = true;
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        world.drawGame(screen.getGraphics(), canvas);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, bunker.getCenterX(), bunker.getCenterY(), 1, 1);
        // the placeholder sheet's one colour
        assertEquals(0xE8C890, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void thePopupMenuHoldsPlay() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        StageMenu.unlockedStages = 1;
        final StageMenu world = Phone.play(canvas, 1);
        world.sprites[0].flipped = false;
        Phone.press(canvas, Phone.GRENADE);
        Phone.press(canvas, Phone.F1);
        // The grenade is thrown and play is paused. An unchanged grenadeX after 400 ms shows the
        // popup stops the world, and after F2 the flight must end.
        assertTrue(world.grenadeFlying);
        int grenadeX = world.grenadeX;
        Thread.sleep(400);
        assertEquals(grenadeX, world.grenadeX);
        Phone.press(canvas, Phone.F2);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !world.grenadeFlying;
            }
        });
    }

    @Test
    public void clearingAStageShowsMissionCompleteAndStartsTheNext() throws Exception {
        final GameCanvas canvas = Phone.mainMenu();
        StageMenu.unlockedStages = 1;
        final StageMenu world = Phone.play(canvas, 1);
        Phone.press(canvas, Phone.F1);
        // Index 0 is the player, so every other sprite is killed while play is paused.
        for (int i = 1; i < world.sprites.length; i++) {
            shoot(world, world.sprites[i]);
        }
        Phone.press(canvas, Phone.F2);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return world.isBusy();
            }
        });
        // Once the world turns busy, the first message must be the clear text and unlockedStages
        // must already be 2.
        assertEquals("任务完成", world.messages.firstElement());
        assertEquals(2, StageMenu.unlockedStages);
        // FIRE dismisses the message, and the world then moves on to stage 1 by itself.
        Phone.press(canvas, Phone.FIRE);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return stage(world) == 1;
            }
        });
        assertEquals("反击", StageMenu.stageNames[1][0]);
    }

    @Test
    public void theStageListAndContinueOfferTheUnlockedStages() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        StageMenu.unlockedStages = 2;
        // Entry 1 opens the stage list and F2 backs out of it. On reopening, DOWN then F1 starts
        // the second stage. A fresh menu's entry 0 must also start stage 1 with two stages
        // unlocked.
        Phone.choose(canvas, 1);
        Phone.waitForScreen(canvas, Phone.STAGE_LIST);
        Phone.press(canvas, Phone.F2);
        Phone.waitForScreen(canvas, Phone.MAIN_MENU);
        Phone.choose(canvas, 1);
        Phone.waitForScreen(canvas, Phone.STAGE_LIST);
        Phone.press(canvas, Phone.DOWN);
        Phone.press(canvas, Phone.F1);
        Phone.waitForScreen(canvas, Phone.PLAY);
        assertEquals(1, stage(Phone.stageMenu(canvas)));
        canvas = Phone.mainMenu();
        assertEquals(1, stage(Phone.play(canvas, 0)));
    }

    @Test
    public void losingTheLastLifeShowsThreeLinesAndReturnsToTheMenu() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        StageMenu.unlockedStages = 1;
        final StageMenu world = Phone.play(canvas, 1);
        Phone.press(canvas, Phone.F1);
        // With no continues and one hit point, this single shot ends the game.
        world.continues = 0;
        world.sprites[0].hitPoints = 1;
        shoot(world, world.sprites[0]);
        Phone.press(canvas, Phone.F2);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return world.messages.size() == 3;
            }
        });
        // Each of the three lines needs its own FIRE while the screen is still PLAY. Only after
        // the third does the main menu return.
        for (int i = 0; i < 3; i++) {
            assertEquals(Phone.PLAY, Phone.screen(canvas));
            Phone.press(canvas, Phone.FIRE);
        }
        Phone.waitForScreen(canvas, Phone.MAIN_MENU);
    }

    @Test
    public void quittingDuringPlayKeepsTheUnlockedStages() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        StageMenu.unlockedStages = 2;
        Phone.play(canvas, 0);
        Phone.press(canvas, Phone.F1);
        Phone.quit(canvas);
        Phone.launch();
        assertEquals(2, StageMenu.unlockedStages);
        // Deleting the ajc2game record store keeps this saved state out of tests that launch
        // later.
        RecordStore.deleteRecordStore("ajc2game");
    }
}
