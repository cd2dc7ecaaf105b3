import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

/**
 * The packs /0 ... /20 (made by tools/gendata.py) load through the game's own loader with every
 * record of the kind its readers take. The game opens packs with Object's getResourceAsStream,
 * which finds them only in classes MicroEmulator's MIDlet class loader has rewritten, so this
 * loads a private copy of the game's classes through such a loader, next to the running host.
 */
public class ResourcePacksTest {
    // Image ids read literally by the code; the type table (18) names the others.
    static final int[] IMAGES = {19, 20, 21, 22, 27, 28, 34, 35, 38, 52, 77, 81, 82, 83, 114, 115, 116, 120, 185, 186};
    /**
     * Sprite records, each parsed below by SpriteData.load.
     */
    static final int[] SPRITES = {14, 104, 105, 106, 110, 184, 187};
    /**
     * Byte tables, checked only for their kind.
     */
    static final int[] TABLES = {18, 122, 123, 124, 125, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136,
        138, 139, 140, 141, 142, 143, 144, 145};

    /**
     * The class loaded through the MIDlet class loader, which is not the GameResources the other
     * tests use.
     */
    static Class game;
    static Object[] resources;

    @BeforeClass
    public static void load() throws Throwable {
        HeadlessGame.start(); // the device the images need, and the resource loader's class loader
        // Set up as MicroEmulator's own host sets up its MIDlet class loader.
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.addAppClassPath("target/classes");
        config.setDelegationType("delegating"); // what it cannot find, the parent loads
        MIDletClassLoader loader = new MIDletClassLoader(ResourcePacksTest.class.getClassLoader());
        loader.configure(config, true);
        loader.disableClassPreporcessing(org.microemu.Injected.class);
        loader.disableClassPreporcessing(org.microemu.app.util.MIDletThread.class);
        loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimer.class);
        loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimerTask.class);
        game = loader.loadClass("GameResources");
        // If the parent had loaded the class, it would not be rewritten and the packs would not be
        // found.
        assertNotSame("a private copy of the game's class", GameResources.class, game);
        fn(game, "initTables", void.class).invoke();
        MethodHandle markUsed = fn(game, "markUsed", void.class, int.class);
        // Every id from 0 to 187 is marked, so the load below fills each slot the tests read.
        for (int id = 0; id < 188; id++) {
            markUsed.invoke(id);
        }
        fn(game, "loadResources", int.class, int.class).invoke(-1);
        java.lang.reflect.Field f = game.getDeclaredField("resources");
        f.setAccessible(true);
        resources = (Object[]) f.get(null);
    }

    // Method handles, not reflection: reflection's generated accessors would be loaded through
    // the MIDlet class loader, which cannot define them.
    static MethodHandle fn(Class c, String name, Class ret, Class... args) throws Exception {
        return MethodHandles.publicLookup().findStatic(c, name, MethodType.methodType(ret, args));
    }

    /**
     * Big-endian; the first byte is not masked, so its sign carries. For example, FF FF FF FF
     * reads as -1.
     */
    static int readInt(byte[] b, int at) {
        return (b[at] << 24) | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }

    @Test
    public void everyRecordHasItsKind() throws Throwable {
        for (int id = 0; id < 188; id++) {
            assertNotNull("resource " + id, resources[id]);
        }
        for (int id = 86; id <= 102; id++) {
            // Each string record holds at least 256 entries, so any low byte of a string id has an
            // entry.
            assertTrue("strings " + id, ((String[]) resources[id]).length >= 256);
        }
        for (int i = 0; i < IMAGES.length; i++) {
            assertTrue("image " + IMAGES[i], resources[IMAGES[i]] instanceof Image);
        }
        for (int id = 0; id < 10; id++) {
            assertTrue("cue style picture " + id, resources[id] instanceof Image);
        }
        Class spriteData = game.getClassLoader().loadClass("SpriteData");
        MethodHandle load = fn(spriteData, "load", spriteData, byte[].class);
        for (int i = 0; i < SPRITES.length; i++) {
            assertTrue("sprite " + SPRITES[i], resources[SPRITES[i]] instanceof byte[]);
            // A malformed record throws here and fails the test.
            load.invoke((byte[]) resources[SPRITES[i]]);
        }
        for (int i = 0; i < TABLES.length; i++) {
            assertTrue("table " + TABLES[i], resources[TABLES[i]] instanceof byte[]);
        }
        for (int id = 169; id <= 183; id++) {
            byte[] sound = (byte[]) resources[id];
            // Ids 169 to 181 must start with a MIDI "MThd" header, and 182 and 183 with a "RIFF"
            // header.
            assertEquals("sound " + id, id < 182 ? "MThd" : "RIFF", new String(sound, 0, 4));
        }
        // Type records: int sprite, int image, u8 option; each named id holds its kind.
        byte[] types = (byte[]) resources[18];
        // 100 type records of 9 bytes each: 100 × 9 = 900.
        assertEquals(900, types.length);
        for (int t = 0; t < 100; t++) {
            int sprite = readInt(types, 9 * t);
            int image = readInt(types, 9 * t + 4);
            if (sprite != -1) {
                assertTrue("sprite of type " + t, resources[sprite] instanceof byte[]);
                load.invoke((byte[]) resources[sprite]);
            }
            // -1 means the type has no image. The same holds for a sprite above.
            assertTrue("image of type " + t, image == -1 || resources[image] instanceof Image);
        }
    }

    @Test
    public void stringIdsResolve() throws Throwable {
        MethodHandle getString = fn(game, "getString", String.class, int.class);
        // A string id is the record in the high 16 bits and the entry in the low 16 bits: 99 << 16
        // = 6488064 is entry 0 of record 99.
        assertEquals("Loading", (String) getString.invoke(6488064));     // 99/0, the loading screen
        assertEquals("Back", (String) getString.invoke(102 << 16 | 16)); // a soft key
        // A limit of -1 keeps trailing empty parts, so the number of "%s" equals the number of
        // parts minus one.
        assertEquals(2, ((String) getString.invoke(86 << 16)).split("%s", -1).length - 1);
    }
}
