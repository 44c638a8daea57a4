package JalroRen;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM, and drives its canvas.
 */
class Phone {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, GRENADE = 50, F1 = -6, F2 = -7;
    static final int SPLASH = 24, MAIN_MENU = 21, PLAY = 22, STAGE_LIST = 23;

    /**
     * Starts CatMID as the phone does: a fresh canvas on its splash. A later call starts it again
     * in the same phone, with its record stores, after a JVM restart would have reset the statics.
     */
    static GameCanvas launch() throws Exception {
        GameCanvas old = CatMID.canvas;
        if (old == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JalroRen.CatMID"});
        } else {
            old.stopGame();
            StageMenu.unlockedStages = 1;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        for (int i = 0; i < 200 && (CatMID.canvas == old || CatMID.canvas == null); i++) {
            Thread.sleep(20);
        }
        assertTrue("CatMID did not start", CatMID.canvas != old && CatMID.canvas != null);
        return CatMID.canvas;
    }

    /**
     * The running canvas on its main menu, launching the MIDlet when it has not run yet.
     */
    static GameCanvas mainMenu() throws Exception {
        GameCanvas canvas = CatMID.canvas == null || (Byte) read(CatMID.canvas, "gameState") == GameCanvas.MODE_EXIT ? launch() : CatMID.canvas;
        if (screen(canvas) == SPLASH) {
            canvas.keyPressed(FIRE);
        } else if (screen(canvas) == STAGE_LIST) {
            press(canvas, F2);
        } else if (screen(canvas) == PLAY) {
            if ((Boolean) read(canvas, "menuOpen")) {
                press(canvas, F2);
            }
            stageMenu(canvas).messages.removeAllElements();
            stageMenu(canvas).ending = true;
        }
        waitForScreen(canvas, MAIN_MENU);
        return canvas;
    }

    /**
     * Chooses 退出 in the open menu and waits for the MIDlet to end.
     */
    static void quit(final GameCanvas canvas) throws Exception {
        choose(canvas, 3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Byte) read(canvas, "gameState") == GameCanvas.MODE_EXIT;
            }
        });
    }

    static void press(GameCanvas canvas, int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /**
     * Chooses item (0 continue, 1 new game, 2 help, 3 quit) of the open popup menu.
     */
    static void choose(GameCanvas canvas, int item) throws Exception {
        while ((Integer) read(canvas, "selectedIndex") != item) {
            press(canvas, DOWN);
        }
        press(canvas, F1);
    }

    /**
     * Chooses item of the main menu and returns the world once play has begun.
     */
    static StageMenu play(GameCanvas canvas, int item) throws Exception {
        choose(canvas, item);
        waitForScreen(canvas, PLAY);
        return stageMenu(canvas);
    }

    static int screen(GameCanvas canvas) throws Exception {
        return (Integer) read(canvas, "screenState");
    }

    /**
     * Waits for the screen, and on the main menu for its popup menu to open.
     */
    static void waitForScreen(final GameCanvas canvas, final int state) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen(canvas) == state && (state != MAIN_MENU || (Boolean) read(canvas, "menuOpen"));
            }
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue("waited 6 s in vain", condition.call());
    }

    static StageMenu stageMenu(GameCanvas canvas) throws Exception {
        return (StageMenu) read(canvas, "stageMenu");
    }

    static Object read(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * A world built by StageMenu from the given map rows, the lowest ones of eight with open rows
     * above them, and no canvas thread of its own.
     */
    static StageMenu stage(String... rows) throws Exception {
        mainMenu();
        String[][] stages = StageMenu.stageNames;
        String[] stage = new String[9];
        stage[0] = "test";
        for (int row = 1; row < 9 - rows.length; row++) {
            stage[row] = rows[0].replaceAll(".", ".");
        }
        System.arraycopy(rows, 0, stage, 9 - rows.length, rows.length);
        StageMenu.stageNames = new String[][] {stage};
        try {
            StageMenu world = new StageMenu(Font.getDefaultFont(), CatMID.canvas);
            world.startStage(0, false);
            return world;
        } finally {
            StageMenu.stageNames = stages;
        }
    }

    /**
     * Runs the sprite's updates until the condition holds, at most limit of them.
     */
    static int updateUntil(EnemySprite sprite, Callable<Boolean> condition, int limit) throws Exception {
        int count = 0;
        while (!condition.call() && count < limit) {
            sprite.update();
            count++;
        }
        return count;
    }
}
