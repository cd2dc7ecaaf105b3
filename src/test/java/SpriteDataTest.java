/*
 * Loads one hand-built sprite record through SpriteData.load and checks the parsed arrays, the
 * cache kept under the record's id, frame timing through Actor.updateLists, and the regions
 * Actor.draw passes to a recording Graphics. Each test builds a fresh Actor on list 0, and
 * tearDown empties the cache slot and that list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

public class SpriteDataTest {

    // id 200; 2 modules; 3 frames (delays 2, 1, 3); 1 animation 0 -> 1 -> 2
    static final byte[] RECORD = {
        (byte)200,
        2, 0x01, 0x02, 0, 3, 8, 6,   0, 16, 0, 0, 4, 4,
        3, (byte)0x82, 1, -3, 5, 0, 1,
           1, 2, 0, 0, 1, 0,   4, 0, 1, 2,
           3, 0,
        1, 3, 0, 1, 2,
    };

    @After
    public void tearDown() {
        // Clearing slot 200 makes the next load parse the record again instead of returning the
        // cached sprite, and clearing list 0 drops the actor that newActor inserted.
        SpriteData.sprites[200] = null;
        Actor.lists[0] = null;
    }

    private static Actor newActor() {
        Actor actor = new Actor();
        actor.sprite = SpriteData.load(RECORD);
        // spriteId is copied from the loaded sprite, so it is 200, the record's id.
        actor.spriteId = actor.sprite.id;
        actor.image = new Image();
        actor.setOrder(0, 0);
        actor.insertIntoList();
        actor.setAnim(0);
        return actor;
    }

    private static int[] run(Actor actor, int ticks) {
        int[] frames = new int[ticks];
        for (int t = 0; t < ticks; t++) {
            // One call is one tick, and the frame is read after each tick, so the first entry
            // already shows one update.
            Actor.updateLists(null, false);
            frames[t] = actor.frame;
        }
        return frames;
    }

    @Test
    public void loadsAndCachesById() {
        SpriteData s = SpriteData.load(RECORD);
        // Loading the same id again returns the cached object until the slot is cleared.
        assertSame(s, SpriteData.sprites[200]);
        assertEquals(8, s.modules[1]);
        assertEquals(4, s.modules[3 * 1 + 2]);
        assertArrayEquals(new byte[] { (byte)0x82, 1, 1, 2, 3, 0 }, s.frameInfo);
        assertArrayEquals(new byte[] { 0, 0, 1, 0, 4, 0, 1, 2 }, s.frameParts[1]);
        assertArrayEquals(new byte[] { 3, 0, 1, 2 }, s.animations[0]);
        assertSame(s, SpriteData.load(RECORD));
        SpriteData.sprites[200] = null;
        assertNotSame(s, SpriteData.load(RECORD));
    }

    @Test
    public void loopingAnimationFollowsDelays() {
        Actor actor = newActor();
        // After frame 2 holds for three ticks, the animation wraps to frame 0 for two ticks and
        // frame 1 for one, matching delays 2, 1 and 3.
        assertArrayEquals(new int[] { 1, 2, 2, 2, 0, 0, 1, 2 }, run(actor, 8));
    }

    @Test
    public void nonLoopingAnimationStopsOnLastFrame() {
        Actor actor = newActor();
        actor.setLooping(false);
        // Without looping, frame 2 is kept once reached and isLastFrame turns true.
        assertArrayEquals(new int[] { 1, 2, 2, 2, 2, 2, 2, 2 }, run(actor, 8));
        assertTrue(actor.isLastFrame());
    }

    @Test
    public void framePartsDrawModulesWithMirroring() {
        Actor actor = newActor();
        actor.setPosition(100, 50);
        TestSupport.RecordingGraphics g = new TestSupport.RecordingGraphics();
        actor.draw(0, g);
        // Setting flags from 0 to 1 drops the mirror transform and moves the drawn x from 97 to 95
        // around position x 100. Entry 3 is the second region drawn for frame 1, since each
        // frame-0 draw recorded one region.
        assertArrayEquals(new int[] { 0x102, 3, 8, 6, Sprite.TRANS_MIRROR, 97, 55 }, g.call(0));
        actor.flags = 1;
        actor.draw(0, g);
        assertArrayEquals(new int[] { 0x102, 3, 8, 6, Sprite.TRANS_NONE, 95, 55 }, g.call(1));
        actor.flags = 0;
        actor.draw(1, g);
        assertArrayEquals(new int[] { 16, 0, 4, 4, Sprite.TRANS_MIRROR_ROT180, 104, 50 }, g.call(3));
    }
}
