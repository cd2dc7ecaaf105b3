import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The key queue as keyPressed and keyReleased fill it (setKey) and each frame reads it (updateKeys). */
public class KeysTest {
    @Test
    public void quickTapIsHeldForOneFrameThenReleased() {
        GameResources.currentState = GameResources.initialState;
        GameResources.keysPressed = 0;
        // pressed and released between two frames
        GameResources.setKey(16, 1);
        GameResources.setKey(16, 0);
        GameResources.updateKeys(false);
        assertEquals(16, GameResources.keysPressed);
        GameResources.updateKeys(false);
        assertEquals(0, GameResources.keysPressed);
    }
}
