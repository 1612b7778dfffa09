/*
 * Reads a COLLADA document through the ITagParser callbacks and turns it into meshes, materials, a
 * skin joint table and joint animation. parseTag, parseTagContains and parseTagEnd run for each
 * element's start, text and end. They record images, effects, materials, geometries, sources,
 * controllers, animations and node trees into list fields, and treat the last entry of each list
 * as the element currently open. parseEnd must run after the whole document: it builds the
 * materials list, the joint table and one template mesh per geometry. buildNodes and buildSkeleton
 * read that state afterwards, and the static helpers work on the finished meshes and model.
 */
package app.render;

import app.render.ColladaLoader.AccessorParam;
import app.render.ColladaLoader.ArrayReader;
import app.render.ColladaLoader.AttributeName;
import app.render.ColladaLoader.Axis;
import app.render.ColladaLoader.ColladaDocument;
import app.render.ColladaLoader.ControllerData;
import app.render.ColladaLoader.ElementRef;
import app.render.ColladaLoader.ElementType;
import app.render.ColladaLoader.FloatReader;
import app.render.ColladaLoader.FloatSource;
import app.render.ColladaLoader.GeometryInfo;
import app.render.ColladaLoader.IndexedReader;
import app.render.ColladaLoader.InputDesc;
import app.render.ColladaLoader.InputGroups;
import app.render.ColladaLoader.InputRef;
import app.render.ColladaLoader.InstanceRef;
import app.render.ColladaLoader.IntGroupReader;
import app.render.ColladaLoader.IntReader;
import app.render.ColladaLoader.JointTrack;
import app.render.ColladaLoader.MaterialInfo;
import app.render.ColladaLoader.MaterialRef;
import app.render.ColladaLoader.MorphData2;
import app.render.ColladaLoader.NodeStack;
import app.render.ColladaLoader.ParamDecl;
import app.render.ColladaLoader.ParamList;
import app.render.ColladaLoader.PathParts;
import app.render.ColladaLoader.PolygonsReader;
import app.render.ColladaLoader.PolylistReader;
import app.render.ColladaLoader.SkinData2;
import app.render.ColladaLoader.SkinWeightReader;
import app.render.ColladaLoader.SourceArray;
import app.render.ColladaLoader.SourceBuffer;
import app.render.ColladaLoader.SourcePair;
import app.render.ColladaLoader.SourceRef;
import app.render.ColladaLoader.SourceSemantic;
import app.render.ColladaLoader.StringPair;
import app.render.ColladaLoader.StringReader;
import app.render.ColladaLoader.TrianglesReader;
import app.render.ColladaLoader.ValueNode;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The list fields are only appended to and never cleared, so each instance holds the state of the
 * documents it has parsed.
 */
public final class ColladaReader2 implements ITagParser {
    /**
     * Filled by parseEnd with one material per material element, in document order, and null
     * before that, which makes findMaterialIndex answer -1. Each entry is also linked back from
     * its MaterialRef, and buildMesh turns material bindings into indexes of this list.
     */
    public Array materials;

    private final ModelReaderSettings settings;
    private final AssetManager assetManager;
    /**
     * Set by the authoring_tool text handler; parseEnd reads it to decide whether an effect's
     * stored transparency value is inverted before use.
     */
    @Deprecated private boolean isGoogleSketchup = false;
    /**
     * Open node elements: parseTag pushes, parseTagEnd pops and currentNode peeks, so transform
     * and instance elements attach to the innermost open node.
     */
    private final Array nodeStack = new Array();
    /**
     * Pairs of image id and init_from path; parseTag adds a pair holding the id, and the init_from
     * text handler fills the value of the last pair.
     */
    private final Array images = new Array();
    /**
     * One MaterialRef per material element; instance_effect sets its effect url and parseEnd links
     * the built material to it.
     */
    private final Array materialEntries = new Array();
    /**
     * Effects in document order; currentEffect is the last one, so effect child elements always
     * attach to the effect opened most recently.
     */
    private final Array effects = new Array();
    /**
     * Geometry records in document order; loadGeometry stores each one's template mesh in it, and
     * buildMesh copies that mesh per node.
     */
    private final Array geometries = new Array();
    /**
     * Top-level nodes found directly under library_nodes; buildNodes reaches them only through an
     * instance_node url.
     */
    private final Array libraryNodes = new Array();
    /**
     * Top-level nodes outside library_nodes; the roots searched by findGeometryInstance and
     * findNodeBySid.
     */
    public final Array sceneNodes = new Array();
    /**
     * Every source element in document order. currentSource takes the last one, which is how
     * accessor, param and array elements reach the source they sit in; parseTag also adds the same
     * object to its owning animation, mesh, morph or skin.
     */
    private final Array sources = new Array();
    /**
     * One InputGroups per animation element with its samplers, channels and sources;
     * buildAnimationFrame scans all of them for channels aimed at a node.
     */
    private final Array animations = new Array();
    /**
     * Controller records; skin and morph children, their inputs and weight data attach to the last
     * one.
     */
    private final Array controllers = new Array();
    /**
     * Joint table built by parseEnd from the skin controllers. It stays null when no skin has
     * joint names and 16-wide inverse bind matrices, which turns off skin weights and bone
     * bookkeeping; buildSkeleton dereferences it without a check.
     */
    private JointTrack skinInfo = null;
    /**
     * Copied from settings; when false no keyframes, skin weights, morph targets or animated
     * skeleton are built.
     */
    private final boolean animated;
    /**
     * When true, texture paths are joined to settings.prependTexturePath; otherwise
     * settings.textureName maps them.
     */
    private final boolean useTexturePrefix;

    public ColladaReader2(
            ModelReaderSettings settings,
            AssetManager assetManager,
            boolean prependTexturePath
    ) {
        this.settings = settings;
        this.assetManager = assetManager;
        this.animated = settings.animated;
        this.useTexturePrefix = prependTexturePath;
    }

    /**
     * Samples every animation channel aimed at node into one KeyFrame. A first pass collects the
     * sorted union of key times of those channels. A second pass, for each such time, writes each
     * channel's value into the node's float sources and rebuilds the node transform with
     * buildTransform. Returns null when animation is off or no channel matches, and raises
     * lastTime[0] to the latest key time seen.
     */
    private KeyFrame buildAnimationFrame(final float[] lastTime, ColladaDocument node) {
        if (!this.animated) {
            return null;
        }
        // The TreeSet sorts and merges equal times: channels keyed at {0, 1} and {0, 0.5, 1} give
        // the timeline 0, 0.5, 1.
        TreeSet<Float> timeline = new TreeSet<>();

        for (InputGroups ag : (Iterable<InputGroups>) this.animations) {
            for (PathParts pp : (Iterable<PathParts>) ag.channels) {
                // pp.directory() must equal the node id; channels of other nodes add nothing.
                if (!pp.directory().equals(node.id)) {
                    continue;
                }
                // A channel whose sampler lacks an INPUT or OUTPUT, or whose sources are not in
                // this animation, adds no times.
                SourceRef ref = this.findChannelSampler(ag, pp);
                if (ref == null) {
                    continue;
                }
                InputDesc tsrc = this.findSourceById(ag.sources, ref.input.sourceId),
                        vsrc = this.findSourceById(ag.sources, ref.output.sourceId);
                if ((tsrc == null) || (vsrc == null)) {
                    continue;
                }
                float[] times = tsrc.readers.floatReader.getFloats();
                for (float time : times) {
                    timeline.add(time);
                }
            }
        }
        if (timeline.isEmpty()) {
            return null;
        }
        // The one-element array works as an out parameter shared across a whole build, so it ends
        // as the latest key of any node.
        lastTime[0] = MathFunc.max(lastTime[0], timeline.last());

        KeyFrame frame = new KeyFrame(timeline.size());
        // Times are visited in ascending order, so frame.insert receives keys sorted by time, one
        // per timeline entry.
        for (float time : timeline) {
            for (InputGroups ag : (Iterable<InputGroups>) this.animations) {
                for (PathParts pp : (Iterable<PathParts>) ag.channels) {
                    if (!pp.directory().equals(node.id)) {
                        continue;
                    }
                    SourceRef ref = this.findChannelSampler(ag, pp);
                    if (ref == null) {
                        continue;
                    }
                    InputDesc tsrc = this.findSourceById(ag.sources, ref.input.sourceId),
                            vsrc = this.findSourceById(ag.sources, ref.output.sourceId);
                    if ((tsrc == null) || (vsrc == null)) {
                        continue;
                    }

                    // The field name is the text between the last '/' and the last '.', or
                    // everything after the '/' when there is no dot: 'Bone1/rotateZ.ANGLE' gives
                    // 'rotateZ' and 'Bone1/translate' gives 'translate'. Without a '/' the name
                    // stays null.
                    String fieldName = null;
                    int sep0 = pp.path.lastIndexOf("/");
                    int sep1 = pp.path.lastIndexOf(".");
                    if (sep0 >= 0) {
                        if (sep1 >= 0) {
                            fieldName = pp.path.substring(sep0 + 1, sep1);
                        } else {
                            fieldName = pp.path.substring(sep0 + 1);
                        }
                    }

                    // Finds the node value named by the field; a channel aimed at a transform the
                    // node does not have is skipped.
                    FloatSource field = node.findFloatSource(fieldName);
                    if (field == null) {
                        continue;
                    }
                    float[] source = vsrc.readers.floatReader.getFloats();
                    int valueStride = vsrc.buffer.stride;
                    float[] times = tsrc.readers.floatReader.getFloats();
                    // binarySearch needs the key times sorted ascending. A time between two keys
                    // gives the insertion point of the next later key, with no interpolation: keys
                    // {0, 1, 2} at time 1.5 return -3, which becomes index 2.
                    int index = Arrays.binarySearch(times, time);
                    if (index < 0) {
                        // Past the last key of this channel: hold its last key.
                        index = -index - 1;
                        // Clamping pulls an insertion point past the end back to the last key:
                        // time 3 against keys {0, 1, 2} returns -4, then 3, then 2.
                        index = MathFunc.clamp(index, 0, MathFunc.max(0, times.length - 1));
                    }
                    // Skips a channel whose output has no whole value at that key; the long
                    // product keeps the check from overflowing. With stride 3 and 6 floats, index
                    // 1 reads floats 3 to 5 and passes, while index 2 fails.
                    if ((valueStride <= 0) || ((long) index * valueStride + valueStride > source.length)) {
                        continue;
                    }

                    // The part after the dot picks the component written. ALL copies a whole
                    // value, up to the smaller of stride and field length; X, Y, Z and ANGLE write
                    // the first output float into component 0, 1, 2 or 3, so 'rotateZ.ANGLE'
                    // changes only the angle of an axis-angle rotate.
                    Axis f = Axis.parse(pp.extension());
                    switch (f) {
                        case ALL: {
                            // These writes change the node's own float sources, so after the loop
                            // they hold the values of the last time processed.
                            float[] out = field.values;
                            for (int i = 0; i < MathFunc.min(valueStride, out.length); i++) {
                                out[i] = source[index * valueStride + i];
                            }
                            break;
                        }
                        case X:
                            field.values[0] = source[index * valueStride];
                            break;
                        case Y:
                            field.values[1] = source[index * valueStride];
                            break;
                        case Z:
                            field.values[2] = source[index * valueStride];
                            break;
                        case ANGLE:
                            field.values[3] = source[index * valueStride];
                            break;
                        default:
                            Log.println("Unknown field: " + f + " [" + pp.extension() + "]");
                    }
                }
            }
            // Every channel for this time has been written by now, so the transform reflects all
            // animated components at that key.
            Transform transform = ColladaReader2.buildTransform(node);
            frame.insert(time, transform);
        }
        return frame;
    }

    /**
     * Resolves a texture symbol of an effect to a Map of the given type, or null when no image is
     * found. The symbol is followed through the effect's newparams: a param with a surface target
     * names an image id, and a sampler param points to another param. Example: a diffuse texture
     * 'tex-sampler' names a sampler2D whose source is 'tex-surface', whose init_from is 'img1',
     * which images maps to a file path.
     */
    private Map loadMap(MaterialInfo ei, Map.MapType type, String src) {
        ElementRef er = ColladaReader2.findEffectParam(ei, src);
        String imageFile = null;

        // Each step either stops at a target or moves to the param named by the sampler; a param
        // with neither, or a name with no param, ends the walk.
        while (er != null) {
            if (er.target != null) {
                // If is image return value.
                String imageName = er.target;
                StringPair img = null;
                for (StringPair pair : (Iterable<StringPair>) this.images) {
                    if (pair.key.equals(imageName)) {
                        img = pair;
                        break;
                    }
                }
                // An image id not found in images is used as the file path itself.
                if (img != null) {
                    imageFile = img.value;
                } else {
                    imageFile = er.target;
                }
                break;
            }
            if (er.sampler != null) {
                er = ColladaReader2.findEffectParam(ei, er.sampler);
            } else {
                er = null;
            }
        }
        // Fallback when no param chain exists: the symbol may be an image id directly.
        if (imageFile == null) {
            for (StringPair pair : (Iterable<StringPair>) this.images) {
                if ((pair.key != null) && pair.key.equals(src)) {
                    imageFile = pair.value;
                    if (imageFile != null) {
                        break;
                    }
                }
            }
        }
        if (imageFile != null) {
            // Undoes just the two escapes handled here, space and backslash: 'my%20dir%5Ctex.png'
            // becomes 'my dir/tex.png'; any other escape stays as written.
            imageFile = imageFile.replace("%20", " ");
            imageFile = imageFile.replace("%5C", "/");
            Map map = new Map(type);

            String textureName;
            // The prefix and image path are joined, then flattenRelativePath resolves relative
            // steps with '/' as separator before the texture is registered.
            if (this.useTexturePrefix) {
                String path = Stream.appendsSeparator(this.settings.prependTexturePath)
                        + imageFile;
                Stream utility = new Stream(path);
                textureName = utility.flattenRelativePath('/').getPath();
            } else {
                textureName = this.settings.textureName(imageFile);
            }
            map.setTexture(this.assetManager, textureName);
            return map;
        }
        return null;
    }

    /**
     * Turns the node's translate, rotate, scale and matrix values, in document order, into one
     * Transform. Runs of the same kind are merged first. The result keeps separate position, scale
     * and rotation when the merged kinds appear in the order translate, scale, rotate with each at
     * most once, and becomes a matrix otherwise. With no values the result is an empty Transform.
     */
    private static final Transform buildTransform(ColladaDocument node) {
        Array transforms = new Array(node.floatSources.size());
        Array methods = new Array(node.floatSources.size());
        ElementType lastType = null;
        Object lastValue = null;
        for (FloatSource src : (Iterable<FloatSource>) node.floatSources) {
            // src.tag holds the ElementType ordinal stored by parseTagContains, so it maps back to
            // the kind of transform element.
            ElementType type = ElementType.values()[src.tag];
            // Merging only joins a value to the entry just before it: translate, translate becomes
            // one summed entry, while translate, scale, translate stays three entries.
            if (lastType == type) {
                switch (type) {
                    case rotate: {
                        // Add 2 rotations.
                        Quat q = ColladaReader2.toQuat(src.values);
                        // A zero-angle rotate yields no quaternion and leaves the running product
                        // as it was.
                        if (q != null) {
                            ((Quat) lastValue).multiply(((Quat) lastValue), q);
                        }
                        break;
                    }
                    // Consecutive scales are multiplied into the first one's vector.
                    case scale:
                        ((Vec3) lastValue).multiply(ColladaReader2.toVec3(src.values));
                        break;
                    // Consecutive translations add: (1, 0, 0) then (0, 2, 0) gives (1, 2, 0).
                    case translate:
                        ((Vec3) lastValue).add(ColladaReader2.toVec3(src.values));
                        break;
                    case matrix:
                        ((Mat4x4) lastValue).multiply(((Mat4x4) lastValue), ColladaReader2.toMat4(src.values));
                        break;
                    default:
                }
            } else {
                switch (type) {
                    case rotate: {
                        // A zero-angle rotate adds no entry and does not become lastType, so a
                        // later rotate starts a fresh entry.
                        Quat q = ColladaReader2.toQuat(src.values);
                        if (q != null) {
                            lastValue = q;
                        } else {
                            continue;
                        }
                        break;
                    }
                    case scale:
                        lastValue = ColladaReader2.toVec3(src.values);
                        break;
                    case translate:
                        lastValue = ColladaReader2.toVec3(src.values);
                        break;
                    case matrix:
                        lastValue = ColladaReader2.toMat4(src.values);
                        break;
                    default:
                        // Other element kinds stored on the node are ignored and leave lastType
                        // unchanged.
                        continue;
                }
                transforms.add(lastValue);
                methods.add(type);
                lastType = type;
            }
        }
        // A plain transform is possible only for translate, scale and rotate in this order.
        Transform result;
        // Each entry consumes this list up to its match, so the entries must form a subsequence of
        // translate, scale, rotate. [translate, rotate] passes by dropping scale, but [rotate,
        // translate] fails because rotate empties the list first. A matrix never matches.
        Array l = new Array(3);
        l.add(ElementType.translate);
        l.add(ElementType.scale);
        l.add(ElementType.rotate);
        boolean isSimple = true;
        for (int m = 0; m < methods.size(); m++) {
            ElementType type = (ElementType) methods.get(m);
            boolean contains = false;
            while (!l.isEmpty()) {
                ElementType e = (ElementType) l.remove(0);
                if (e == type) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                isSimple = false;
                break;
            }
        }

        // Parts with no entry stay unset on the Transform.
        if (isSimple) {
            result = new Transform();
            for (int i = 0; i < methods.size(); i++) {
                Object value = transforms.get(i);
                ElementType type = (ElementType) methods.get(i);
                switch (type) {
                    case rotate:
                        result.setRotation((Quat) value);
                        break;
                    case scale:
                        result.setScale((Vec3) value);
                        break;
                    case translate:
                        result.setPosition((Vec3) value);
                        break;
                    default:
                }
            }
        } else {
            // Only a single matrix entry can reach the branch with one entry, because a lone
            // translate, scale or rotate is always simple; the cast relies on that.
            if (transforms.size() != 1) {
                // Multiply all matrices...
                Mat4x4 m = Mat4x4.identity();

                // Operations are applied to m in document order, starting from identity.
                for (int i = 0; i < methods.size(); i++) {
                    Object value = transforms.get(i);
                    ElementType type = (ElementType) methods.get(i);
                    switch (type) {
                        case rotate:
                            m.rotate((Quat) value);
                            break;
                        case scale:
                            m.scale((Vec3) value);
                            break;
                        case translate:
                            m.translateLocal((Vec3) value);
                            break;
                        case matrix:
                            m.multiply(m, (Mat4x4) value);
                            break;
                        default:
                    }
                }

                result = new Transform().setMatrix(m);
            } else {
                Mat4x4 m = (Mat4x4) transforms.get(0);

                Transform t = new Transform().setMatrix(m);
                result = t;
            }
        }
        // A scale this close to one is cleared so the Transform carries no scale part: (1,
        // 1.000001, 1) is dropped, (1, 1.001, 1) is kept.
        if (result.hasScale() && result.getScale(new Vec3()).distance(Vec3.one) < 1E-5) {
            result.setScale(null);
        }
        return result;
    }

    /**
     * The array must hold at least three values; only the first three are read.
     */
    private static final Vec3 toVec3(float[] values) {
        Vec3 result = new Vec3(values[0], values[1], values[2]);
        return result;
    }

    /**
     * Builds 3D points from a float source. Stride 2 pads z with 0, stride 3 uses the floats
     * directly, and any other stride returns null so the caller skips the source. The accessor
     * count is clamped to the whole values available: count 10 with stride 3 and 27 floats gives
     * 9.
     */
    private static Vec3Array toVec3Array(InputDesc src) {
        float[] values = src.readers.floatReader.getFloats();
        int count = src.buffer.count;
        Vec3Array vertices = null;
        Vec3 tmp = new Vec3();

        switch (src.buffer.stride) {
            default:
                break;
            case 2:
                count = MathFunc.max(0, MathFunc.min(count, values.length / 2));
                vertices = new Vec3Array(count);
                for (int i = 0; i < count; i++) {
                    vertices.set(i, tmp.set(values[i * 2], values[i * 2 + 1], 0.0F));
                }
                break;
            case 3:
                count = MathFunc.max(0, MathFunc.min(count, values.length / 3));
                vertices = new Vec3Array(count);
                // setElements receives the whole float array, while the vector count was fixed
                // above.
                vertices.setElements(values);
                break;
        }
        return vertices;
    }

    /**
     * Builds 2D coordinates from a float source, counting values.length / stride. Stride 2 is used
     * directly, stride 3 keeps the first two floats of each triple, and any other stride,
     * including 0, returns null.
     */
    private static Vec2Array toVec2Array(InputDesc src) {
        float[] values = src.readers.floatReader.getFloats();
        int count = src.buffer.stride > 0 ? values.length / src.buffer.stride : 0;
        Vec2 tmp = new Vec2();
        Vec2Array result;
        switch (src.buffer.stride) {
            case 2:
                result = new Vec2Array(count);
                result.setElements(values);
                break;
            case 3:
                result = new Vec2Array(count);
                for (int i = 0; i < count; i++) {
                    result.set(i, tmp.set(values[i * 3], values[i * 3 + 1]));
                }
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Makes a per-node copy of the template mesh that loadGeometry stored in gi.mesh, or returns
     * null when that geometry produced none. gi.extras holds, per part index, the material symbol
     * of the primitive the part came from; bindings, the instance_material entries, map that
     * symbol to a material id, and findMaterialIndex turns the id into an index into materials.
     */
    private Mesh buildMesh(ColladaDocument node, GeometryInfo gi, Array bindings) {
        Mesh result = null;
        if (gi.mesh != null) {
            result = gi.mesh.duplicate(false, false, false);
            // Create copy of geometry data
            // due different materials
            result.setChilds(result.getChilds().clone());
            // The parts returned by setGeometries(null) are added back as new GeometryData sharing
            // the face data, in the same order, so part i still matches gi.extras entry i and
            // setting material keys here leaves the template untouched.
            for (GeometryData gd : (Iterable<GeometryData>) result.setGeometries(null)) {
                GeometryData gdc = new GeometryData(gd.getFaceData(), gd.getMaterialKey());
                result.addGeometry(gdc);
            }
            result.name = node.getNodeName();
            Array geos = result.getGeometries();
            for (int i = 0; i < geos.size(); i++) {
                GeometryData gd = (GeometryData) geos.get(i);
                String material = (String) gi.extras.get(i);
                if (material != null) {
                    for (ValueNode vn : (Iterable<ValueNode>) bindings) {
                        // vn.sid is the instance_material symbol and vn.type its target material
                        // url; the first matching binding wins.
                        if (material.equals(vn.sid)) {
                            int index = this.findMaterialIndex(vn.type);
                            gd.setMaterialKey(index);
                            break;
                        }
                    }
                }
            }

            // Parts still at -1, because no binding matched or its target was unknown, try the
            // primitive's material symbol itself as a material id.
            for (GeometryData gd : (Iterable<GeometryData>) result.getGeometries()) {
                String material = (String) gi.extras.get(geos.indexOf(gd));
                if (material != null && ((Integer) gd.getMaterialKey()).intValue() == -1) {
                    int mid = this.findMaterialIndex(material);
                    gd.setMaterialKey(mid);
                }
            }
        }
        return result;
    }

    /**
     * Reads every primitive of gi into face storage and fills geo with the vertex arrays the faces
     * index. geo is shared by all primitives of the geometry: the first usable position, texture,
     * color and normal source fills each array, and a later primitive only adds indexes for an
     * input naming that same source id. Faces of primitive pid are stored under pid. The storage
     * is returned even when nothing was read.
     */
    private GeometryIndexed.FaceStorage readFaces(GeometryInfo gi, VertexData geo) {
        String positionSource = null;
        String texCoordSource0 = null;
        String texCoordSource1 = null;
        String normalSource = null;
        String colorSource = null;

        // Texture coordinate set bound to the diffuse texture of the instanced material.
        int sharedTex0 = 0;
        // Only the first node instancing this geometry decides the set; other instances with other
        // bindings are not consulted.
        NodeStack ns = this.findGeometryInstance(gi, this.sceneNodes);

        if (ns != null) {
            // Follows each binding target to its material entry and that entry's effect; a
            // bind_vertex_input whose semantic equals the effect's diffuse texcoord name gives the
            // set number, and the first hit ends the search.
            findShared:
            for (ValueNode vn : (Iterable<ValueNode>) ns.items) {
                String state = ColladaReader2.stripHash(vn.type);
                MaterialRef mr = null;
                for (int i = 0; i < this.materialEntries.size(); i++) {
                    mr = (MaterialRef) this.materialEntries.get(i);
                    if (mr.id.equals(state)) {
                        break;
                    }
                    mr = null;
                }
                if (mr == null) {
                    continue;
                }
                MaterialInfo effect = this.findEffectById(mr.symbol);
                if (effect == null) {
                    continue;
                }
                for (ParamDecl pd : (Iterable<ParamDecl>) vn.children) {
                    if (Objects.equals(effect.effect, pd.name)) {
                        sharedTex0 = pd.index;
                        break findShared;
                    }
                }
            }
        }
        // The second coordinate set is the other of 0 and 1: diffuse on set 0 makes set 1 the
        // second, and diffuse on any other set makes set 0 the second. Texcoord inputs on any
        // further set are ignored.
        int sharedTex1 = sharedTex0 == 0 ? 1 : 0;

        // Normals are read from the file only when this option is on; otherwise NORMAL inputs are
        // ignored and geo.normals stays null.
        boolean normalFix = this.settings.options.isReaderDaeNormals();
        GeometryIndexed.FaceStorage result = new GeometryIndexed.FaceStorage();
        for (int pid = 0; pid < gi.primitives.size(); pid++) {
            IndexedReader ir = (IndexedReader) gi.primitives.get(pid);
            // A primitive without data is skipped but keeps its pid, so storage slots still match
            // positions in gi.primitives.
            if (!ir.hasData()) {
                continue;
            }
            int vertexStride;
            Array pm = new Array();
            // A VERTEX input stands for the inputs of the geometry's vertices element, which
            // replace it only when its source id names that element.
            for (InputRef ref : (Iterable<InputRef>) ir.inputs) {
                if (ref.semantic == SourceSemantic.VERTEX) {
                    String sourceId = ColladaReader2.stripHash(ref.sourceId);
                    if ((gi.vertices != null) && gi.vertices.id.equals(sourceId)) {
                        pm.addAll(gi.vertices.inputs);
                    }
                } else {
                    pm.add(ref);
                }
            }
            int vertexIndex = -1, texCoordsIndex0 = -1, texCoordsIndex1 = -1,
                    normalIndex = -1, colorIndex = -1;
            for (InputRef ref : (Iterable<InputRef>) pm) {
                String sourceId = ref.sourceId;
                InputDesc src = ColladaReader2.findSourceById(gi.sources, sourceId);
                // A missing or incomplete source is skipped, leaving its offset at -1.
                if (src == null || !src.isComplete()) {
                    continue;
                }
                if (ref.semantic == SourceSemantic.POSITION) {
                    if (geo.positions == null) {
                        geo.positions = ColladaReader2.toVec3Array(src);
                        if (geo.positions == null) {
                            continue;
                        }
                        positionSource = ref.sourceId;
                    }
                    // Only the source that filled geo.positions gives an offset; a primitive using
                    // another position source keeps vertexIndex at -1 and yields no faces.
                    if (Objects.equals(positionSource, ref.sourceId)) {
                        vertexIndex = ref.offset;
                    }
                } else if (ref.semantic == SourceSemantic.TEXCOORD) {
                    // Which array a texcoord input fills depends on its set number, not on its
                    // order among the inputs.
                    if (ref.set == sharedTex0) {
                        if (geo.texCoords == null) {
                            geo.texCoords = ColladaReader2.toVec2Array(src);
                            if (geo.texCoords == null) {
                                continue;
                            }
                            texCoordSource0 = ref.sourceId;
                        }
                        if (Objects.equals(texCoordSource0, ref.sourceId)) {
                            texCoordsIndex0 = ref.offset;
                        }
                    } else if (ref.set == sharedTex1) {
                        if (geo.texCoords2 == null) {
                            geo.texCoords2 = ColladaReader2.toVec2Array(src);
                            if (geo.texCoords2 == null) {
                                continue;
                            }
                            texCoordSource1 = ref.sourceId;
                        }
                        if (Objects.equals(texCoordSource1, ref.sourceId)) {
                            texCoordsIndex1 = ref.offset;
                        }
                    }
                } else if (ref.semantic == SourceSemantic.COLOR) {
                    if (geo.colors == null) {
                        // Colors become RGBA bytes through Color4.floatToByte; stride 3 takes
                        // alpha from 1.0, and strides other than 3 or 4 give no color array. With
                        // stride 4 and 8 floats, count is 2.
                        float[] values = src.readers.floatReader.getFloats();
                        int count = src.buffer.stride > 0 ? values.length / src.buffer.stride : 0;
                        VecByteArray colorData = new VecByteArray(4, count);
                        vertexStride = src.buffer.stride;

                        if (vertexStride == 3 || vertexStride == 4) {
                            byte[] data = new byte[4];
                            for (int i = 0; i < count; i++) {
                                data[0] = Color4.floatToByte(values[vertexStride * i]);
                                data[1] = Color4.floatToByte(values[vertexStride * i + 1]);
                                data[2] = Color4.floatToByte(values[vertexStride * i + 2]);
                                if (vertexStride == 4) {
                                    data[3] = Color4.floatToByte(values[vertexStride * i + 3]);
                                } else {
                                    data[3] = Color4.floatToByte(1.0F);
                                }
                                colorData.set(i, data);
                            }
                        } else {
                            colorData = null;
                        }
                        geo.colors = colorData;
                        if (geo.colors == null) {
                            continue;
                        }
                        colorSource = ref.sourceId;
                    }
                    if (Objects.equals(colorSource, ref.sourceId)) {
                        colorIndex = ref.offset;
                    }
                } else if ((ref.semantic == SourceSemantic.NORMAL) && normalFix) {
                    if (geo.normals == null) {
                        geo.normals = ColladaReader2.toVec3Array(src);
                        if (geo.normals == null) {
                            continue;
                        }
                        normalSource = ref.sourceId;
                    }
                    if (Objects.equals(normalSource, ref.sourceId)) {
                        normalIndex = ref.offset;
                    }
                }
            }
            // Faces are built only when a position offset was found.
            if (vertexIndex != -1) {
                // The largest offset in use, with -1 for absent inputs; each bounds check adds it
                // to the start of the last vertex group read, so every index read lies inside the
                // data.
                int maxOffset = MathFunc.max(MathFunc.max(vertexIndex, texCoordsIndex0),
                        MathFunc.max(MathFunc.max(texCoordsIndex1, normalIndex), colorIndex));
                // One VertexIndexed instance is passed to every setVertex call in the triangle
                // paths below.
                GeometryIndexed.VertexIndexed vdata = new GeometryIndexed.VertexIndexed();
                ArrayReader ar = ir.data;
                if (ar instanceof IntReader) {
                    int[] indexing = ((IntReader) ar).getInts();
                    // The group width here comes from countUniqueOffsets, while the polygons path
                    // below uses the number of inputs.
                    vertexStride = ir.countUniqueOffsets();
                    Array faces = result.getStorage(pid, ir.count);
                    // ir.ints holds the vcount list of a polylist; a primitive without it is read
                    // as plain triangles below.
                    if (ir.ints != null) {
                        // Polygons with vertex counts are triangulated.
                        int vertexOffset = 0;
                        int[] ops = ir.ints.getInts();
                        for (int vc : ops) {
                            // Stops at a negative count or at a polygon whose last group would run
                            // past the index data, with long math against overflow. Example: vc 4,
                            // stride 2 and maxOffset 1 at offset 0 need index 7, so the data must
                            // hold at least 8 ints.
                            if ((vc < 0) || ((long) vertexOffset + (long) (vc - 1) * vertexStride + maxOffset >= indexing.length)) {
                                break;
                            }
                            GeometryIndexed.VertexIndexed[] vs = new GeometryIndexed.VertexIndexed[vc];
                            for (int p = 0; p < vc; p++) {
                                int base = vertexOffset + p * vertexStride;
                                // The position index is passed both as the first and as the last
                                // argument.
                                vs[p] = new GeometryIndexed.VertexIndexed(
                                        indexing[base + vertexIndex],
                                        (texCoordsIndex0 != -1) ? indexing[base + texCoordsIndex0] : -1,
                                        (texCoordsIndex1 != -1) ? indexing[base + texCoordsIndex1] : -1,
                                        (normalIndex != -1) ? indexing[base + normalIndex] : -1,
                                        (colorIndex != -1) ? indexing[base + colorIndex] : -1,
                                        indexing[base + vertexIndex]
                                );
                            }
                            // Each polygon is split into triangles with the help of its positions,
                            // and every resulting face gets smoothing group 1.
                            for (GeometryIndexed.FaceIndexed face : Triangulation.triangulate(vs, geo.positions)) {
                                face.setSmoothGroups(1L);
                                faces.add(face);
                            }
                            // With vcount [4, 3] and stride 2, the second polygon starts at int 8.
                            vertexOffset += vc * vertexStride;
                        }
                    } else {
                        int k = 0;
                        // ir.count triangles, each made of three consecutive vertex groups; k ends
                        // one triangle exactly where the next starts, so with stride 3 triangle t
                        // starts at 9t.
                        for (int t = 0; t < ir.count; t++) {
                            // Checks the third vertex of the triangle, the last one read, before
                            // reading any: with stride 3 and maxOffset 2 the first triangle needs
                            // at least 9 ints.
                            if ((long) k + 2L * vertexStride + maxOffset >= indexing.length) {
                                break;
                            }
                            GeometryIndexed.FaceIndexed face = new GeometryIndexed.FaceIndexed(true);
                            for (int li = 0; li < 3; li++, k += vertexStride) {
                                int vi = indexing[k + vertexIndex];
                                face.setVertex(li, vdata.set(vi,
                                        (texCoordsIndex0 != -1) ? indexing[k + texCoordsIndex0] : -1,
                                        (texCoordsIndex1 != -1) ? indexing[k + texCoordsIndex1] : -1,
                                        (normalIndex != -1) ? indexing[k + normalIndex] : -1,
                                        (colorIndex != -1) ? indexing[k + colorIndex] : -1,
                                        vi)
                                );
                            }
                            faces.add(face);
                        }
                    }
                } else if (ar instanceof IntGroupReader) {
                    // Polygons data comes as one int group per polygon.
                    int[][] data = ((IntGroupReader) ar).getGroups();
                    // Here the group width is the number of inputs.
                    vertexStride = ir.inputs.size();
                    Array faces = result.getStorage(pid, data.length);
                    for (int[] indexing : data) {
                        int count = indexing.length / vertexStride;
                        // Fan triangulation from the first vertex: a group of 4 vertices gives (0,
                        // 1, 2) and (0, 2, 3), and fewer than 3 vertices give none.
                        for (int p = 0; p < count - 2; p++) {
                            int onset0 = 0 * vertexStride;
                            int onset1 = (p + 1) * vertexStride;
                            int onset2 = (p + 2) * vertexStride;
                            // A polygon whose next corner lies past its group stops there;
                            // triangles already added stay.
                            if (onset2 + maxOffset >= indexing.length) {
                                break;
                            }
                            GeometryIndexed.FaceIndexed face = new GeometryIndexed.FaceIndexed(true);
                            face.setVertex(0, vdata.set(
                                    indexing[onset0 + vertexIndex],
                                    (texCoordsIndex0 != -1) ? indexing[onset0 + texCoordsIndex0] : -1,
                                    (texCoordsIndex1 != -1) ? indexing[onset0 + texCoordsIndex1] : -1,
                                    (normalIndex != -1) ? indexing[onset0 + normalIndex] : -1,
                                    (colorIndex != -1) ? indexing[onset0 + colorIndex] : -1,
                                    indexing[onset0 + vertexIndex])
                            );
                            face.setVertex(1, vdata.set(
                                    indexing[onset1 + vertexIndex],
                                    (texCoordsIndex0 != -1) ? indexing[onset1 + texCoordsIndex0] : -1,
                                    (texCoordsIndex1 != -1) ? indexing[onset1 + texCoordsIndex1] : -1,
                                    (normalIndex != -1) ? indexing[onset1 + normalIndex] : -1,
                                    (colorIndex != -1) ? indexing[onset1 + colorIndex] : -1,
                                    indexing[onset1 + vertexIndex])
                            );
                            face.setVertex(2, vdata.set(
                                    indexing[onset2 + vertexIndex],
                                    (texCoordsIndex0 != -1) ? indexing[onset2 + texCoordsIndex0] : -1,
                                    (texCoordsIndex1 != -1) ? indexing[onset2 + texCoordsIndex1] : -1,
                                    (normalIndex != -1) ? indexing[onset2 + normalIndex] : -1,
                                    (colorIndex != -1) ? indexing[onset2 + colorIndex] : -1,
                                    indexing[onset2 + vertexIndex])
                            );
                            faces.add(face);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Depth-first search for the first instance_geometry whose url, without '#', equals gi.id; a
     * node's own instances are checked before its children. Returns null when none exists, as for
     * a geometry used only through a controller.
     */
    private NodeStack findGeometryInstance(GeometryInfo gi, Array nodes) {
        for (ColladaDocument node : (Iterable<ColladaDocument>) nodes) {
            if (node.hasGeometryInstances()) {
                for (NodeStack ns : (Iterable<NodeStack>) node.geometryInstances) {
                    if (Objects.equals(ColladaReader2.stripHash(ns.id), gi.id)) {
                        return ns;
                    }
                }
            }
            NodeStack found = this.findGeometryInstance(gi, node.children);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each current accessor returns the last entry of its list, the element opened most recently;
     * it needs the enclosing element to have been parsed first so the list is not empty.
     */
    private GeometryInfo currentGeometry() {
        return (GeometryInfo) this.geometries.get(this.geometries.size() - 1);
    }

    private MaterialInfo currentEffect() {
        return (MaterialInfo) this.effects.get(this.effects.size() - 1);
    }

    private InputGroups currentAnimation() {
        return (InputGroups) this.animations.get(this.animations.size() - 1);
    }

    private InputDesc currentSource() {
        return (InputDesc) this.sources.get(this.sources.size() - 1);
    }

    private ControllerData currentController() {
        return (ControllerData) this.controllers.get(this.controllers.size() - 1);
    }

    /**
     * The last primitive of the last geometry: triangles, polylist and polygons elements add
     * themselves in parseTag before their inputs and index data arrive.
     */
    private IndexedReader currentPrimitive() {
        GeometryInfo gi = this.currentGeometry();
        IndexedReader ir = (IndexedReader) gi.primitives.get(gi.primitives.size() - 1);
        return ir;
    }

    private ElementRef currentEffectParam() {
        MaterialInfo ei = this.currentEffect();
        ElementRef er = (ElementRef) ei.params.get(ei.params.size() - 1);
        return er;
    }

    /**
     * Innermost open node element.
     */
    private ColladaDocument currentNode() {
        return (ColladaDocument) this.nodeStack.peek();
    }

    /**
     * Last sampler of the last animation; parseTag routes sampler inputs here.
     */
    private SourceRef currentSampler() {
        InputGroups ai = this.currentAnimation();
        SourceRef si = (SourceRef) ai.samplers.get(ai.samplers.size() - 1);
        return si;
    }

    /**
     * Linear search by effect id after dropping a leading '#', as found in instance_effect urls.
     */
    private MaterialInfo findEffectById(String symbol) {
        symbol = stripHash(symbol);
        for (int i = 0; i < this.effects.size(); i++) {
            MaterialInfo e = (MaterialInfo) this.effects.get(i);
            if (e.id.equals(symbol)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Linear search by geometry id; the url's leading '#' is dropped first.
     */
    private GeometryInfo findGeometryById(String symbol) {
        symbol = stripHash(symbol);
        for (GeometryInfo geom : (Iterable<GeometryInfo>) this.geometries) {
            if (symbol.equals(geom.id)) {
                return geom;
            }
        }
        return null;
    }

    /**
     * Linear search by controller id; skin sources that name another controller are resolved
     * through this too.
     */
    private ControllerData findControllerById(String symbol) {
        symbol = stripHash(symbol);
        for (ControllerData cm : (Iterable<ControllerData>) this.controllers) {
            if (cm.id.equals(symbol)) {
                return cm;
            }
        }
        return null;
    }

    /**
     * Index in materials of the material built for the entry with this id, compared by object
     * identity. Returns -1 when materials does not exist yet or no entry or material matches;
     * '#mat1' and 'mat1' find the same entry.
     */
    private int findMaterialIndex(String symbol) {
        if (this.materials != null) {
            String id = stripHash(symbol);
            for (MaterialRef mr : (Iterable<MaterialRef>) this.materialEntries) {
                if (id.equals(mr.id)) {
                    for (int i = 0; i < this.materials.size(); i++) {
                        if ((MaterialStandard) this.materials.get(i) == mr.material) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * First newparam of the effect whose sid equals symbol, or null.
     */
    private static ElementRef findEffectParam(MaterialInfo e, String symbol) {
        ElementRef result = null;
        for (ElementRef ei : (Iterable<ElementRef>) e.params) {
            if (ei.id.equals(symbol)) {
                result = ei;
                break;
            }
        }
        return result;
    }

    /**
     * First input with the given semantic whose source is complete; source ids are resolved only
     * against the given sources.
     */
    private static InputDesc findInputSource(Array inputs, Array sources, SourceSemantic semantic) {
        for (InputRef ref : (Iterable<InputRef>) inputs) {
            InputDesc src = ColladaReader2.findSourceById(sources, ref.sourceId);
            if (src.isComplete() && ref.semantic == semantic) {
                return src;
            }
        }
        return null;
    }

    /**
     * Input source references are urls like '#pos'; the leading '#' is dropped before comparing
     * with source ids.
     */
    private static InputDesc findSourceById(Array sources, String sourceId) {
        String id = stripHash(sourceId);
        for (int i = 0; i < sources.size(); i++) {
            InputDesc src = (InputDesc) sources.get(i);
            if (src.id.equals(id)) {
                return src;
            }
        }
        return null;
    }

    /**
     * The sampler a channel refers to, only when it has an id and both an INPUT and an OUTPUT;
     * otherwise null, and buildAnimationFrame skips the channel.
     */
    private static SourceRef findChannelSampler(InputGroups ag, PathParts pp) {
        String id = stripHash(pp.ref);
        for (SourceRef sr : (Iterable<SourceRef>) ag.samplers) {
            if (sr.id != null && sr.input != null && sr.output != null && sr.id.equals(id)) {
                return sr;
            }
        }
        return null;
    }

    /**
     * Bounds-checked read that returns -1 outside the array. Nested in loadGeometry, a bad offset
     * becomes joint id -1: with 10 offsets, valueAt(mapping, valueAt(offsets, 99)) is
     * valueAt(mapping, -1), which is -1.
     */
    private static int valueAt(int[] values, int index) {
        return ((index >= 0) && (index < values.length)) ? values[index] : -1;
    }

    /**
     * Removes one leading '#': '#geo' becomes 'geo' and '##geo' becomes '#geo'.
     */
    private static String stripHash(String value) {
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        return value;
    }

    /**
     * Returns null for null or unparsable text; any Throwable from parsing is swallowed, so
     * callers keep their default value.
     */
    private static final Integer parseIntOrNull(String text) {
        if (text != null) {
            try {
                return ParserUtils.parseInt(text);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    /**
     * Builds the bind-pose joint table from each skin's joint name and inverse bind matrix
     * sources. Each distinct name becomes one Joint, in order of first appearance across pairs,
     * and the first pair naming a joint supplies its matrix. The matrix is inverted, so the
     * joint's key at time 0 is the inverse of the inverse bind matrix. Returns null when no joint
     * names exist.
     */
    private static JointTrack buildSkin(Array pairs) {
        HashSet names = new HashSet<>();
        for (SourcePair pair : (Iterable<SourcePair>) pairs) {
            String[] jointNames = pair.jointNames.readers.stringReader.getStrings();
            for (String name : jointNames) {
                names.add(name);
            }
        }
        int size = names.size();
        if (size > 0) {
            Joint[] joints = new Joint[size];
            String[] jointNames = new String[size];
            HashSet types = new HashSet<>();
            float[] buffer = new float[16];
            Mat4x4 inverse = new Mat4x4();
            int index = 0;
            for (SourcePair pair : (Iterable<SourcePair>) pairs) {
                String[] pairNames = pair.jointNames.readers.stringReader.getStrings();
                float[] matrices = pair.bindPoses.readers.floatReader.getFloats();
                // Only entries backed by a name and a whole 16-float matrix are read: accessor
                // count 5, 5 names and 64 floats give 4.
                int count = MathFunc.min(pair.jointNames.buffer.count,
                        MathFunc.min(pairNames.length, matrices.length / 16));
                types.add(pair.jointNames.readers.type);
                for (int i = 0; i < count; i++) {
                    // HashSet.remove returns true only the first time, so a joint shared by two
                    // skins keeps the first skin's matrix.
                    if (names.remove(pairNames[i])) {
                        // i << 4 is i * 16: joint 2 reads floats 32 to 47.
                        System.arraycopy(matrices, i << 4, buffer, 0, 16);
                        // toMat4 first transposes the document's row order; inverse then writes
                        // into the one matrix reused for every joint.
                        inverse.inverse(toMat4(buffer));
                        Transform transform = new Transform();
                        transform.setMatrix(inverse);
                        Joint joint = new Joint(pairNames[i]);
                        joint.keys.insert(0.0F, transform);
                        joints[index] = joint;
                        jointNames[index] = joint.getName();
                        index++;
                    }
                }
            }
            // All skins must use the same array kind for joint names; that kind becomes the
            // JointTrack type, which node lookups pass to textFor, textOrDefault and
            // textWithFallback.
            if (types.size() > 1) {
                throw new RuntimeException("Unsupported multiple skin controller with different tag");
            }
            return new JointTrack(new JointMotion("bind-pose", joints), jointNames, (ElementType) types.iterator().next());
        }
        return null;
    }

    /**
     * Bakes parent and each mesh's first transform key into its vertices, recursing into children
     * with the combined matrix, and removes the mesh's transform keys. sharedVertices should come
     * from collectSharedVertices: vertex data in it is cloned at every use, the first included, so
     * the shared object itself is never changed and each part gets its own baked copy. Keys after
     * the first are dropped with the rest.
     */
    public static final void bakeTransform(Mesh mesh, Mat4x4 parent, HashSet sharedVertices) {
        Mat4x4 matrix = new Mat4x4();
        // A copy, so the caller's parent matrix is not changed by the multiply below.
        matrix.set(parent);
        KeyFrame transforms = mesh.getTransforms();
        if (transforms != null && transforms.size() > 0) {
            Transform first = (Transform) transforms.getValueAt(0);
            mesh.setTransforms(null);
            Transform.multiply(matrix, matrix, first);
        }
        Array geos = mesh.getGeometries();
        for (int i = 0; i < geos.size(); i++) {
            GeometryData gd = (GeometryData) geos.get(i);
            VertexData vertices = gd.getVertices();
            // Shared vertex data is copied before it is transformed.
            boolean shared = sharedVertices.contains(vertices);
            if (shared) {
                vertices = vertices.clone();
            }
            // Only when multiply returns true is the part told its vertices changed.
            if (vertices.multiply(matrix)) {
                gd.onVerticesChanged(true);
            }
            if (shared) {
                // The part is replaced by one pointing at the clone, leaving other parts on the
                // shared data.
                geos.set(i, gd.with(vertices));
            }
        }
        for (Mesh child : (Iterable<Mesh>) mesh.getChilds()) {
            bakeTransform(child, matrix, sharedVertices);
        }
    }

    /**
     * Walks the mesh tree in pre-order and adds to shared each vertex data object met again,
     * judged by containment in seen. Start with empty sets before bakeTransform, which clones the
     * data listed in shared.
     */
    public static final void collectSharedVertices(Mesh mesh, HashSet shared, HashSet seen) {
        for (GeometryData gd : (Iterable<GeometryData>) mesh.getGeometries()) {
            VertexData vertices = gd.getVertices();
            if (seen.contains(vertices)) {
                shared.add(vertices);
                continue;
            }
            seen.add(vertices);
        }
        for (Mesh child : (Iterable<Mesh>) mesh.getChilds()) {
            collectSharedVertices(child, shared, seen);
        }
    }

    /**
     * Removes unused materials, then counts materials with transparency exactly 0 and those with
     * any value other than 0 and 1. When both counts are zero, meaning every remaining material
     * sits at 1.0 or none remains, each transparency t becomes 1 - t. Two materials at 1.0 both
     * become 0.0; one at 0.5 among them blocks the change.
     */
    public static final void fixTransparency(Model model) {
        Utils.removeUnusedMaterials(model);
        int partial = 0;
        int opaque = 0;
        for (int i = 0; i < model.getNumMaterials(); i++) {
            float transparency = model.getMaterial(i).getSurfaceDefault().getTransparency();
            if (transparency == 0.0F) {
                opaque++;
            } else if (transparency != 1.0F) {
                partial++;
            }
        }
        // Every material fully transparent: the values are inverted.
        if (opaque + partial == 0) {
            Log.println("Fix transparency");
            for (int i = 0; i < model.getNumMaterials(); i++) {
                SurfaceStandard surface = model.getMaterial(i).getSurfaceDefault();
                surface.setTransparency(1.0F - surface.getTransparency());
            }
        }
    }

    /**
     * Converts the nodes in children into meshes appended to outNodes, recursing into each node's
     * children and its instance_node target. A node with one geometry instance or controller mesh
     * becomes that mesh; zero or several become a named group mesh holding them. lastTime, skinned
     * and transformedPose collect the latest key time, whether a skinned mesh was built, and each
     * mesh's non-identity bind shape matrix. While a joint table exists, joint nodes also store
     * their parent, transform and keyframes in it.
     */
    public final void buildNodes(Array outNodes, ColladaDocument parentNode, Array children, float[] lastTime, boolean[] skinned, HashMap transformedPose) {
        for (ColladaDocument node : (Iterable<ColladaDocument>) children) {
            // Stays a list on success and becomes null when a controller or its geometry cannot be
            // found.
            Array updateList = new Array();
            // break resolve leaves the whole block, so a failed controller lookup also skips the
            // bone bookkeeping below.
            resolve:
            {
                if (node.hasGeometryInstances()) {
                    for (NodeStack ns : (Iterable<NodeStack>) node.geometryInstances) {
                        // Instances whose geometry is unknown or produced no mesh are skipped
                        // silently.
                        GeometryInfo gi = this.findGeometryById(ns.id);
                        if (gi != null) {
                            Mesh mesh = this.buildMesh(node, gi, ns.items);
                            if (mesh != null) {
                                updateList.add(mesh);
                            }
                        }
                    }
                } else if (node.controller != null) {
                    ControllerData cm = this.findControllerById(node.controller.id);
                    if (cm == null) {
                        updateList = null;
                        break resolve;
                    }
                    GeometryInfo gi;
                    if (cm.hasWeights()) {
                        // A skin's source names either a geometry or another controller; for a
                        // controller, its morph's base geometry is used.
                        gi = this.findGeometryById(cm.skin.source);
                        if (gi == null) {
                            // Skin targeting to morph modifier?
                            ControllerData origin = this.findControllerById(cm.skin.source);
                            if ((origin != null) && origin.hasMorph()) {
                                gi = this.findGeometryById(origin.morph.source);
                            }
                        }
                    } else if (cm.hasMorph()) {
                        gi = this.findGeometryById(cm.morph.source);
                    } else {
                        gi = null;
                    }
                    if (gi == null) {
                        updateList = null;
                        break resolve;
                    }
                    // Material bindings come from the instance_controller element.
                    Mesh mesh = this.buildMesh(node, gi, node.controller.items);
                    if (mesh != null) {
                        updateList.add(mesh);

                        if (cm.hasWeights()) {
                            // bindShape holds the 16 floats of the bind_shape_matrix, converted
                            // like any other document matrix.
                            float[] off = cm.skin.bindShape.getFloats();
                            Mat4x4 value = off == null ? null : ColladaReader2.toMat4(off);

                            // Keep the bind shape matrix only when it differs from identity.
                            Transform tmp = new Transform();
                            tmp.setMatrix(value);
                            if (!tmp.isIdentity()) {
                                transformedPose.put(mesh, value);
                            }
                        }
                        // gi.skinned was set by loadGeometry when skin weights were read.
                        if (gi.skinned) {
                            skinned[0] = true;
                        }
                    }
                }
                // Bone nodes feed the skeleton with their parent and transform.
                if (this.animated && (this.skinInfo != null)) {
                    boolean isInherits = false;
                    // textFor gives the node's own value for the skin's array kind. When that is
                    // missing, textOrDefault supplies a fallback and the match is marked
                    // inherited, so it does not overwrite data from a node that matched directly.
                    String target = node.textFor(this.skinInfo.type);
                    if (target == null) {
                        target = node.textOrDefault(this.skinInfo.type);
                        isInherits = true;
                    }
                    int aid = this.skinInfo.indexOfJoint(target);
                    if (aid >= 0) {
                        int parentBoneID;
                        if (parentNode != null) {
                            String pArmatName = parentNode.textOrDefault(this.skinInfo.type);
                            // The parent bone is looked up with the fallback text; -1 when there
                            // is no parent node or it is no joint.
                            parentBoneID = this.skinInfo.indexOfJoint(pArmatName);
                        } else {
                            parentBoneID = -1;
                        }
                        JointMotion anim = this.skinInfo.motion;
                        // A direct match always sets the parent; an inherited match only fills a
                        // parent still at -1.
                        if (!isInherits || (anim.joints[aid].getParent() == -1)) {
                            anim.joints[aid].setParent(parentBoneID);
                        }
                        Transform tmp = ColladaReader2.buildTransform(node);
                        // These become the joint's rest transform and keys in buildSkeleton.
                        KeyFrame tval = this.buildAnimationFrame(lastTime, node);
                        if (!isInherits || ((this.skinInfo.transforms[aid] == null) && (this.skinInfo.keyFrames[aid] == null))) {
                            this.skinInfo.transforms[aid] = tmp;
                            this.skinInfo.keyFrames[aid] = tval;
                        }
                    }
                }
            }

            Mesh mesh;
            boolean grouped;
            // A single mesh is used as the node's mesh itself, so it also receives the node
            // transform and children.
            if ((updateList != null) && updateList.size() == 1) {
                mesh = (Mesh) updateList.get(0);
                grouped = false;
            } else {
                // A node with nothing resolved, no children and no instance_node is dropped. An
                // empty but non-null list still gets a group mesh, which is removed below if it
                // stays empty.
                if (updateList == null && node.children.isEmpty() && !node.hasInstanceNode()) {
                    continue;
                }
                mesh = new Mesh();
                mesh.name = node.getNodeName();
                if (updateList != null) {
                    for (Mesh m : (Iterable<Mesh>) updateList) {
                        mesh.addChild(m);
                    }
                }
                grouped = true;
            }

            // Build transform here, maybe with animation.
            Transform local = ColladaReader2.buildNonIdentityTransform(node);
            KeyFrame animationFrame = this.buildAnimationFrame(lastTime, node);
            if (animationFrame == null) {
                // Without keyframes, a non-identity static transform becomes one key at time 0; an
                // identity transform leaves the mesh with no transforms.
                if (local == null) {
                    animationFrame = null;
                } else {
                    animationFrame = new KeyFrame();
                    animationFrame.insert(0.0F, local);
                }
            }
            mesh.setTransforms(animationFrame);

            // Children go into this mesh's child list with this node as parentNode, so bone
            // parents resolve.
            this.buildNodes(mesh.getChilds(), node, node.children, lastTime, skinned, transformedPose);

            // instance_node pulls a library node in as an extra child, built by the same rules; an
            // unknown url adds nothing.
            if (node.hasInstanceNode()) {
                String url = ColladaReader2.stripHash(node.instanceNode.url);
                ColladaDocument matchedLinkage = null;
                for (ColladaDocument ci : (Iterable<ColladaDocument>) this.libraryNodes) {
                    if (url.equals(ci.id)) {
                        matchedLinkage = ci;
                        break;
                    }
                }
                if (matchedLinkage != null) {
                    Array items = new Array(1);
                    items.add(matchedLinkage);
                    this.buildNodes(mesh.getChilds(), node, items, lastTime, skinned, transformedPose);
                }
            }
            // Empty groups are dropped.
            if (grouped && mesh.getNumChilds() <= 0) {
                continue;
            }
            outNodes.add(mesh);
        }
    }

    /**
     * Rotate values are axis x, y, z and an angle in degrees: [0, 0, 1, 90] gives a quarter turn
     * about z. A zero angle returns null, so buildTransform drops the rotate.
     */
    private static final Quat toQuat(float[] values) {
        Quat result = null;
        Vec3 axis = new Vec3(values[0], values[1], values[2]);
        float angle = MathFunc.toRadians(values[3]);
        if (angle != 0.0f) {
            result = new Quat().setAxisAngle(axis, angle);
        }
        return result;
    }

    /**
     * COLLADA writes matrix values row by row, so the 16 values are transposed after loading.
     */
    private static final Mat4x4 toMat4(float[] matrix) {
        return new Mat4x4(matrix).clone().transpose();
    }

    /**
     * Attaches a skeleton of the bind-pose joints to the model and adds its bind-pose animation.
     * When animated, it also adds an animation whose joints hold the keyframes or rest transforms
     * that buildNodes stored. skinInfo must exist, and without a prior buildNodes every joint
     * counts as missing, so no animation is added. Returns the map from skeleton.sort; the
     * bind-pose joints become relative and bind matrices are built after sorting.
     */
    public final HashMap buildSkeleton(Model me) {
        JointMotion jointNodes = this.skinInfo.motion;
        Skeleton skeleton = new Skeleton(jointNodes);
        me.skeleton = skeleton;
        me.addAnimationBindPose();
        if (this.animated) {
            int amounts = this.skinInfo.count;
            // The animated motion is a copy of the hierarchy named after the settings' default
            // animation, so keys added here leave the bind pose untouched.
            JointMotion deform = jointNodes.duplicateHierarchy(this.settings.getDefaultSkinAnimName());
            boolean missing = false;
            float duration = 0f;
            for (int i = 0; i < amounts; i++) {
                Joint a = deform.joints[i];
                Transform ref = this.skinInfo.transforms[i];
                KeyFrame frame = this.skinInfo.keyFrames[i];

                // Keyframes win over the static transform; a joint with neither makes the set
                // incomplete, and then no animation is added at all.
                if ((frame != null) && (frame.size() > 0)) {
                    for (KeyData data : (Iterable<KeyData>) frame) {
                        Transform v = ((Transform) data.value).clone();
                        a.keys.insert(data.time, v);
                    }
                } else if (ref != null) {
                    Transform v = ref.clone();
                    a.keys.insert(0f, v);
                } else {
                    missing = true;
                }
                // duration becomes the latest key time of any joint.
                duration = MathFunc.max(duration, a.keys.getEndTime());
            }

            if (!missing) {
                Array transforms = new Array();
                // Only joints whose parent is still negative are re-parented here.
                for (int i = 0; i < deform.joints.length; i++) {
                    Joint j = deform.joints[i];
                    if (j.getParent() < 0) {
                        transforms.add(j);
                    }
                }
                for (int i = 0; i < transforms.size(); i++) {
                    Joint j = (Joint) transforms.get(i);
                    Array c = new Array();
                    // c receives the joint's own node first, then its joint-type ancestors from
                    // nearest outward.
                    this.findNodeBySid(this.sceneNodes, j.getName(), c);
                    if (c.isEmpty()) {
                        continue;
                    }
                    // Drops the joint's own node, leaving only ancestors.
                    c.remove(0);
                    int index = -1;
                    int parentIndex = -1;
                    // The nearest ancestor that is a skin joint becomes the parent, and index is
                    // its position in c. Example: c = [A, B, C] with B a skin joint gives index 1,
                    // so only A is folded in.
                    for (int k = 0; k < c.size(); k++) {
                        ColladaDocument cd = (ColladaDocument) c.get(k);
                        String name = cd.textWithFallback(this.skinInfo.type);
                        Joint n = deform.getJoint(name);
                        if (n == null) {
                            continue;
                        }
                        index = k;
                        parentIndex = deform.indexOf(n);
                        break;
                    }
                    if (parentIndex != -1) {
                        Joint parent = jointNodes.getJoint(j.getName());
                        parent.setParent(parentIndex);
                        j.setParent(parentIndex);
                    } else {
                        // With no ancestor joint, every collected ancestor is folded in.
                        index = c.size();
                    }
                    // Nodes between the joint and its parent joint are folded into the joint keys.
                    for (int k = 0; k < index; k++) {
                        ColladaDocument cd = (ColladaDocument) c.get(k);
                        // An animated ancestor contributes its keyframes; new float[1] keeps its
                        // times away from any caller's lastTime.
                        KeyFrame framesCurrent = this.buildAnimationFrame(new float[1], cd);
                        if (framesCurrent != null) {
                            KeyFrameTransform.multiply(j.keys, framesCurrent, j.keys);
                        } else {
                            // A static ancestor contributes its transform only when it is not
                            // identity.
                            Transform tCurrent = ColladaReader2.buildNonIdentityTransform(cd);
                            if (tCurrent != null) {
                                KeyFrameTransform.multiply(j.keys, tCurrent, false);
                            }
                        }
                    }
                }
                Animation a = new Animation();
                a.end = duration;
                me.addAnimation(a, deform);
            }
        }
        HashMap result = skeleton.sort();

        jointNodes.absoluteToRelative();
        skeleton.makeBindPoseMatrices();
        return result;
    }

    /**
     * Depth-first search for a joint node whose text for the skin's array kind equals sid. On
     * success out holds the match, then each joint-type ancestor on the way back up, nearest
     * first; non-joint ancestors are not added. Example: R (joint) > S > T (joint, value 'x')
     * searched for 'x' gives [T, R].
     */
    private ColladaDocument findNodeBySid(Array s, String sid, Array out) {
        for (ColladaDocument cd : (Iterable<ColladaDocument>) s) {
            if (cd.isJoint() && cd.textWithFallback(this.skinInfo.type).equals(sid)) {
                out.add(cd);
                return cd;
            }
            ColladaDocument found = this.findNodeBySid(cd.children, sid, out);
            if (found == null) {
                continue;
            }
            if (cd.isJoint()) {
                out.add(cd);
            }
            return found;
        }
        return null;
    }

    /**
     * Reads gi into a template mesh stored in gi.mesh, adding skin weights from cd's skin and
     * morph targets from cd's morph when animation is on. Returns true and sets gi.skinned when at
     * least one geometry part was built; on false gi.mesh is left as it was. Each part's material
     * key is read as an index into gi.primitives, and that primitive's material symbol is kept in
     * gi.extras for buildMesh.
     */
    private boolean loadGeometry(GeometryInfo gi, ControllerData cd) {
        VertexData geo = new VertexData();
        GeometryIndexed.FaceStorage faces;

        faces = this.readFaces(gi, geo);

        if (this.animated
                && (cd != null)
                && cd.hasWeights()
                && (this.skinInfo != null)) {
            InputDesc jointNames = ColladaReader2.findInputSource(cd.skin.jointInputs, cd.skin.sources,
                    SourceSemantic.JOINT);
            SkinWeightReader wsc = cd.skin.weights;
            if ((wsc != null) && wsc.hasData() && (jointNames != null)) {
                int jointCount = wsc.count;
                // The vcount list must have one entry per weighted vertex; otherwise no weights
                // are read.
                if (wsc.ints.getInts().length == jointCount) {
                    int offsetNames = -1, offsetWeights = -1;
                    InputDesc weightSrc = null;
                    for (InputRef ref : (Iterable<InputRef>) wsc.inputs) {
                        InputDesc src = ColladaReader2.findSourceById(cd.skin.sources, ref.sourceId);
                        if (!src.isComplete()) {
                            continue;
                        }
                        if (ref.semantic == SourceSemantic.JOINT) {
                            offsetNames = ref.offset;
                        } else if (ref.semantic == SourceSemantic.WEIGHT) {
                            offsetWeights = ref.offset;
                            weightSrc = src;
                        }
                    }
                    if ((offsetNames != -1) && (offsetWeights != -1) && (weightSrc != null)) {
                        String[] linkArray = jointNames.readers.stringReader.getStrings();
                        // Maps each controller-local joint index to the shared joint table; names
                        // not found there map to -1.
                        int[] mapping = new int[linkArray.length];
                        for (int i = 0; i < linkArray.length; i++) {
                            mapping[i] = this.skinInfo.indexOfJoint(linkArray[i]);
                        }
                        int[] offsets = ((IntReader) wsc.data).getInts(),
                                indices = wsc.ints.getInts();
                        // Each influence spans as many ints in v as there are inputs.
                        int offsetsCount = wsc.inputs.size();
                        float[] values = weightSrc.readers.floatReader.getFloats();
                        SkinData data = new SkinData(jointCount);
                        // k walks v across all vertices. Example: JOINT at offset 0 and WEIGHT at
                        // 1, vcount [2, 1], v [0,0, 1,1, 0,2]: vertex 0 gets joints mapping[0] and
                        // mapping[1] with weights values[0] and values[1], and vertex 1 gets
                        // mapping[0] with values[2].
                        for (int i = 0, k = 0; i < indices.length; i++) {
                            // The influence count is clamped to the pairs left in v, so short data
                            // gives fewer influences instead of a read past the end.
                            int count = MathFunc.max(0, MathFunc.min(indices[i], (offsets.length - k) / offsetsCount));
                            SkinVertex sw = new SkinVertex(count);
                            for (int j = 0; j < count; j++, k += offsetsCount) {
                                sw.ids[j] = ColladaReader2.valueAt(mapping, ColladaReader2.valueAt(offsets, k + offsetNames));
                                int weightIndex = ColladaReader2.valueAt(offsets, k + offsetWeights);
                                // Weight indexes outside the weight source give weight 0.
                                sw.weights[j] = ((weightIndex >= 0) && (weightIndex < values.length)) ? values[weightIndex] : 0f;
                            }
                            sw.weld();
                            data.skinVertices.set(i, sw);
                        }
                        geo.skin = data;
                    }
                }
            }
        }
        // Optional...
        HashMap targets = null;
        if (this.animated
                && (cd != null)
                && cd.hasMorph()) {
            MorphData2 md = cd.morph;
            InputDesc targetSrc = ColladaReader2.findInputSource(md.inputs, md.sources, SourceSemantic.MORPH_TARGET);
            // Each MORPH_TARGET entry names a geometry whose faces are read only to fill its
            // vertex arrays; targets without positions are left out, and the rest are keyed by the
            // name as written.
            if (targetSrc != null) {
                String[] linkArray = targetSrc.readers.stringReader.getStrings();
                targets = new HashMap<>();
                for (String ref : linkArray) {
                    GeometryInfo geom = this.findGeometryById(ref);
                    if (geom != null) {
                        VertexData data = new VertexData();
                        this.readFaces(geom, data);
                        if (data.positions != null) {
                            targets.put(ref, data);
                        }
                    }
                }
                // With no usable target, the mesh is built as a plain geometry.
                if (targets.isEmpty()) {
                    targets = null;
                }
            }
        }

        // Geometry import.
        Mesh mesh = new Mesh();
        mesh.name = gi.name == null ? gi.id : gi.name;
        LightingMode lightingMode = this.settings.lighting;
        // Default lighting becomes SmoothAngle when a positive smooth angle is set and PerVertex
        // otherwise.
        if (lightingMode == LightingMode.Default) {
            if (this.settings.lightingSmoothAngle > 0f) {
                lightingMode = LightingMode.SmoothAngle;
            } else {
                lightingMode = LightingMode.PerVertex;
            }
        }
        GeometryIndexed ioConfig = new GeometryIndexed(lightingMode, false);
        ioConfig.setFaces(faces);

        if ((lightingMode == LightingMode.SmoothAngle)
                || (lightingMode == LightingMode.SmoothGroupAndAngle)) {
            ioConfig.setSmoothAngle(this.settings.lightingSmoothAngle);
        }
        // Normal orientation is adjusted only when normals were read from the file and the option
        // is on.
        boolean fixNormals = (geo.normals != null) && this.settings.options.isReaderDaeFixBadsidedNormals();

        ioConfig.fillGeometry(mesh, geo, targets == null);

        if (targets != null) {
            for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>) targets.entrySet()) {
                VertexData geo2 = (VertexData) entry.getValue();
                // Target normals whose length differs from the base normals are dropped before the
                // targets are filled.
                if ((geo2.normals != null) && (geo.normals != null)
                        && (geo.normals.length != geo2.normals.length)) {
                    geo2.normals = null;
                }
            }

            ioConfig.fillTargets(mesh, targets);
        }

        if (fixNormals) {
            GeometryIndexed.fixNormalOrientation(mesh);
        }
        boolean result = geo.skin != null;
        if (mesh.getNumGeometries() > 0) {
            Array gs = mesh.getGeometries();
            for (int i = 0; i < gs.size(); i++) {
                GeometryData gd = (GeometryData) gs.get(i);
                int refId = ((Integer) gd.getMaterialKey());
                // The part's material key indexes gi.primitives; the primitive's material symbol
                // is kept under the part's own position i, and the key is reset to -1 until
                // buildMesh binds it.
                IndexedReader primitive = (IndexedReader) gi.primitives.get(refId);
                gi.extras.put(i, primitive.material);
                gd.setMaterialKey(-1);
            }
            gi.mesh = mesh;
            gi.skinned = result;
            return true;
        }
        return false;
    }

    /**
     * Maps an element name to the ElementType that the other callbacks switch on.
     */
    @Override
    public Enum getTag(String elementName) {
        return ElementType.parse(elementName);
    }

    /**
     * Attribute names are resolved through the AttributeName enum.
     */
    @Override
    public Class[] getAttributeClasses() {
        return new Class[]{AttributeName.class};
    }

    /**
     * Closes what parseTag opened: readers filled by parseTagContains are finished here, and node
     * elements leave nodeStack. getTagAt(1) is the parent element, so the same element name is
     * routed by where it occurs.
     */
    @Override
    public void parseTagEnd(Enum type, ITagParser.TagAttributes attrs) {
        ElementType element = (ElementType) type;
        ITagParser.TagAttributes parentAttrs = attrs;
        switch (element) {
            // vcount ends either a polylist's polygon sizes or a vertex_weights' influence counts.
            case vcount: {
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case polylist: {
                        PolylistReader fa = (PolylistReader) this.currentPrimitive();
                        if (fa.ints != null) {
                            fa.ints.finish();
                        }
                        break;
                    }
                    case vertex_weights: {
                        SkinWeightReader fa = this.currentController().skin.weights;
                        if (fa.ints != null) {
                            fa.ints.finish();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // p ends a primitive's index data, and v ends vertex weight data.
            case p:
            case v: {
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case polylist:
                    case triangles:
                    case polygons: {
                        IndexedReader source = this.currentPrimitive();
                        if (source.data != null) {
                            source.data.finish();
                        }
                        break;
                    }
                    case vertex_weights: {
                        SkinWeightReader weight = this.currentController().skin.weights;
                        if (weight.data != null) {
                            weight.data.finish();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Arrays are finished only when their parent is a source, the same condition under
            // which parseTag started them.
            case IDREF_array:
            case Name_array:
            case float_array: {
                SourceArray fa = this.currentSource().readers;
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case source: {
                        switch (element) {
                            case IDREF_array:
                            case Name_array: {
                                fa.stringReader.finish();
                                break;
                            }
                            case float_array: {
                                fa.floatReader.finish();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case bind_shape_matrix: {
                this.currentController().skin.bindShape.finish();
                break;
            }
            // Keeps nodeStack balanced with the push in parseTag; after the outermost node ends it
            // is empty, so the next top-level node is not nested.
            case node: {
                this.nodeStack.pop();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs once the document is read and builds derived data in the order each step needs:
     * materials, then the joint table, then meshes for controller geometries, then meshes for
     * remaining geometries.
     */
    @Override
    public void parseEnd() {
        // Rebuilt from scratch with one material per entry, even without an effect, so indexes
        // match materialEntries.
        this.materials = new Array();
        // Effects whose alpha was already inverted; an effect shared by several materials is
        // inverted once, because alpha is changed on the shared effect.
        HashSet invertedEffects = new HashSet<>();
        for (int i = 0; i < this.materialEntries.size(); i++) {
            MaterialRef mr = (MaterialRef) this.materialEntries.get(i);
            MaterialInfo ei = this.findEffectById(mr.symbol);
            MaterialStandard material;
            if (ei != null) {
                // A clone, so the maps and transparency set below belong to this material only.
                material = ei.material.clone();
                SurfaceStandard s = material.getSurfaceDefault();
                MapList mapList;
                mapList = s.getMapList();

                // With the authoring-tool flag set and no opaque mode given, the stored
                // transparency value is inverted first, once per effect.
                if ((ei.alpha != null) && (this.isGoogleSketchup && (ei.transparentMode == null))
                        && invertedEffects.add(ei)) {
                    ei.alpha = 1f - ei.alpha;
                }
                // Without an opaque attribute the mode is 1. The chosen value is an opacity,
                // stored as transparency 1 - tv: tv 0.8 gives transparency 0.2.
                int tmode = ei.transparentMode != null ? ei.transparentMode : 1;
                float tv;
                switch (tmode) {
                    default:
                        tv = ei.getAlpha();
                        break;
                    case 2:
                        tv = 1 - ei.getLuminance();
                        break;
                    case 3:
                        tv = 1 - ei.getAlpha();
                        break;
                    case 4:
                        tv = ei.getLuminance();
                        break;
                }
                s.setTransparency(1 - tv);
                Map m;
                if (ei.name != null) {
                    // The diffuse texture symbol becomes the diffuse map; loadMap returns null
                    // when no image resolves, and then nothing is added.
                    m = this.loadMap(ei, Map.MapType.Diffuse, ei.name);
                    if (m != null) {
                        mapList.put(m);
                    }
                }
                if (ei.technique != null) {
                    m = this.loadMap(ei, Map.MapType.Height, ei.technique);
                    if (m != null) {
                        mapList.put(m);
                        // Normal map derived from the height map.
                        Map normal = m.clone();
                        normal.type = Map.MapType.Normal;
                        // The normal map reuses the height texture name with '#DOT3#' appended.
                        normal.setTexture(this.assetManager, m.getTextureName() + "#DOT3#");
                        mapList.put(normal);
                    }
                }
                if (ei.path != null) {
                    m = this.loadMap(ei, Map.MapType.Specular, ei.path);
                    if (m != null) {
                        mapList.put(m);
                    }
                }
            } else {
                material = new MaterialStandard();
            }
            // The name is the entry name, else its id, and is then passed through
            // ModelReaderSettings.materialName.
            if (mr.name != null) {
                material.setName(mr.name);
            } else {
                material.setName(mr.id);
            }
            material.setName(ModelReaderSettings.materialName(material.getName()));
            this.materials.add(material);
            // Linking the entry to its material lets findMaterialIndex find the index by identity.
            mr.material = material;
        }
        // Grab skeleton bones...
        Array cs = new Array();
        for (ControllerData c : (Iterable<ControllerData>) this.controllers) {
            if (!c.hasWeights()) {
                continue;
            }
            SkinData2 ski = c.skin;
            InputDesc jointNames = ColladaReader2.findInputSource(ski.jointInputs, ski.sources, SourceSemantic.JOINT),
                    bindPoseSrc = ColladaReader2.findInputSource(ski.jointInputs, ski.sources, SourceSemantic.INV_BIND_MATRIX);
            // Skins without joint names, without inverse bind matrices, or with a stride other
            // than 16 add no joints.
            if ((jointNames == null) || (bindPoseSrc == null) || (bindPoseSrc.buffer.stride != 16)) {
                continue;
            }
            cs.add(new SourcePair(jointNames, bindPoseSrc));
        }

        // Null when no skin qualified, which disables skin weights in loadGeometry and bone
        // handling in buildNodes.
        this.skinInfo = ColladaReader2.buildSkin(cs);
        // Build from controllers.
        for (ControllerData cd : (Iterable<ControllerData>) this.controllers) {
            GeometryInfo gi = null;
            if (cd.hasWeights()) {
                gi = this.findGeometryById(cd.skin.source);
            } else if (cd.hasMorph()) {
                gi = this.findGeometryById(cd.morph.source);
            }
            if (gi != null) {
                // Controller geometries load first so they carry skin weights or morph targets;
                // the plain loop below then skips them because gi.mesh is set.
                this.loadGeometry(gi, cd);
            }
        }
        // Add Geometry without binding.
        for (GeometryInfo gi : (Iterable<GeometryInfo>) this.geometries) {
            if (gi.mesh != null) {
                continue;
            }
            // Geometries not loaded yet, including ones whose controller load produced no parts,
            // are read without skin or morph.
            this.loadGeometry(gi, null);
        }
    }

    /**
     * buildTransform, with identity mapped to null so callers can skip storing it.
     */
    private final static Transform buildNonIdentityTransform(ColladaDocument node) {
        Transform t = ColladaReader2.buildTransform(node);
        if (t.isIdentity()) {
            t = null;
        }
        return t;
    }

    /**
     * Handles an element's text. Number arrays are fed raw, untrimmed text into readers started in
     * parseTag and finished in parseTagEnd. Transform elements add their floats to the current
     * node, and effect, image and param values go to the most recent effect, param or image.
     */
    @Override
    public void parseTagContains(Enum type, ITagParser.TagContains source) {
        ElementType element = (ElementType) type;
        ITagParser.TagContains reader = source;
        ITagParser.TagAttributes parentAttrs = reader.getAttributes();
        switch (element) {
            case authoring_tool: {
                String src = reader.decodeString();
                if (src != null) {
                    src = src.toLowerCase();
                    // Sets the authoring-tool flag when the lowercased text contains either of the
                    // two checked words.
                    this.isGoogleSketchup = (src.contains("google") || src.contains("sketchup"));
                }
                break;
            }
            case vcount: {
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case polylist: {
                        PolylistReader vw = (PolylistReader) this.currentPrimitive();
                        String text = reader.decodeStringNoTrim();
                        // Feeds a reader that parseTag created and started when vcount opened.
                        vw.ints.feed(text);
                        break;
                    }
                    case vertex_weights: {
                        SkinWeightReader vw = this.currentController().skin.weights;
                        String text = reader.decodeStringNoTrim();
                        vw.ints.feed(text);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case p:
            case v: {
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case polylist:
                    case triangles:
                    case polygons: {
                        IndexedReader fa = this.currentPrimitive();
                        String text = reader.decodeStringNoTrim();
                        fa.data.feed(text);
                        break;
                    }
                    case vertex_weights: {
                        SkinWeightReader vw = this.currentController().skin.weights;
                        String text = reader.decodeStringNoTrim();
                        vw.data.feed(text);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case IDREF_array:
            case Name_array: {
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case source: {
                        SourceArray fa = this.currentSource().readers;
                        String text = reader.decodeStringNoTrim();
                        fa.stringReader.feed(text);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case bind_shape_matrix: {
                ControllerData cd = this.currentController();
                String text = reader.decodeStringNoTrim();
                cd.skin.bindShape.feed(text);
                break;
            }
            case translate:
            case scale: {
                float[] matrix = reader.decodeFloatArray(3);
                if (matrix != null) {
                    // The ordinal tags the values with their kind; buildTransform reads them back
                    // in this order of arrival. parseTag stored the element's sid in pendingName
                    // when it opened.
                    this.currentNode().addFloatSource(element.ordinal(), matrix);
                }
                break;
            }
            case rotate: {
                float[] value = reader.decodeFloatArray(4);
                if (value != null) {
                    this.currentNode().addFloatSource(element.ordinal(), value);
                }
                break;
            }
            case matrix: {
                float[] matrix = reader.decodeFloatArray(16);
                if (matrix != null) {
                    this.currentNode().addFloatSource(element.ordinal(), matrix);
                }
                break;
            }
            case source: {
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case sampler2D: {
                        String text = reader.decodeString();
                        if (text != null) {
                            // The sampler2D source names the surface param this sampler reads;
                            // loadMap follows it.
                            this.currentEffectParam().sampler = text;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case init_from: {
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case image: {
                        String text = reader.decodeString();
                        if (text != null) {
                            ((StringPair) this.images.get(this.images.size() - 1)).value = text;
                        }
                        break;
                    }
                    case surface: {
                        String text = reader.decodeString();
                        if (text != null) {
                            // A surface's init_from is an image id, which loadMap turns into a
                            // file path through images.
                            this.currentEffectParam().target = text;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case Float: {
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case shininess: {
                        Float value = reader.decodeFloat();
                        if (value != null) {
                            this.currentEffect().material.getSurfaceDefault().setShininess(value);
                        }
                        break;
                    }
                    case transparency: {
                        Float value = reader.decodeFloat();
                        if (value != null) {
                            // Stored on the effect, not the material, because parseEnd first
                            // combines it with the opaque mode.
                            this.currentEffect().alpha = value;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case color: {
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case emission: {
                        // These four colors keep only their first three components; the
                        // transparent color below keeps all four.
                        float[] colors = reader.decodeFloatArray(3);
                        if (colors != null) {
                            this.currentEffect().material.getSurfaceDefault().emission.set(colors[0], colors[1], colors[2]);
                        }
                        break;
                    }
                    case ambient: {
                        float[] colors = reader.decodeFloatArray(3);
                        if (colors != null) {
                            this.currentEffect().material.getSurfaceDefault().ambient.set(colors[0], colors[1], colors[2]);
                        }
                        break;
                    }
                    case diffuse: {
                        float[] colors = reader.decodeFloatArray(3);
                        if (colors != null) {
                            this.currentEffect().material.getSurfaceDefault().diffuse.set(colors[0], colors[1], colors[2]);
                        }
                        break;
                    }
                    case specular: {
                        float[] colors = reader.decodeFloatArray(3);
                        if (colors != null) {
                            this.currentEffect().material.getSurfaceDefault().specular.set(colors[0], colors[1], colors[2]);
                        }
                        break;
                    }
                    case transparent: {
                        float[] colors = reader.decodeFloatArray(4);
                        if (colors != null) {
                            MaterialInfo info = this.currentEffect();
                            info.color = new Color4();
                            info.color.set(colors);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case float_array: {
                switch ((ElementType) parentAttrs.getTagAt(1)) {
                    case source: {
                        SourceArray fa = this.currentSource().readers;
                        String text = reader.decodeStringNoTrim();
                        // Feeds the float reader started by parseTag for this float_array.
                        fa.floatReader.feed(text);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles element starts: most elements create a record from their attributes and append it to
     * a list, and child elements attach to the latest record of their parent's kind. getTagAt(n)
     * is the ancestor n levels up, which picks the owner for shared names such as input, source,
     * sampler and node.
     */
    @Override
    public void parseTag(Enum type, ITagParser.TagAttributes source) {
        ElementType element = (ElementType) type;
        ITagParser.TagAttributes reader = source;
        switch (element) {
            case image: {
                StringPair pp = new StringPair();
                pp.key = reader.getAttribValue(AttributeName.id);
                this.images.add(pp);
                break;
            }
            case animation: {
                InputGroups ig = new InputGroups();
                this.animations.add(ig);
                break;
            }
            case sampler: {
                // Only samplers directly inside an animation become animation samplers.
                switch ((ElementType) reader.getTagAt(1)) {
                    case animation: {
                        SourceRef sr = new SourceRef();
                        sr.id = reader.getAttribValue(AttributeName.id);
                        this.currentAnimation().samplers.add(sr);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case channel: {
                PathParts np = new PathParts();
                // source names the sampler, and target is the node path and field that
                // buildAnimationFrame splits later.
                np.ref = reader.getAttribValue(AttributeName.source);
                np.path = reader.getAttribValue(AttributeName.target);
                this.currentAnimation().channels.add(np);
                break;
            }
            case material: {
                MaterialRef mr = new MaterialRef();
                mr.id = reader.getAttribValue(AttributeName.id);
                mr.name = reader.getAttribValue(AttributeName.name);
                this.materialEntries.add(mr);
                break;
            }
            case instance_effect: {
                ((MaterialRef) this.materialEntries.get(this.materialEntries.size() - 1)).symbol = reader.getAttribValue(AttributeName.url);
                break;
            }
            case effect: {
                MaterialInfo ei = new MaterialInfo();
                ei.id = reader.getAttribValue(AttributeName.id);
                this.effects.add(ei);
                break;
            }
            case newparam: {
                ElementRef er = new ElementRef();
                // newparams are found by this sid in loadMap.
                er.id = reader.getAttribValue(AttributeName.sid);
                this.currentEffect().params.add(er);
                break;
            }
            case transparent: {
                // The opaque attribute picks mode 1 to 4 for parseEnd; an absent or unknown value
                // leaves the mode null, which parseEnd reads as 1.
                String opaque = reader.getAttribValue(AttributeName.opaque);
                if (opaque != null) {
                    MaterialInfo ei = this.currentEffect();
                    if (opaque.equals("A_ONE")) {
                        ei.transparentMode = 1;
                    } else if (opaque.equals("RGB_ZERO")) {
                        ei.transparentMode = 2;
                    } else if (opaque.equals("A_ZERO")) {
                        ei.transparentMode = 3;
                    } else if (opaque.equals("RGB_ONE")) {
                        ei.transparentMode = 4;
                    }
                }
                break;
            }
            case geometry: {
                GeometryInfo gi = new GeometryInfo();
                gi.id = reader.getAttribValue(AttributeName.id);
                gi.name = reader.getAttribValue(AttributeName.name);
                this.geometries.add(gi);
                break;
            }
            case accessor: {
                InputDesc src = this.currentSource();
                src.buffer = new SourceBuffer();
                reader.getAttribValue(AttributeName.source);
                Integer count = ColladaReader2.parseIntOrNull(reader.getAttribValue(AttributeName.count));
                if (count != null) {
                    src.buffer.count = count;
                }
                // A missing or unparsable stride becomes 1; a missing count leaves the buffer's
                // default.
                Integer stride = ColladaReader2.parseIntOrNull(reader.getAttribValue(AttributeName.stride));
                if (stride != null) {
                    src.buffer.stride = stride;
                } else {
                    src.buffer.stride = 1;
                }
                break;
            }
            case param: {
                switch ((ElementType) reader.getTagAt(1)) {
                    case accessor: {
                        Array dsc = this.currentSource().buffer.params;
                        reader.getAttribValue(AttributeName.name);
                        reader.getAttribValue(AttributeName.type);
                        // One AccessorParam per param, so buffer.params counts the accessor's
                        // params.
                        dsc.add(new AccessorParam());
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case vertices: {
                ParamList pv = new ParamList();
                pv.id = reader.getAttribValue(AttributeName.id);
                this.currentGeometry().vertices = pv;
                break;
            }
            case polylist: {
                PolylistReader instance = new PolylistReader();
                instance.material = reader.getAttribValue(AttributeName.material);
                Integer count = ColladaReader2.parseIntOrNull(reader.getAttribValue(AttributeName.count));
                if (count != null) {
                    instance.count = count;
                }
                this.currentGeometry().primitives.add(instance);
                break;
            }
            case input: {
                InputRef ref = new InputRef();
                ref.semantic = SourceSemantic.parse(reader.getAttribValue(AttributeName.semantic));
                ref.sourceId = reader.getAttribValue(AttributeName.source);
                Integer d = ColladaReader2.parseIntOrNull(reader.getAttribValue(AttributeName.offset));
                // Negative offsets are ignored, keeping the input's default offset.
                if ((d != null) && (d >= 0)) {
                    ref.offset = d;
                }
                d = ColladaReader2.parseIntOrNull(reader.getAttribValue(AttributeName.set));
                if (d != null) {
                    ref.set = d;
                }
                // The parent element decides where the input goes: a sampler's INPUT or OUTPUT
                // slot, the vertices element, the current primitive, or the current controller's
                // morph, joints or weights.
                switch ((ElementType) reader.getTagAt(1)) {
                    case sampler:
                        if (ref.semantic == SourceSemantic.INPUT) {
                            this.currentSampler().input = ref;
                        } else if (ref.semantic == SourceSemantic.OUTPUT) {
                            this.currentSampler().output = ref;
                        }
                        break;
                    case vertices:
                        this.currentGeometry().vertices.inputs.add(ref);
                        break;
                    case polylist:
                    case triangles:
                    case polygons:
                        this.currentPrimitive().inputs.add(ref);
                        break;
                    case targets:
                        this.currentController().morph.inputs.add(ref);
                        break;
                    case joints:
                        this.currentController().skin.jointInputs.add(ref);
                        break;
                    case vertex_weights:
                        this.currentController().skin.weights.inputs.add(ref);
                        break;
                    default:
                        break;
                }
                break;
            }
            case vcount: {
                switch ((ElementType) reader.getTagAt(1)) {
                    case polylist: {
                        PolylistReader vw = (PolylistReader) this.currentPrimitive();
                        if (vw.ints == null) {
                            // The reader is created once, sized by the count attribute of the
                            // polylist or vertex_weights, and restarted for each vcount element.
                            vw.ints = new IntReader(vw.count);
                        }
                        vw.ints.start();
                        break;
                    }
                    case vertex_weights: {
                        SkinWeightReader vw = this.currentController().skin.weights;
                        if (vw.ints == null) {
                            vw.ints = new IntReader(vw.count);
                        }
                        vw.ints.start();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case p: {
                IndexedReader instance = this.currentPrimitive();
                // build() prepares the primitive's data reader before its text arrives; a
                // primitive left without one gets no index data.
                instance.build();
                if (instance.data != null) {
                    instance.data.start();
                }
                break;
            }
            case v: {
                SkinWeightReader w = this.currentController().skin.weights;
                // Same pattern for skin weights: the reader is prepared and started before the v
                // text is fed.
                w.build();
                if (w.data != null) {
                    w.data.start();
                }
                break;
            }
            case triangles:
            case polygons: {
                IndexedReader instance;
                if (element == ElementType.polygons) {
                    instance = new PolygonsReader();
                } else {
                    instance = new TrianglesReader();
                }
                instance.material = reader.getAttribValue(AttributeName.material);
                Integer count = ColladaReader2.parseIntOrNull(reader.getAttribValue(AttributeName.count));
                if (count != null) {
                    instance.count = count;
                }
                this.currentGeometry().primitives.add(instance);
                break;
            }
            case controller: {
                ControllerData cm = new ControllerData();
                cm.id = reader.getAttribValue(AttributeName.id);
                this.controllers.add(cm);
                break;
            }
            case morph: {
                MorphData2 md = new MorphData2();
                md.source = reader.getAttribValue(AttributeName.source);
                this.currentController().morph = md;
                break;
            }
            case skin: {
                SkinData2 skd = new SkinData2();
                skd.source = reader.getAttribValue(AttributeName.source);
                this.currentController().skin = skd;
                break;
            }
            case IDREF_array:
            case Name_array:
            case float_array: {
                SourceArray fl = new SourceArray(element);
                reader.getAttribValue(AttributeName.id);
                Integer count = ColladaReader2.parseIntOrNull(reader.getAttribValue(AttributeName.count));
                if (count != null) {
                    fl.count = count;
                }
                this.currentSource().readers = fl;
                switch ((ElementType) reader.getTagAt(1)) {
                    case source: {
                        switch (element) {
                            case IDREF_array:
                            case Name_array: {
                                if (fl.stringReader == null) {
                                    fl.stringReader = new StringReader(fl.count);
                                }
                                fl.stringReader.start();
                                break;
                            }
                            case float_array: {
                                if (fl.floatReader == null) {
                                    fl.floatReader = new FloatReader(fl.count);
                                }
                                fl.floatReader.start();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case bind_shape_matrix: {
                ControllerData cd = this.currentController();
                if (cd.skin.bindShape == null) {
                    cd.skin.bindShape = new FloatReader(16);
                }
                cd.skin.bindShape.start();
                break;
            }
            case vertex_weights: {
                SkinWeightReader weight = new SkinWeightReader();
                // A missing or unparsable count attribute gives null here.
                weight.count = ColladaReader2.parseIntOrNull(reader.getAttribValue(AttributeName.count));
                this.currentController().skin.weights = weight;
                break;
            }
            case node: {
                ColladaDocument vn = new ColladaDocument();
                vn.id = reader.getAttribValue(AttributeName.id);
                vn.sid = reader.getAttribValue(AttributeName.sid);
                vn.name = reader.getAttribValue(AttributeName.name);
                vn.type = reader.getAttribValue(AttributeName.type);
                // A nested node joins its parent's children; a top-level node goes to libraryNodes
                // or sceneNodes depending on its parent element.
                if (!this.nodeStack.isEmpty()) {
                    ((ColladaDocument) this.nodeStack.peek()).children.add(vn);
                } else {
                    switch ((ElementType) reader.getTagAt(1)) {
                        case library_nodes:
                            this.libraryNodes.add(vn);
                            break;
                        default:
                            this.sceneNodes.add(vn);
                            break;
                    }
                }
                this.nodeStack.push(vn);
                break;
            }
            case translate:
            case rotate:
            case scale:
            case matrix: {
                // The transform's sid waits on the node until its values arrive in
                // parseTagContains.
                this.currentNode().pendingName = reader.getAttribValue(AttributeName.sid);
                break;
            }
            case instance_node: {
                InstanceRef ref = new InstanceRef();
                ref.url = reader.getAttribValue(AttributeName.url);
                this.currentNode().instanceNode = ref;
                break;
            }
            case instance_geometry: {
                NodeStack refStack = new NodeStack();
                refStack.id = reader.getAttribValue(AttributeName.url);
                this.currentNode().geometryInstances.add(refStack);
                break;
            }
            case instance_material: {
                ValueNode vn = new ValueNode();
                vn.sid = reader.getAttribValue(AttributeName.symbol);
                vn.type = reader.getAttribValue(AttributeName.target);
                // Three levels up is the instance_geometry or instance_controller, across
                // bind_material and technique_common; the binding joins the latest geometry
                // instance or the controller instance.
                switch ((ElementType) reader.getTagAt(3)) {
                    case instance_geometry: {
                        this.currentNode().currentStack().items.add(vn);
                        break;
                    }
                    case instance_controller: {
                        this.currentNode().controller.items.add(vn);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case bind_vertex_input: {
                ValueNode binding;
                // bind_vertex_input sits one level deeper, under instance_material, and attaches
                // to that element's latest binding.
                switch ((ElementType) reader.getTagAt(4)) {
                    case instance_geometry:
                        binding = this.currentNode().currentStack().top();
                        break;
                    case instance_controller:
                        binding = this.currentNode().controller.top();
                        break;
                    default:
                        binding = null;
                        break;
                }
                if (binding != null) {
                    ParamDecl param = new ParamDecl();
                    // semantic holds the texcoord name an effect uses, and input_set the set that
                    // readFaces picks for the diffuse texture.
                    param.name = reader.getAttribValue(AttributeName.semantic);
                    SourceSemantic.parse(reader.getAttribValue(AttributeName.input_semantic));
                    param.index = ParserUtils.parseInt(reader.getAttribValue(AttributeName.input_set));
                    binding.children.add(param);
                }
                break;
            }
            case instance_controller: {
                NodeStack ref = new NodeStack();
                ref.id = reader.getAttribValue(AttributeName.url);
                this.currentNode().controller = ref;
                break;
            }
            case texture: {
                // texture names a newparam sid or image id, and texcoord names the coordinate
                // binding.
                String symbol = reader.getAttribValue(AttributeName.texture),
                        texCoords = reader.getAttribValue(AttributeName.texcoord);
                if (symbol == null) {
                    break;
                }
                switch ((ElementType) reader.getTagAt(1)) {
                    case diffuse: {
                        MaterialInfo ei = this.currentEffect();
                        // Diffuse keeps both values; readFaces uses the texcoord name to choose
                        // the diffuse coordinate set.
                        ei.name = symbol;
                        ei.effect = texCoords;
                        break;
                    }
                    case specular: {
                        this.currentEffect().path = symbol;
                        break;
                    }
                    case bump: {
                        this.currentEffect().technique = symbol;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case source: {
                InputDesc src = new InputDesc();
                // Every source goes to the global list for currentSource, and also to the owner
                // found one level up.
                src.id = reader.getAttribValue(AttributeName.id);
                this.sources.add(src);
                switch ((ElementType) reader.getTagAt(1)) {
                    case animation: {
                        this.currentAnimation().sources.add(src);
                        break;
                    }
                    case mesh: {
                        this.currentGeometry().sources.add(src);
                        break;
                    }
                    case morph: {
                        this.currentController().morph.sources.add(src);
                        break;
                    }
                    case skin: {
                        this.currentController().skin.sources.add(src);
                        break;
                    }
                    default:
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
