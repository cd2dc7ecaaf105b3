import static org.junit.Assert.*;

import org.junit.Test;

/** The start: splash, loading, the sound question, the title and the main menu, as a player sees them. */
public class StartTest {
    @Test
    public void reachesTheMainMenu() throws Exception {
        HeadlessGame.start();
        HeadlessGame.waitFor(1, 20000);     // the sound question, after the splash and loading
        Thread.sleep(200);
        HeadlessGame.assertLabelsShown("buttonList", 0, 1, 2);     // the question, yes and no
        HeadlessGame.press(HeadlessGame.FIRE);
        HeadlessGame.waitFor(74, 10000);    // the title waits for its own key
        // The title may need more than one press; 20 presses is the cap.
        for (int i = 0; i < 20 && HeadlessGame.state() == 74; i++) {
            HeadlessGame.press(HeadlessGame.FIRE);
        }
        HeadlessGame.waitFor(37, 10000);    // the main menu
        assertEquals("3D Pool", HeadlessGame.midlet().getAppProperty("MIDlet-Name"));
        Thread.sleep(500);                  // the carousel is laid out over the first frames
        int cursor = ((Integer) HeadlessGame.get("blinkIndex")).intValue();
        String laidOut = rows();
        HeadlessGame.press(HeadlessGame.DOWN);
        // The 11 entries wrap, so DOWN from the last entry goes to entry 0.
        assertEquals("the carousel moves", (cursor + 1) % 11, ((Integer) HeadlessGame.get("blinkIndex")).intValue());
        Thread.sleep(150);
        // Back to the first cursor, so every full turn is compared with the same layout.
        HeadlessGame.press(HeadlessGame.UP);
        // 11 presses make a full turn in each direction and must bring every row back to where it
        // was.
        for (int key : new int[] {HeadlessGame.DOWN, HeadlessGame.UP}) {
            for (int i = 0; i < 11; i++) {
                Thread.sleep(150);
                HeadlessGame.press(key);
            }
            Thread.sleep(300);
            assertEquals("the list stays in place after a full turn", laidOut, rows());
        }
    }

    /** The rows of the main menu's 11 entries. */
    static String rows() throws Exception {
        Object[] entries = (Object[]) HeadlessGame.get("buttonList");
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < 11; i++) {
            rows.append(HeadlessGame.y(entries[i])).append(' ');
        }
        return rows.toString();
    }
}
