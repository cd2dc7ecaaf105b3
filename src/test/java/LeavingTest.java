import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * Buying the full game and leaving it. The MIDlet opens a link and ends itself; here a stand-in
 * for the device takes the link and the end, and the one MIDlet the tests share is started again.
 */
public class LeavingTest {

    /** The device as MIDletBridge sees it: links are recorded, nothing is destroyed. */
    static class Device implements MicroEmulator {
        /**
         * Taken when toMenu builds the Device, before setMicroEmulator swaps it in; realDevice
         * puts this one back after each test.
         */
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        final Vector links = new Vector();
        MIDletContext ended;

        public RecordStoreManager getRecordStoreManager() { return real.getRecordStoreManager(); }
        public Launcher getLauncher() { return real.getLauncher(); }
        public String getAppProperty(String key) { return real.getAppProperty(key); }
        public InputStream getResourceAsStream(String name) { return real.getResourceAsStream(name); }
        public int checkPermission(String permission) { return real.checkPermission(permission); }
        /**
         * The URL is only recorded and nothing is opened; false tells the MIDlet it need not exit
         * for the request.
         */
        public boolean platformRequest(String url) { links.addElement(url); return false; }
        public void notifyDestroyed(MIDletContext context) {
            // Keeps the last non-null context, which restart and waitForTheEnd register with
            // MIDletBridge again.
            if (context != null) {
                ended = context;
            }
        }
        /**
         * Left empty so the one MIDlet the tests share is never torn down.
         */
        public void destroyMIDletContext(MIDletContext context) {}
    }

    private Device device;

    @Before
    public void toMenu() throws Exception {
        MenuJobsTest.toMainMenu();
        device = new Device();
        MIDletBridge.setMicroEmulator(device);
    }

    @After
    public void realDevice() {
        MIDletBridge.setMicroEmulator(device.real);
    }

    /** MIDletBridge forgot the ended MIDlet: it is known again, and its game loop runs again. */
    private void restart(boolean loopEnded) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Waits, up to five seconds in 20 ms steps, until MIDletBridge has dropped the context
        // after notifyDestroyed; only then is it registered again.
        while (MIDletBridge.getMIDletContext(HeadlessGame.midlet()) != null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        MIDletBridge.registerMIDletContext(device.ended);
        if (loopEnded) {
            Class midlet = HeadlessGame.midlet().getClass();
            // The game loop cleared instance on its way out, which is what waitForTheEnd waits
            // for; it is set back so the MIDlet is found again.
            midlet.getField("instance").set(null, HeadlessGame.midlet());
            Object canvas = javax.microedition.lcdui.Display.getDisplay(HeadlessGame.midlet()).getCurrent();
            canvas.getClass().getField("exitRequested").setBoolean(canvas, true);
            HeadlessGame.set("keysPressed", Integer.valueOf(0));    // the last key went with the loop
            HeadlessGame.call("switchState", 37);
            // A new thread runs the canvas's loop, since the old one ended with state 41.
            new Thread((Runnable) canvas).start();
        }
    }

    /** Waits until the game loop has ended and called destroyApp; the MIDlet stays known meanwhile. */
    private void waitForTheEnd() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (HeadlessGame.midlet().getClass().getField("instance").get(null) != null) {
            assertTrue("the game did not end, state " + HeadlessGame.state(), System.currentTimeMillis() < end);
            // The link's notifyDestroyed can drop the context while the loop is still ending; it
            // is put back at once so the MIDlet stays known until destroyApp.
            if (device.ended != null && MIDletBridge.getMIDletContext(HeadlessGame.midlet()) == null) {
                MIDletBridge.registerMIDletContext(device.ended);       // after the link's notifyDestroyed
            }
            Thread.sleep(20);
        }
        assertEquals("41 ended the state machine", -1, HeadlessGame.state());
    }

    @Test
    public void buyOpensTheFullVersionLink() throws Exception {
        String url = HeadlessGame.midlet().getAppProperty("MIDLET-FULLVERSION-URL");
        MenuJobsTest.choose(0);                                 // buy: the link, then the menu
        long end = System.currentTimeMillis() + 5000;
        while (device.links.isEmpty()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The link comes first and the menu after it, so both are awaited before the checks.
        HeadlessGame.waitFor(37, 5000);
        assertEquals(url, device.links.elementAt(0));
        assertNotNull("notifyDestroyed follows the link", device.ended);
        restart(false);

        MenuJobsTest.choose(10);                                // exit, yes: the demo-over page
        MenuJobsTest.at(28);
        HeadlessGame.press(HeadlessGame.UP);
        HeadlessGame.press(HeadlessGame.FIRE);
        MenuJobsTest.at(77);
        for (int k = 0; k < 20 && HeadlessGame.state() == 77; k++) {
            HeadlessGame.press(HeadlessGame.FIRE);              // buy from it: the link, then 41
            Thread.sleep(200);                                  // (a busy frame can drop a key;
        }                                                       // after 77 the MIDlet is let go)
        waitForTheEnd();
        assertEquals(2, device.links.size());
        assertEquals(url, device.links.elementAt(1));
        restart(true);
    }

    @Test
    public void exitAsksThenQuits() throws Exception {
        MenuJobsTest.choose(10);
        MenuJobsTest.at(28);
        assertEquals(6553633, ((Integer) HeadlessGame.get("promptId")).intValue());
        assertEquals("the prompt opens on no", 1, MenuJobsTest.cursor());
        HeadlessGame.press(HeadlessGame.FIRE);
        MenuJobsTest.at(37);
        Thread.sleep(600);
        MenuJobsTest.choose(10);
        MenuJobsTest.at(28);
        HeadlessGame.press(HeadlessGame.UP);
        HeadlessGame.press(HeadlessGame.FIRE);                  // yes
        MenuJobsTest.at(77);
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);            // back from it quits (41)
        waitForTheEnd();
        assertTrue("no link on the way out", device.links.isEmpty());
        restart(true);
        // Set by the game's own notifyDestroyed, since no link was opened on this path.
        assertNotNull("destroyApp ends the MIDlet", device.ended);
    }
}
