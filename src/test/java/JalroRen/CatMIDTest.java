/*
 * Launches the MIDlet headless through Phone and checks that the splash stays up with its
 * countdown running. It then checks that one key press reaches the main menu with its popup open.
 */
package JalroRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatMIDTest {
    @Test
    public void aKeyLeavesTheSplashForTheMainMenu() throws Exception {
        GameCanvas canvas = Phone.launch();
        Thread.sleep(300);
        assertEquals(Phone.SPLASH, Phone.screen(canvas));
        assertTrue((Integer) Phone.read(canvas, "splashCountdown") > 40);
        canvas.keyPressed(Phone.FIRE);
        Phone.waitForScreen(canvas, Phone.MAIN_MENU);
        assertTrue((Boolean) Phone.read(canvas, "menuOpen"));
    }
}
