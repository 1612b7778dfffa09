/*
 * Loads MD3 model parts. loadPart checks the little-endian header, turns each kept frame's tags
 * into transform keys spaced FRAME_TIME apart and stores them in the caller's cache. It then reads
 * every surface into a mesh, and when there is more than one frame, each frame becomes a morph
 * frame on that mesh. loadSkin and loadShader later assign materials by mesh name or by the
 * shader-derived material name, so they only act on parts that loadPart has already read. linkTag
 * reads the same cache, so the parent must have been loaded with a non-null cache before its
 * children are linked.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.md3.Md3Animation;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Quake 3 MD3 loading for Md3Reader (little-endian files): one mesh per surface, with a morph key per
 * frame when animated; tags kept per part so that linkTag can hang a part on its parent's tag; skins,
 * weapon shaders and the character's animation.cfg.
 */
public final class Md3Loader
{
    /** seconds between two MD3 frames on the parts' timeline */
    static final float FRAME_TIME = 1f / 15f;

    public final ModelReaderSettings settings;

    public Md3Loader(ModelReaderSettings settings)
    {
        this.settings = settings;
    }

    /**
     * Resolves Default into a concrete mode: a positive smooth angle selects SmoothAngle,
     * otherwise PerVertex. Any explicitly chosen mode is returned unchanged.
     */
    private LightingMode lighting()
    {
        final LightingMode lighting = settings.lighting;
        if (lighting != LightingMode.Default)
            return lighting;
        return settings.lightingSmoothAngle > 0 ? LightingMode.SmoothAngle : LightingMode.PerVertex;
    }

    /**
     * Reads an MD3 part into the model. Its tags (name to one transform key per frame) go into cache
     * under the model, when a cache is given.
     */
    public void loadPart(Model model, Stream stream, HashMap cache) throws IOException
    {
        // Every int, float and short in an MD3 is little-endian, so the reader is created with
        // that order.
        final ByteInputStream in = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
        in.open();
        settings.fireStreamAccess_(stream);
        // Declared outside the try so the default animation, which is created after the stream is
        // closed, can still use the count.
        final int frameCount;
        try
        {
            final String ident = in.readString(4);
            final int version = in.readInt();
            // The magic and version are checked before any offset is trusted for seeking.
            if (!"IDP3".equals(ident) || version != 15)
                throw new IOException("Not an MD3 file (version 15): " + stream.getPath());
            in.readStringNullTerminatedFixedLength(64);
            in.readInt(); // flags
            final int fileFrames = in.readInt();
            final int tagCount = in.readInt();
            final int surfaceCount = in.readInt();
            in.readInt(); // skins
            in.readInt(); // frames offset
            final int tagsOffset = in.readInt();
            final int surfacesOffset = in.readInt();
            // Without animation at most one frame is kept: a 40-frame file loads only frame 0, and
            // a 0-frame file keeps none.
            frameCount = settings.animated ? fileFrames : Math.min(fileFrames, 1);

            // tags: frame by frame, tagCount each of name, origin and three axes
            in.seek(tagsOffset);
            final HashMap<String, KeyFrame> tags = new HashMap<String, KeyFrame>();
            final float[] values = new float[12];
            // Every stored tag record is read, but records of frames at or past frameCount are
            // discarded by the continue below.
            for (int f = 0; f < fileFrames; f++)
            {
                for (int t = 0; t < tagCount; t++)
                {
                    final String name = in.readStringNullTerminatedFixedLength(64);
                    in.readFloats(values, 0, 12);
                    if (f >= frameCount)
                        continue;
                    final Mat4x4 matrix = new Mat4x4();
                    // The three axes fill rows 0-2, 4-6 and 8-10 of m, and the origin fills 12-14.
                    // For example, axis 1 component 2 goes to m[6] from values[8].
                    for (int axis = 0; axis < 3; axis++)
                        for (int c = 0; c < 3; c++)
                            matrix.m[axis * 4 + c] = values[3 + axis * 3 + c];
                    for (int c = 0; c < 3; c++)
                        matrix.m[12 + c] = values[c];
                    KeyFrame keys = tags.get(name);
                    if (keys == null)
                        tags.put(name, keys = new KeyFrame(frameCount));
                    // A key's time is its frame number times FRAME_TIME, so frame 3 is keyed at
                    // 0.2 s.
                    keys.insert(f * FRAME_TIME, new Transform().setMatrix(matrix));
                }
            }
            // The tags are keyed by this Model instance, and linkTag looks them up with the same
            // instance as the parent.
            if (cache != null)
                cache.put(model, tags);

            // Surfaces are chained: each surface's length field gives where the next one starts,
            // so the start accumulates.
            int surfaceStart = surfacesOffset;
            for (int s = 0; s < surfaceCount; s++)
            {
                // readSurface seeks around inside the surface, so the reader must be repositioned
                // at each surface's start.
                in.seek(surfaceStart);
                surfaceStart += readSurface(model, in, surfaceStart, frameCount);
            }
        }
        finally
        {
            in.close();
        }
        // A default clip is added only when more than one frame was kept and the model has no
        // default clip yet. Ten frames end at 9 × 1/15 = 0.6 s.
        if (frameCount > 1 && model.getAnimation(ModelReaderSettings.DEFAULT_ANIM_NAME) == null)
        {
            final Animation animation = new Animation();
            animation.name = ModelReaderSettings.DEFAULT_ANIM_NAME;
            animation.end = (frameCount - 1) * FRAME_TIME;
            model.addAnimation(animation);
            model.getAnimationContext().setAnimation(animation);
        }
    }

    /** Reads one surface as a mesh; returns the surface's byte length. */
    private int readSurface(Model model, ByteInputStream in, int start, int frameCount) throws IOException
    {
        // All offsets in the surface header are relative to the surface's start, which is why
        // every seek below adds start.
        in.readInt(); // ident
        final String name = in.readStringNullTerminatedFixedLength(64);
        in.readInt(); // flags
        in.readInt(); // frames
        final int shaderCount = in.readInt();
        final int vertexCount = in.readInt();
        final int triangleCount = in.readInt();
        final int trianglesOffset = in.readInt();
        final int shadersOffset = in.readInt();
        final int texCoordsOffset = in.readInt();
        final int verticesOffset = in.readInt();
        final int length = in.readInt();

        // Only the first shader name is read; any further shaders are not used.
        String shader = null;
        if (shaderCount > 0)
        {
            in.seek(start + shadersOffset);
            shader = in.readStringNullTerminatedFixedLength(64);
        }
        in.seek(start + trianglesOffset);
        final int[] triangles = new int[triangleCount * 3];
        for (int t = 0; t < triangleCount; t++)
        {
            // stored as corners 0, 2, 1: the file's front faces wind the other way
            triangles[t * 3] = in.readInt();
            triangles[t * 3 + 2] = in.readInt();
            triangles[t * 3 + 1] = in.readInt();
        }
        in.seek(start + texCoordsOffset);
        // One texture-coordinate array is built and shared by every frame's VertexData.
        final Vec2Array texCoords = new Vec2Array(vertexCount);
        final Vec2 st = new Vec2();
        for (int v = 0; v < vertexCount; v++)
        {
            st.x = in.readFloat();
            st.y = in.readFloat();
            texCoords.set(v, st);
        }
        in.seek(start + verticesOffset);
        final ArrayList<VertexData> frames = new ArrayList<VertexData>();
        final Vec3 position = new Vec3();
        // Vertex records are frame-major: vertexCount records of four shorts for frame 0, then the
        // same for frame 1, and so on.
        for (int f = 0; f < frameCount; f++)
        {
            final VertexData frame = new VertexData();
            frame.positions = new Vec3Array(vertexCount);
            frame.texCoords = texCoords;
            for (int v = 0; v < vertexCount; v++)
            {
                // Positions are fixed point in 1/64 units, so a stored 128 becomes 2.0.
                position.x = in.readShort() / 64f;
                position.y = in.readShort() / 64f;
                position.z = in.readShort() / 64f;
                in.readShort(); // packed normal: normals are made from the faces
                frame.positions.set(v, position);
            }
            frames.add(frame);
        }

        // Surfaces with no shader, or an empty shader name, use material 0.
        int materialIndex = 0;
        if (shader != null && shader.length() > 0)
            materialIndex = material(model, shader);
        final GeometryIndexed geometry = new GeometryIndexed(lighting(), false);
        geometry.setFaces(triangles, triangles, null, null, true, materialIndex);
        if (lighting() == LightingMode.SmoothAngle || lighting() == LightingMode.SmoothGroupAndAngle)
            geometry.setSmoothAngle(settings.lightingSmoothAngle);
        final Mesh mesh = new Mesh();
        mesh.name = name;
        final boolean animated = frames.size() > 1;
        // The last argument is true only on the final fill of this geometry: here for a static
        // surface, or at the last frame in the loop below for an animated one.
        geometry.fillGeometry(mesh, frames.get(0), !animated);
        if (animated)
        {
            // Frame meshes are matched to the base mesh's geometries by index g, so every fill
            // must produce geometries in the same count and order.
            final Array geometries = mesh.getGeometries();
            for (int f = 0; f < frames.size(); f++)
            {
                final Mesh frameMesh = new Mesh();
                geometry.fillGeometry(frameMesh, frames.get(f), f == frames.size() - 1);
                for (int g = 0; g < geometries.size(); g++)
                {
                    final VertexData vertices = ((GeometryData)geometries.get(g)).getVertices();
                    if (vertices.morph == null)
                        vertices.morph = new MorphData();
                    // Frame 0 is also added as a morph frame, at time 0, next to the base geometry
                    // built from it.
                    vertices.morph.addFrame(f * FRAME_TIME, ((GeometryData)frameMesh.getGeometries().get(g)).getVertices());
                }
            }
        }
        model.getMeshes().add(mesh);
        // The caller adds this length to the surface start to find the next surface.
        return length;
    }

    /** The index of the material of the given texture path, added with a diffuse map when new. */
    private int material(Model model, String texturePath)
    {
        // The material name is derived from the texture path, so surfaces that share a texture
        // reuse one material.
        final String name = ModelReaderSettings.materialName(texturePath, true, true);
        int index = Utils.getMaterialIndex(model, name);
        if (index < 0)
        {
            final MaterialStandard material = new MaterialStandard(name);
            final Map diffuse = new Map(Map.MapType.Diffuse);
            diffuse.setTexture(model.assets, settings.textureName(texturePath));
            material.getSurfaceDefault().getMapList().put(diffuse);
            // The material count read before adding is the new material's index.
            index = model.getNumMaterials();
            model.addMaterial(material);
        }
        return index;
    }

    /** Gives each mesh named surface the material of texture. */
    private void setSurfaceMaterial(Model model, String surface, String texture)
    {
        // material() creates the material if needed; its name then serves as the material key of
        // the matching geometries.
        final String name = model.getMaterial(material(model, texture)).getName();
        for (int i = 0; i < model.getMeshes().size(); i++)
        {
            final Mesh mesh = (Mesh)model.getMeshes().get(i);
            // Surface names match without regard to case, and every geometry of every matching
            // mesh is updated.
            if (surface.equalsIgnoreCase(mesh.name))
            {
                for (int g = 0; g < mesh.getGeometries().size(); g++)
                    ((GeometryData)mesh.getGeometries().get(g)).setMaterialKey(name);
            }
        }
    }

    /** Puts the texture as the diffuse map of the material made for the named shader. */
    private void setShaderTexture(Model model, String shader, String texture)
    {
        final int index = Utils.getMaterialIndex(model, ModelReaderSettings.materialName(shader, true, true));
        // Nothing happens when no surface used this shader (there is no material with the derived
        // name) or when the material is not a MaterialStandard.
        if (index < 0 || !(model.getMaterial(index) instanceof MaterialStandard))
            return;
        final Map diffuse = new Map(Map.MapType.Diffuse);
        diffuse.setTexture(model.assets, settings.textureName(texture));
        ((MaterialStandard)model.getMaterial(index)).getSurfaceDefault().getMapList().put(diffuse);
    }

    /**
     * Reads a .skin file ("surface,texture" lines; tag lines have no texture) and sets the part's
     * surface materials. The level (quality) is already part of the mesh file names; skins are shared.
     */
    public void loadSkin(Model model, String skinPath, String level) throws IOException
    {
        final Stream stream = new Stream(skinPath);
        try
        {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream.open(true)));
            settings.fireStreamAccess_(stream);
            String line;
            while ((line = reader.readLine()) != null)
            {
                final int comma = line.indexOf(',');
                // Skips lines with no comma, and lines where the comma comes first, which leaves
                // an empty surface name.
                if (comma <= 0)
                    continue;
                final String texture = line.substring(comma + 1).trim();
                // Tag lines such as a name followed only by a comma have an empty texture and are
                // skipped.
                if (texture.length() > 0)
                    setSurfaceMaterial(model, line.substring(0, comma).trim(), texture);
            }
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Reads a shader script ("name { ... map texture ... }") and gives the meshes whose shader was
     * name the first map texture of its block.
     */
    public void loadShader(Model model, String path) throws IOException
    {
        final Stream stream = new Stream(path);
        try
        {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream.open(true)));
            settings.fireStreamAccess_(stream);
            String line, shader = null, texture = null;
            int depth = 0;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.startsWith("//") || line.length() == 0)
                    continue;
                // Braces are recognised only when they stand alone on a line.
                if (line.equals("{"))
                    depth++;
                else if (line.equals("}"))
                {
                    // The block's first map texture is applied only when the brace that returns
                    // depth to 0 closes a block that had both a name and a map.
                    if (--depth == 0 && shader != null && texture != null)
                        setShaderTexture(model, shader, texture);
                    if (depth == 0)
                        shader = texture = null;
                }
                else if (depth == 0)
                    shader = line;
                else if (texture == null && line.toLowerCase().startsWith("map "))
                    texture = line.substring(4).trim();
            }
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Reads animation.cfg: one "first count looping fps" line per animation in Md3Animation order.
     * BOTH_ clips go to both parts, TORSO_ clips to the upper part, LEGS_ clips to the lower part,
     * whose frames the file numbers after the torso's.
     */
    public static void loadAnimationConfig(BufferedReader reader, Model upper, Model lower) throws IOException
    {
        final Md3Animation[] clips = Md3Animation.values();
        final int[][] entries = new int[clips.length][];
        int count = 0;
        String line;
        // Reading stops once one entry per Md3Animation value has been collected; any later lines
        // are ignored.
        while (count < clips.length && (line = reader.readLine()) != null)
        {
            final int comment = line.indexOf("//");
            final String[] fields = (comment >= 0 ? line.substring(0, comment) : line).trim().split("\\s+");
            // Blank lines split to a single field and are rejected by the length test before
            // charAt is reached. Lines such as "sex m" fail the digit test.
            if (fields.length < 4 || !Character.isDigit(fields[0].charAt(0)))
                continue;
            entries[count++] = new int[] {Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                Integer.parseInt(fields[2]), Integer.parseInt(fields[3])};
        }
        if (count < clips.length)
            throw new IOException("animation.cfg lists " + count + " of " + clips.length + " animations");
        // Legs frames in the file follow the torso clips. If TORSO_GESTURE starts at 90 and
        // LEGS_WALKCR at 153, legsSkip is 63, so LEGS_WALKCR maps to frame 90 of the legs part.
        final int legsSkip = entries[Md3Animation.LEGS_WALKCR.ordinal()][0]
            - entries[Md3Animation.TORSO_GESTURE.ordinal()][0];
        for (int i = 0; i < clips.length; i++)
        {
            final String name = clips[i].name();
            final boolean legs = name.startsWith("LEGS_");
            final int first = entries[i][0] - (legs ? legsSkip : 0);
            final Animation animation = new Animation();
            animation.name = name;
            animation.start = first * FRAME_TIME;
            // The end is the clip's last frame; a count of 0 gives end equal to start.
            animation.end = (first + Math.max(entries[i][1] - 1, 0)) * FRAME_TIME;
            // the last 'looping' frames loop
            animation.loop = (first + entries[i][1] - entries[i][2]) * FRAME_TIME;
            if (!legs)
                upper.addAnimation(animation);
            if (!name.startsWith("TORSO_"))
                lower.addAnimation(legs ? animation : animation.clone());
        }
    }

    /**
     * Hangs child on the parent's tag: the child's transform keys are the tag's, so it follows the
     * parent's animation.
     */
    public void linkTag(Model parent, Model child, String tagName, HashMap cache) throws IOException
    {
        // The cache must be the one passed to loadPart for the parent; a missing cache, part or
        // tag all end in the IOException below.
        final HashMap tags = cache != null ? (HashMap)cache.get(parent) : null;
        final KeyFrame keys = tags != null ? (KeyFrame)tags.get(tagName) : null;
        if (keys == null)
            throw new IOException("Missing MD3 tag " + tagName + " in " + parent.name);
        // The keys are cloned so the child owns its transforms, separate from the cached ones.
        child.setTransforms(keys.clone());
        parent.addChild(child);
    }
}
