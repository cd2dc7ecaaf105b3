import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FontTextTest {

    // font record, id 35: glyph 0 'a' 5 wide at x 0, glyph 1 'b' 7 wide at x 5, 10 high
    static final byte[] FONT = {
        35,
        2, 0, 0, 0, 0, 5, 10,   0, 5, 0, 0, 7, 10,
        0,
        0,
    };

    @Before
    public void setUp() throws Exception {
        // What the game's font set-up leaves behind: map, sprite 35, font actor, sheets, metrics.
        byte[] map = new byte[256];
        // -1 means no glyph for that character; the space falls here and gets spaceWidth.
        java.util.Arrays.fill(map, (byte)-1);
        map['a'] = 0;
        map['b'] = 1;
        GameResources.charMap = map;
        SpriteData.sprites[35] = null;
        Actor font = new Actor();
        font.sprite = SpriteData.load(FONT);
        font.spriteId = font.sprite.id;
        Image[] icons = (Image[])TestSupport.getStatic(GameResources.class, "icons");
        for (int i = 0; i < 4; i++)
            icons[i] = new Image();
        font.image = icons[0];
        TestSupport.setStatic(GameResources.class, "font", font);
        TestSupport.setStatic(GameResources.class, "currentFontIndex", new Integer(0));
        // A spacing of -1 makes each glyph advance one pixel less than its width: 'a' advances 4
        // and 'b' 6.
        TestSupport.setStatic(GameResources.class, "charSpacing", new Byte((byte)-1));
        TestSupport.setStatic(GameResources.class, "spaceWidth", new Byte((byte)4));
    }

    @After
    public void tearDown() {
        // Clear slot 35 so this test font does not stay in the shared sprite table for other
        // tests.
        SpriteData.sprites[35] = null;
    }

    @Test
    public void drawTextAdvancesByGlyphWidths() {
        TestSupport.RecordingGraphics g = new TestSupport.RecordingGraphics();
        GameResources.drawText(g, "ab a", 10, 20, 0);
        assertEquals(3, g.calls.size());
        assertArrayEquals(new int[] { 0, 0, 5, 10, 0, 10, 20 }, g.call(0));
        // 10 + 5 - 1
        assertArrayEquals(new int[] { 5, 0, 7, 10, 0, 14, 20 }, g.call(1));
        // 14 + 7 - 1, then the space (no glyph) adds 4
        assertArrayEquals(new int[] { 0, 0, 5, 10, 0, 24, 20 }, g.call(2));
        // 'a' 4 + 'b' 6 + space 4 + 'a' 4 = 18.
        assertEquals(10 + 4 + 4, GameResources.textWidth("ab a"));
    }

    @Test
    public void wrapTextBreaksAtWrapWidth() {
        // "ab" is 10 wide, a space 4: "ab ab" (24) fits in 25, a third word does not
        assertEquals("ab ab\u007fab", GameResources.wrapText("ab ab ab", 25));
        assertEquals("ab ab ab", GameResources.wrapText("ab ab ab", 40));
    }

    @Test
    public void messageNamesReplaceEveryToken() throws Exception {
        // replaceTokens is private, so it is reached by reflection.
        java.lang.reflect.Method replace = GameResources.class.getDeclaredMethod("replaceTokens", String.class, String[].class, String[].class);
        replace.setAccessible(true);
        // as showMessage passes them: %a and %p, the two players' names
        assertEquals("Ann breaks, Bob", replace.invoke(null, "%a breaks, %p", GameResources.placeholders, new String[] {"Ann", "Bob"}));
    }
}
