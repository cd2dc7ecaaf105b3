// Part of the stand-in for the JSR-184 M3G API (no served package exists); Graphics3D draws nothing.
// Reads the JSR-184 file format: little-endian sections (zlib or plain, Adler-32 checked) of
// objects that refer to earlier objects by index (0 null, 1 the header, 2 the first object).
// Light and Sprite3D are skipped (references to them read as null), MorphingMesh loads as a
// plain Mesh, and Fog and Material load bare; external references are refused.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 13, 10, 26, 10};

    private final ArrayList<Object3D> objects = new ArrayList<Object3D>(); // file index 2 is element 0
    private final ArrayList<Boolean> referenced = new ArrayList<Boolean>();
    private byte[] d;
    private int pos;
    private int end;
    private int fileSize = -1;

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            return new Loader().parse(bytes.toByteArray());
        } catch (RuntimeException e) {
            throw (IOException) new IOException("bad M3G data in " + name + ": " + e).initCause(e);
        }
    }

    private Object3D[] parse(byte[] file) throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (i >= file.length || file[i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        int p = IDENTIFIER.length;
        int limit = file.length;
        for (int section = 0; p < limit; section++) {
            d = file;
            pos = p;
            end = limit;
            int scheme = u8();
            int total = i32();
            int inflated = i32();
            if (scheme > 1 || total < 13 || total > limit - p || inflated < 0) {
                throw new IOException("bad section header");
            }
            Adler32 adler = new Adler32();
            adler.update(file, p, total - 4);
            pos = p + total - 4;
            if (i32() != (int) adler.getValue()) {
                throw new IOException("section checksum mismatch");
            }
            byte[] data = new byte[inflated];
            if (scheme == 0) {
                if (inflated != total - 13) {
                    throw new IOException("bad uncompressed length");
                }
                System.arraycopy(file, p + 9, data, 0, inflated);
            } else {
                Inflater inflater = new Inflater();
                inflater.setInput(file, p + 9, total - 13);
                try {
                    if (inflater.inflate(data) != inflated || (inflated > 0 && !inflater.finished())) {
                        throw new IOException("bad compressed length");
                    }
                } catch (DataFormatException e) {
                    throw new IOException("bad zlib data: " + e.getMessage());
                } finally {
                    inflater.end();
                }
            }
            p += total;
            readObjects(data, section);
            if (section == 0) {
                if (fileSize < p || fileSize > file.length) {
                    throw new IOException("bad total file size");
                }
                limit = fileSize;
            }
        }
        if (fileSize < 0) {
            throw new IOException("no header object");
        }
        ArrayList<Object3D> roots = new ArrayList<Object3D>();
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) != null && !referenced.get(i)) {
                roots.add(objects.get(i));
            }
        }
        return roots.toArray(new Object3D[roots.size()]);
    }

    private void readObjects(byte[] data, int section) throws IOException {
        int p = 0;
        while (p < data.length) {
            d = data;
            pos = p;
            end = data.length;
            int type = u8();
            int length = i32();
            if (length < 0 || length > end - pos) {
                throw new IOException("bad object length");
            }
            end = pos + length;
            if ((section == 0) != (type == 0) || (type == 0 && fileSize >= 0)) {
                throw new IOException("the header object must be the only object of the first section");
            }
            Object3D o = readObject(type);
            if (pos != end) {
                throw new IOException("object of type " + type + " has " + (end - pos) + " bytes left over");
            }
            if (type != 0) {
                objects.add(o);
                referenced.add(Boolean.FALSE);
            }
            p = end;
        }
    }

    private Object3D readObject(int type) throws IOException {
        int mark = pos;
        switch (type) {
            case 0: {
                if (u8() != 1 || u8() != 0) {
                    throw new IOException("unsupported version");
                }
                bool(); // hasExternalReferences
                fileSize = i32();
                i32(); // approximate content size
                while (u8() != 0) {
                    // authoring field
                }
                return null;
            }
            case 1: {
                AnimationController c = new AnimationController();
                readObject3D(c);
                c.speed = f32();
                c.weight = f32();
                c.activeStart = i32();
                c.activeEnd = i32();
                c.referenceSequenceTime = f32();
                c.referenceWorldTime = i32();
                return c;
            }
            case 2: {
                readObject3D(new Group());
                KeyframeSequence sequence = (KeyframeSequence) required(KeyframeSequence.class);
                AnimationController controller = (AnimationController) ref(AnimationController.class);
                AnimationTrack t = new AnimationTrack(sequence, i32());
                t.controller = controller;
                return rewind(t, mark, 0);
            }
            case 3: {
                Appearance a = new Appearance();
                readObject3D(a);
                a.setLayer((byte) u8());
                a.compositingMode = (CompositingMode) ref(CompositingMode.class);
                a.fog = (Fog) ref(Fog.class);
                a.polygonMode = (PolygonMode) ref(PolygonMode.class);
                a.material = (Material) ref(Material.class);
                for (int i = 0, n = count(4); i < n; i++) {
                    a.setTexture(i, (Texture2D) required(Texture2D.class));
                }
                return a;
            }
            case 4: {
                Background b = new Background();
                readObject3D(b);
                b.color = rgba();
                b.image = (Image2D) ref(Image2D.class);
                b.imageModeX = oneOf(u8(), Background.BORDER, Background.REPEAT);
                b.imageModeY = oneOf(u8(), Background.BORDER, Background.REPEAT);
                b.cropX = i32();
                b.cropY = i32();
                b.cropWidth = i32();
                b.cropHeight = i32();
                b.depthClearEnable = bool();
                b.colorClearEnable = bool();
                return b;
            }
            case 5: {
                Camera c = new Camera();
                readNode(c);
                int projection = u8();
                if (projection == Camera.GENERIC) {
                    c.setGeneric(matrix());
                } else if (projection == Camera.PARALLEL) {
                    c.setParallel(f32(), f32(), f32(), f32());
                } else if (projection == Camera.PERSPECTIVE) {
                    c.setPerspective(f32(), f32(), f32(), f32());
                } else {
                    throw new IOException("bad projection type");
                }
                return c;
            }
            case 6: {
                CompositingMode c = new CompositingMode();
                readObject3D(c);
                c.depthTestEnable = bool();
                c.depthWriteEnable = bool();
                c.colorWriteEnable = bool();
                c.alphaWriteEnable = bool();
                c.setBlending(u8());
                c.alphaThreshold = u8() / 255f;
                c.depthOffsetFactor = f32();
                c.depthOffsetUnits = f32();
                return c;
            }
            case 7:
            case 13: {
                Object3D o = type == 7 ? (Object3D) new Fog() : new Material();
                readObject3D(o);
                pos = end;
                return o;
            }
            case 8: {
                PolygonMode m = new PolygonMode();
                readObject3D(m);
                m.setCulling(u8());
                m.setShading(u8());
                m.winding = oneOf(u8(), PolygonMode.WINDING_CCW, PolygonMode.WINDING_CW);
                m.twoSidedLighting = bool();
                m.localCameraLighting = bool();
                m.perspectiveCorrection = bool();
                return m;
            }
            case 9: {
                Group g = new Group();
                readGroup(g);
                return g;
            }
            case 10: {
                readObject3D(new Group());
                int format = u8();
                boolean mutable = bool();
                Image2D image = new Image2D(format, i32(), i32());
                if (!mutable) {
                    int bpp = Image2D.bytesPerPixel(image.format);
                    byte[] palette = bytes(count(1));
                    image.pixels = bytes(count(1));
                    long size = (long) image.width * image.height * (palette.length > 0 ? 1 : bpp);
                    if (image.pixels.length != size || palette.length % bpp != 0 || palette.length > 256 * bpp) {
                        throw new IOException("bad image data size");
                    }
                    image.palette = palette.length > 0 ? palette : null;
                    image.mutable = false;
                }
                return rewind(image, mark, 0);
            }
            case 11: {
                readObject3D(new Group());
                int encoding = u8();
                int first = 0;
                int[] indices = null;
                if (encoding == 0 || encoding == 1 || encoding == 2) {
                    first = encoding == 0 ? i32() : encoding == 1 ? u8() : u16();
                } else if (encoding >= 128 && encoding <= 130) {
                    int size = encoding == 128 ? 4 : encoding == 129 ? 1 : 2;
                    indices = new int[count(size)];
                    for (int i = 0; i < indices.length; i++) {
                        indices[i] = size == 4 ? i32() : size == 1 ? u8() : u16();
                    }
                } else {
                    throw new IOException("bad index encoding");
                }
                int[] lengths = new int[count(4)];
                for (int i = 0; i < lengths.length; i++) {
                    lengths[i] = i32();
                }
                TriangleStripArray strips = indices == null
                    ? new TriangleStripArray(first, lengths) : new TriangleStripArray(indices, lengths);
                return rewind(strips, mark, 0);
            }
            case 12:
            case 18: {
                readNode(new Group()); // Light and Sprite3D have no class here
                if (type == 18) {
                    ref(Image2D.class);
                    ref(Appearance.class);
                }
                pos = end;
                return null;
            }
            case 14:
            case 15:
            case 16: {
                readNode(new Group());
                VertexBuffer vb = (VertexBuffer) required(VertexBuffer.class);
                IndexBuffer[] submeshes = new IndexBuffer[count(8)];
                Appearance[] appearances = new Appearance[submeshes.length];
                for (int i = 0; i < submeshes.length; i++) {
                    submeshes[i] = (IndexBuffer) required(IndexBuffer.class);
                    appearances[i] = (Appearance) ref(Appearance.class);
                }
                Mesh mesh;
                if (type == 16) {
                    SkinnedMesh skinned = new SkinnedMesh(vb, submeshes, appearances, (Group) required(Group.class));
                    for (int i = 0, n = count(16); i < n; i++) {
                        Node bone = (Node) required(Node.class);
                        int first = i32();
                        int vertices = i32();
                        skinned.addTransform(bone, i32(), first, vertices);
                    }
                    mesh = skinned;
                } else {
                    mesh = new Mesh(vb, submeshes, appearances);
                    for (int i = 0, n = type == 15 ? count(8) : 0; i < n; i++) {
                        required(VertexBuffer.class); // morph target, not kept
                        f32();
                    }
                }
                return rewind(mesh, mark, 2);
            }
            case 17: {
                readTransformable(new Group());
                Texture2D t = new Texture2D((Image2D) required(Image2D.class));
                t.blendColor = rgb();
                t.setBlending(u8());
                t.wrapS = oneOf(u8(), Texture2D.WRAP_CLAMP, Texture2D.WRAP_REPEAT);
                t.wrapT = oneOf(u8(), Texture2D.WRAP_CLAMP, Texture2D.WRAP_REPEAT);
                t.levelFilter = range(u8(), Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                t.imageFilter = range(u8(), Texture2D.FILTER_LINEAR, Texture2D.FILTER_NEAREST);
                return rewind(t, mark, 1);
            }
            case 19: {
                readObject3D(new Group());
                int interpolation = u8();
                int repeat = oneOf(u8(), KeyframeSequence.CONSTANT, KeyframeSequence.LOOP);
                int encoding = range(u8(), 0, 2);
                int duration = i32();
                int first = i32();
                int last = i32();
                int components = i32();
                int keyframes = i32();
                long size = (long) keyframes * (4 + (long) components * (encoding == 0 ? 4 : encoding))
                    + (encoding == 0 ? 0 : 8L * components);
                if (duration <= 0 || keyframes < 1 || components < 1 || size > end - pos) {
                    throw new IOException("bad keyframe sequence");
                }
                KeyframeSequence s = new KeyframeSequence(keyframes, components, interpolation);
                s.loop = repeat == KeyframeSequence.LOOP;
                s.duration = duration;
                s.first = range(first, 0, keyframes - 1);
                s.last = range(last, 0, keyframes - 1);
                float[] bias = new float[components];
                float[] scale = new float[components];
                for (int i = 0; encoding != 0 && i < 2 * components; i++) {
                    (i < components ? bias : scale)[i % components] = f32();
                }
                float[] value = new float[components];
                for (int k = 0; k < keyframes; k++) {
                    int time = i32();
                    for (int i = 0; i < components; i++) {
                        value[i] = encoding == 0 ? f32()
                            : bias[i] + scale[i] * (encoding == 1 ? u8() / 255f : u16() / 65535f);
                    }
                    if (time < 0) {
                        throw new IOException("negative keyframe time");
                    }
                    s.setKeyframe(k, time, value);
                }
                return rewind(s, mark, 0);
            }
            case 20: {
                readObject3D(new Group());
                int componentSize = u8();
                int components = u8();
                int encoding = range(u8(), 0, 1);
                VertexArray a = new VertexArray(u16(), components, componentSize);
                if ((long) a.values.length * componentSize > end - pos) {
                    throw new IOException("vertex data past the object");
                }
                for (int i = 0; i < a.values.length; i++) {
                    int v = componentSize == 1 ? (byte) u8() : (short) u16();
                    if (encoding == 1 && i >= components) {
                        v += a.values[i - components];
                    }
                    a.values[i] = componentSize == 1 ? (byte) v : (short) v;
                }
                return rewind(a, mark, 0);
            }
            case 21: {
                VertexBuffer vb = new VertexBuffer();
                readObject3D(vb);
                vb.defaultColor = rgba();
                VertexArray positions = (VertexArray) ref(VertexArray.class);
                float[] bias = {f32(), f32(), f32()};
                float scale = f32();
                if (positions != null) {
                    vb.setPositions(positions, scale, bias);
                }
                vb.setNormals((VertexArray) ref(VertexArray.class));
                vb.colors = (VertexArray) ref(VertexArray.class);
                if (vb.colors != null && (vb.colors.componentSize != 1 || vb.colors.components < 3)) {
                    throw new IOException("bad color array");
                }
                for (int i = 0, n = count(20); i < n; i++) {
                    VertexArray texCoords = (VertexArray) required(VertexArray.class);
                    bias = new float[] {f32(), f32(), f32()};
                    vb.setTexCoords(i, texCoords, f32(), bias);
                }
                return vb;
            }
            case 22: {
                World w = new World();
                readGroup(w);
                w.activeCamera = (Camera) ref(Camera.class);
                w.background = (Background) ref(Background.class);
                return w;
            }
            case 255:
                throw new IOException("external references are not supported");
            default:
                throw new IOException("unknown object type " + type);
        }
    }

    // Reads the base-class data of o from mark, then goes back to where the class data ended.
    private Object3D rewind(Object3D o, int mark, int level) throws IOException {
        int after = pos;
        pos = mark;
        if (level == 0) {
            readObject3D(o);
        } else if (level == 1) {
            readTransformable((Transformable) o);
        } else {
            readNode((Node) o);
        }
        pos = after;
        return o;
    }

    private void readObject3D(Object3D o) throws IOException {
        o.userID = i32();
        for (int i = 0, n = count(4); i < n; i++) {
            o.insertTrack((AnimationTrack) required(AnimationTrack.class));
        }
        int n = count(8);
        if (n > 0) {
            o.userParameters = new Hashtable<Integer, byte[]>();
        }
        for (int i = 0; i < n; i++) {
            Integer id = Integer.valueOf(i32());
            if (o.userParameters.put(id, bytes(count(1))) != null) {
                throw new IOException("user parameter " + id + " given twice");
            }
        }
    }

    private void readTransformable(Transformable t) throws IOException {
        readObject3D(t);
        if (bool()) {
            t.setTranslation(f32(), f32(), f32());
            t.setScale(f32(), f32(), f32());
            t.setOrientation(f32(), f32(), f32(), f32());
        }
        if (bool()) {
            t.setTransform(matrix());
        }
    }

    private void readNode(Node n) throws IOException {
        readTransformable(n);
        n.renderingEnable = bool();
        n.pickingEnable = bool();
        n.alphaFactor = u8() / 255f;
        n.scope = i32();
        if (bool()) {
            n.zTarget = range(u8(), Node.NONE, Node.NONE + 4);
            n.yTarget = range(u8(), Node.NONE, Node.NONE + 4);
            n.zReference = (Node) ref(Node.class);
            n.yReference = (Node) ref(Node.class);
        }
    }

    private void readGroup(Group g) throws IOException {
        readNode(g);
        for (int i = 0, n = count(4); i < n; i++) {
            Node child = (Node) ref(Node.class);
            if (child != null) {
                g.addChild(child);
            }
        }
    }

    // An object index: 0 is null, 1 the header (not an object), 2 and up earlier objects.
    private Object3D ref(Class<?> type) throws IOException {
        int index = i32();
        if (index == 0) {
            return null;
        }
        if (index < 2 || index - 2 >= objects.size()) {
            throw new IOException("bad object index " + index);
        }
        Object3D o = objects.get(index - 2);
        referenced.set(index - 2, Boolean.TRUE);
        if (o != null && !type.isInstance(o)) {
            throw new IOException("object " + index + " is not a " + type.getName());
        }
        return o;
    }

    private Object3D required(Class<?> type) throws IOException {
        Object3D o = ref(type);
        if (o == null) {
            throw new IOException("missing " + type.getName());
        }
        return o;
    }

    private Transform matrix() throws IOException {
        float[] m = new float[16];
        for (int i = 0; i < 16; i++) {
            m[i] = f32();
        }
        Transform t = new Transform();
        t.set(m);
        return t;
    }

    // An element count, checked against the bytes left for elements of at least size bytes.
    private int count(int size) throws IOException {
        int n = i32();
        if (n < 0 || (long) n * size > end - pos) {
            throw new IOException("bad count " + n);
        }
        return n;
    }

    private byte[] bytes(int n) throws IOException {
        need(n);
        byte[] b = new byte[n];
        System.arraycopy(d, pos, b, 0, n);
        pos += n;
        return b;
    }

    private void need(int n) throws IOException {
        if (end - pos < n) {
            throw new IOException("data ends early");
        }
    }

    private int u8() throws IOException {
        need(1);
        return d[pos++] & 0xFF;
    }

    private int u16() throws IOException {
        return u8() | u8() << 8;
    }

    private int i32() throws IOException {
        return u16() | u16() << 16;
    }

    // Infinities, NaNs, negative zero and denormals are errors in the format.
    private float f32() throws IOException {
        int bits = i32();
        int exponent = bits & 0x7F800000;
        if (exponent == 0x7F800000 || bits == 0x80000000 || (exponent == 0 && (bits & 0x7FFFFF) != 0)) {
            throw new IOException("bad float");
        }
        return Float.intBitsToFloat(bits);
    }

    private boolean bool() throws IOException {
        return range(u8(), 0, 1) == 1;
    }

    private int rgb() throws IOException {
        return u8() << 16 | u8() << 8 | u8();
    }

    private int rgba() throws IOException {
        int rgb = rgb();
        return u8() << 24 | rgb;
    }

    private static int range(int v, int min, int max) throws IOException {
        if (v < min || v > max) {
            throw new IOException("value " + v + " out of range");
        }
        return v;
    }

    private static int oneOf(int v, int a, int b) throws IOException {
        if (v != a && v != b) {
            throw new IOException("bad enumeration value " + v);
        }
        return v;
    }
}
