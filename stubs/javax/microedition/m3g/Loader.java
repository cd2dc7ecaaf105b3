// Part of the stand-in for the JSR-184 M3G API (no served package exists).
// Reads JSR-184 files: the identifier, then sections (plain or zlib, each ending in an Adler-32)
// of objects that refer to earlier ones by index (0 null, 1 the header, 2 the first object).
// Types the game's files do not need (Fog, Light, Material, MorphingMesh, Sprite3D) load as null.
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.Adler32;
import java.util.zip.InflaterInputStream;

/**
 * Parses an M3G resource into the stub scene classes, reading each object's base-class data in
 * readBase and its own data in make, and returns the objects no other object referenced. It keeps
 * less than the M3G Loader: it takes only M3G data, not the PNG images that Loader also loads, and
 * any type above 22, including external references (type 255), throws IOException. Much of each
 * object's data is read past and dropped, as noted below.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 13, 10, 26, 10};

    private final ArrayList<Object3D> objects = new ArrayList<Object3D>(); // file index i + 2
    private final HashSet<Object3D> referenced = new HashSet<Object3D>();
    private ByteBuffer b; // the object being read

    private Loader() {
    }

    // Returns the loaded objects that no other loaded object refers to, in file order.
    // Any error (running out of data is a BufferUnderflowException) becomes an IOException.
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            return new Loader().read(bytes.toByteArray());
        } catch (Exception e) {
            throw new IOException("bad M3G file " + name + ": " + e, e);
        }
    }

    private Object3D[] read(byte[] file) throws Exception {
        if (!Arrays.equals(IDENTIFIER, Arrays.copyOf(file, IDENTIFIER.length))) {
            throw new IOException("not an M3G file");
        }
        ByteBuffer f = le(ByteBuffer.wrap(file, IDENTIFIER.length, file.length - IDENTIFIER.length));
        while (f.hasRemaining()) {
            // compression scheme, total section length, uncompressed length, data, checksum
            int start = f.position();
            boolean compressed = f.get() != 0;
            int total = f.getInt();
            int size = f.getInt();
            if (total < 13 || total > file.length - start || size < 0) {
                throw new IOException("bad section length");
            }
            Adler32 sum = new Adler32();
            sum.update(file, start, total - 4);
            f.position(start + total - 4);
            if (f.getInt() != (int) sum.getValue()) {
                throw new IOException("section checksum mismatch");
            }
            byte[] data = Arrays.copyOfRange(file, start + 9, start + total - 4);
            if (compressed) {
                InputStream zlib = new InflaterInputStream(new ByteArrayInputStream(data));
                data = new byte[size];
                new DataInputStream(zlib).readFully(data);
            }
            // objects: type, length, data
            ByteBuffer s = le(ByteBuffer.wrap(data));
            while (s.hasRemaining()) {
                int type = s.get() & 0xFF;
                int length = s.getInt();
                b = le(s.slice());
                b.limit(length);
                s.position(s.position() + length);
                if (type != 0) { // 0 is the header object, not kept
                    objects.add(readObject(type));
                    if (b.hasRemaining()) {
                        throw new IOException("object of type " + type + " has data left over");
                    }
                }
            }
        }
        ArrayList<Object3D> roots = new ArrayList<Object3D>();
        for (Object3D o : objects) {
            if (o != null && !referenced.contains(o)) {
                roots.add(o);
            }
        }
        return roots.toArray(new Object3D[roots.size()]);
    }

    private static ByteBuffer le(ByteBuffer buffer) {
        return buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    private Object3D readObject(int type) throws IOException {
        // The data of the base classes comes first: it is skipped, then read into the object once made.
        int level = type == 17 ? 1 : type == 5 || type == 9 || type == 14 || type == 16 || type == 22 ? 2 : 0;
        readBase(new Group(), level);
        Object3D o = make(type);
        if (o == null) {
            b.position(b.limit());
        } else {
            int end = b.position();
            b.position(0);
            readBase(o, level);
            b.position(end);
        }
        return o;
    }

    // Reads the data of the object's own class.
    private Object3D make(int type) throws IOException {
        switch (type) {
            case 1: {
                AnimationController c = new AnimationController();
                c.speed = b.getFloat();
                c.weight = b.getFloat();
                c.activeStart = b.getInt();
                c.activeEnd = b.getInt();
                c.referenceSequenceTime = b.getFloat();
                c.referenceWorldTime = b.getInt();
                return c;
            }
            case 2: {
                AnimationTrack t = new AnimationTrack();
                t.sequence = (KeyframeSequence) ref();
                t.controller = (AnimationController) ref();
                t.property = b.getInt();
                return t;
            }
            case 3: {
                Appearance a = new Appearance();
                a.layer = b.get();
                a.compositingMode = (CompositingMode) ref();
                // The fog and material references are dropped, so the Appearance keeps null where
                // the M3G Loader would set them.
                ref(); // fog
                a.polygonMode = (PolygonMode) ref();
                ref(); // material
                for (int i = 0, n = count(); i < n; i++) {
                    a.textures[i] = (Texture2D) ref();
                }
                return a;
            }
            case 4: {
                Background g = new Background();
                // Background color and image are not kept; only color clearing is.
                skip(4); // color
                ref(); // image
                skip(19); // image modes, crop rectangle, depth clear
                g.colorClearEnable = bool();
                return g;
            }
            case 5: {
                Camera c = new Camera();
                int projection = u8();
                if (projection == Camera.GENERIC) {
                    c.matrix.m = floats(16);
                } else {
                    c.set(projection, b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat());
                }
                return c;
            }
            case 6: {
                CompositingMode c = new CompositingMode();
                c.depthTestEnable = bool();
                c.depthWriteEnable = bool();
                c.colorWriteEnable = bool();
                c.alphaWriteEnable = bool();
                c.blending = u8();
                c.alphaThreshold = u8() / 255f;
                // Depth offset is not kept, unlike M3G, which stores it in the CompositingMode.
                skip(8); // depth offset
                return c;
            }
            case 8: {
                PolygonMode m = new PolygonMode();
                m.culling = u8();
                m.shading = u8();
                skip(1); // winding
                m.twoSidedLighting = bool();
                m.localCameraLighting = bool();
                skip(1); // perspective correction
                return m;
            }
            case 9:
            case 22: {
                Group g = type == 9 ? new Group() : new World();
                for (int i = 0, n = count(); i < n; i++) {
                    Node child = (Node) ref();
                    if (child != null) {
                        g.addChild(child);
                    }
                }
                if (type == 22) {
                    ref(); // active camera
                    ref(); // background
                }
                return g;
            }
            case 10: {
                int format = u8();
                boolean mutable = bool();
                Image2D image = new Image2D(format, b.getInt(), b.getInt());
                if (!mutable) {
                    // Palette and pixels are skipped, so the Image2D carries only format and size.
                    skip(count()); // palette
                    skip(count()); // pixels
                }
                return image;
            }
            case 11: {
                // indices of 4, 1 or 2 bytes: from 128 up a list, below that a first index counting up
                int encoding = u8();
                int[] list = new int[encoding < 128 ? 1 : count()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = (encoding & 3) == 1 ? u8() : (encoding & 3) == 2 ? b.getShort() & 0xFFFF : b.getInt();
                }
                int[] lengths = new int[count()];
                int total = 0;
                for (int i = 0; i < lengths.length; i++) {
                    lengths[i] = b.getInt();
                    total += lengths[i];
                }
                int[] indices = encoding < 128 ? new int[total] : list;
                for (int i = 0; encoding < 128 && i < total; i++) {
                    indices[i] = list[0] + i;
                }
                return new TriangleStripArray(indices, lengths);
            }
            case 14:
            case 16: {
                Mesh m = type == 14 ? new Mesh() : new SkinnedMesh();
                m.vertices = (VertexBuffer) ref();
                int n = count();
                m.submeshes = new IndexBuffer[n];
                m.appearances = new Appearance[n];
                for (int i = 0; i < n; i++) {
                    m.submeshes[i] = (IndexBuffer) ref();
                    m.appearances[i] = (Appearance) ref();
                }
                if (type == 16) {
                    SkinnedMesh s = (SkinnedMesh) m;
                    s.skeleton = (Group) ref();
                    // The skeleton's parent is set directly rather than through addChild, and the
                    // bone bindings below are read and dropped, so no vertex follows a bone.
                    s.skeleton.parent = s;
                    for (int i = 0, bones = count(); i < bones; i++) {
                        ref(); // bone node
                        skip(12); // first vertex, vertex count, weight
                    }
                }
                return m;
            }
            case 17: {
                Texture2D t = new Texture2D((Image2D) ref());
                // Blend color, wrapping and filter modes are dropped; only the texture blending
                // mode is kept.
                skip(3); // blend color
                t.blending = u8();
                skip(4); // wrapping, filters
                return t;
            }
            case 19:
                return readKeyframes();
            case 20: {
                int componentSize = u8();
                int components = u8();
                boolean delta = u8() == 1; // each value is a difference from the previous vertex's
                VertexArray a = new VertexArray(b.getShort() & 0xFFFF, components, componentSize);
                short[] v = a.values;
                for (int i = 0; i < v.length; i++) {
                    int x = (componentSize == 1 ? b.get() : b.getShort()) + (delta && i >= components ? v[i - components] : 0);
                    v[i] = componentSize == 1 ? (byte) x : (short) x;
                }
                return a;
            }
            case 21: {
                VertexBuffer g = new VertexBuffer();
                int rgb = u8() << 16 | u8() << 8 | u8();
                g.defaultColor = u8() << 24 | rgb;
                g.positions = (VertexArray) ref();
                // Position bias and scale are dropped, so positions stay in raw array units, where
                // M3G would scale and offset them.
                skip(16); // bias, scale
                g.normals = (VertexArray) ref();
                // Vertex colors are dropped; only the default color is kept.
                ref(); // colors
                for (int i = 0, n = count(); i < n; i++) {
                    g.texCoords[i] = (VertexArray) ref();
                    skip(16); // bias, scale
                }
                return g;
            }
            default:
                if (type > 22) {
                    throw new IOException("unknown object type " + type);
                }
                return null;
        }
    }

    private KeyframeSequence readKeyframes() throws IOException {
        KeyframeSequence s = new KeyframeSequence();
        s.interpolation = u8();
        s.loop = u8() == KeyframeSequence.LOOP;
        int encoding = u8(); // 0 floats, 1 bytes, 2 shorts scaled into a range
        s.duration = b.getInt();
        int first = b.getInt();
        int last = b.getInt();
        int components = b.getInt();
        int n = count();
        float[] bias = encoding == 0 ? null : floats(components);
        float[] scale = encoding == 0 ? null : floats(components);
        int[] times = new int[n];
        float[][] values = new float[n][components];
        for (int k = 0; k < n; k++) {
            times[k] = b.getInt();
            for (int i = 0; i < components; i++) {
                values[k][i] = encoding == 0 ? b.getFloat()
                    : bias[i] + scale[i] * (encoding == 1 ? u8() / 255f : (b.getShort() & 0xFFFF) / 65535f);
            }
        }
        // Only the keyframes first..last (wrapping past the end) are used.
        int used = last >= first ? last - first + 1 : n - first + last + 1;
        s.times = new int[used];
        s.values = new float[used][];
        for (int i = 0; i < used; i++) {
            s.times[i] = times[(first + i) % n];
            s.values[i] = values[(first + i) % n];
        }
        return s;
    }

    // Object3D, then Transformable (level 1), then Node (level 2) data.
    private void readBase(Object3D o, int level) throws IOException {
        o.userID = b.getInt();
        for (int i = 0, n = count(); i < n; i++) {
            o.tracks.add((AnimationTrack) ref());
        }
        for (int i = 0, n = count(); i < n; i++) {
            // User parameters are read past; the M3G Loader puts them in a Hashtable as the
            // object's user object.
            b.getInt(); // user parameter id
            skip(count());
        }
        if (level >= 1) {
            Transformable t = (Transformable) o;
            if (bool()) {
                t.setTranslation(b.getFloat(), b.getFloat(), b.getFloat());
                t.setScale(b.getFloat(), b.getFloat(), b.getFloat());
                t.setOrientation(b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat());
            }
            if (bool()) {
                t.transform.m = floats(16);
            }
        }
        if (level >= 2) {
            Node node = (Node) o;
            // Rendering enable, scope and alignment are read past; only picking and alpha factor
            // are kept.
            skip(1); // rendering enable
            node.pickingEnable = bool();
            node.alphaFactor = u8() / 255f;
            skip(4); // scope
            if (bool()) {
                skip(2); // alignment targets
                ref();
                ref();
            }
        }
    }

    private Object3D ref() throws IOException {
        int index = b.getInt();
        if (index == 0) {
            return null;
        }
        if (index < 2 || index - 2 >= objects.size()) {
            throw new IOException("bad object index " + index);
        }
        Object3D o = objects.get(index - 2);
        if (o != null) {
            referenced.add(o);
        }
        return o;
    }

    // An element count; every element takes at least one byte.
    private int count() throws IOException {
        int n = b.getInt();
        if (n < 0 || n > b.remaining()) {
            throw new IOException("bad count " + n);
        }
        return n;
    }

    private void skip(int n) {
        b.position(b.position() + n);
    }

    private int u8() {
        return b.get() & 0xFF;
    }

    private boolean bool() {
        return b.get() != 0;
    }

    private float[] floats(int n) {
        float[] f = new float[n];
        b.asFloatBuffer().get(f);
        skip(4 * n);
        return f;
    }
}
