import static org.junit.Assert.*;

import org.junit.Test;

/** The start: splash, loading, the sound question, the title and the main menu, as a player sees them. */
public class StartTest {
    @Test
    public void reachesTheMainMenu() throws Exception {
        HeadlessGame.start();
        HeadlessGame.waitFor(1, 20000);     // the sound question, after the splash and loading
        HeadlessGame.press(HeadlessGame.FIRE);
        HeadlessGame.waitFor(74, 10000);    // the title waits for its own key
        for (int i = 0; i < 20 && HeadlessGame.state() == 74; i++) {
            HeadlessGame.press(HeadlessGame.FIRE);
        }
        HeadlessGame.waitFor(37, 10000);    // the main menu
        assertEquals("3D Pool", HeadlessGame.midlet().getAppProperty("MIDlet-Name"));
        Thread.sleep(500);                  // the carousel is laid out over the first frames
        int cursor = ((Integer) HeadlessGame.get("blinkIndex")).intValue();
        HeadlessGame.press(HeadlessGame.DOWN);
        assertEquals("the carousel moves", (cursor + 1) % 11, ((Integer) HeadlessGame.get("blinkIndex")).intValue());
    }
}
