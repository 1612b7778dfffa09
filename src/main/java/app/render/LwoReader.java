/*
 * Parses a big-endian LWO FORM chunk into an LwoModelLoader. The public read method walks the
 * top-level chunks, turns each tag into an LwoSceneData.ChunkId and fills the current layer (a
 * SurfaceDef) with points, vertex maps, polygons, tags, clips and surfaces. The private helpers
 * each parse one chunk body from chunk.position up to chunk.end, reading nested sub-chunk headers
 * where the format nests. Every parser shares the reader field and each FormChunk's position and
 * end. After each sub-chunk, finishChunk skips any unread bytes and advances the parent, so the
 * next header starts at the right offset. Tags with no matching enum constant become UNKNOWN and
 * are skipped.
 */
package app.render;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

/**
 * Decodes Lightwave object (LWO) streams into the loader's object graph.
 */
public final class LwoReader {
    /**
     * The stream that every helper reads from. It must be assigned before read is called, because
     * nothing here creates it.
     */
    public BigEndianChunkReader reader;

    /**
     * Passed to the LwoModelLoader constructor when read starts.
     */
    public String fileName;

    /**
     * Returns current when a layer already exists. Otherwise it creates a SurfaceDef and registers
     * it in loader.layers, so chunks that come before any LAYR still have a target. Callers store
     * the result back into their local layer, so later chunks reuse that same layer.
     */
    private static LwoSceneData.SurfaceDef getLayerOrCreate(LwoModelLoader loader, LwoSceneData.SurfaceDef current) {
        if (current == null) {
            current = new LwoSceneData.SurfaceDef();
            loader.layers.add(current);
        }

        return current;
    }

    /**
     * Skips whatever a handler left unread in child, then lets advancePosition account for child
     * within parent. The parent loops test parent.position < parent.end, so leaving out the
     * advance would stall or misalign the next header read.
     */
    private void finishChunk(BigEndianChunkReader.FormChunk parent, BigEndianChunkReader.FormChunk child) throws IOException {
        reader.skipRemaining(child);
        BigEndianChunkReader.advancePosition(parent, child);
    }

    /**
     * Reads strings back to back until the chunk is used up, keeping stream order. An empty chunk
     * gives an empty Array.
     */
    private Array readStringList(BigEndianChunkReader.FormChunk chunk) throws IOException {
        Array list = new Array();
        while (chunk.position < chunk.end) {
            String text = reader.readString(chunk);
            list.add(text);
        }

        return list;
    }

    /**
     * Reads a four-character type tag, then polygon records until the chunk ends. Each record is a
     * 16-bit word followed by that many variable-length vertex indices.
     */
    private LwoSceneData.Mapping readMapping(BigEndianChunkReader.FormChunk chunk) throws IOException {
        String tag = reader.readFourCC(chunk);
        LwoSceneData.Mapping parsed = new LwoSceneData.Mapping();

        LwoSceneData.MapTarget target;
        try {
            // Enum.valueOf throws IllegalArgumentException for a tag with no constant. Catching
            // RuntimeException maps such tags to UNKNOWN instead of aborting the parse.
            target = LwoSceneData.MapTarget.valueOf(tag);
        } catch (RuntimeException ex) {
            target = LwoSceneData.MapTarget.UNKNOWN;
        }
        parsed.kind = target;
        parsed.indices = new Array();

        while (chunk.position < chunk.end) {
            int packed = reader.readUnsignedShort(chunk);

            LwoSceneData.PolygonIndices face = new LwoSceneData.PolygonIndices();
            // Only the low 10 bits count vertices and the upper 6 bits are dropped. For example,
            // 0x0403 is 1027, and 1027 & 1023 = 3 vertices.
            int vertexCount = packed & 1023;
            face.vertices = new int[vertexCount];
            for (int i = 0; i < vertexCount; i++) {
                int idx = reader.readVariableInt(chunk);
                face.vertices[i] = idx;
            }

            parsed.indices.add(face);
        }

        return parsed;
    }

    /**
     * Reads a leading variable-length index, then sub-chunks until the end. PRE and POST fill
     * indices[0] and indices[1]. Each KEY appends a new VertexBuffer and makes it current, and
     * each SPAN fills that current key's values.
     */
    private LwoSceneData.VertexGroup readEnvelope(BigEndianChunkReader.FormChunk chunk) throws IOException {
        LwoSceneData.VertexGroup envl = new LwoSceneData.VertexGroup();
        int index = reader.readVariableInt(chunk);
        // Slot 0 holds the PRE value and slot 1 the POST value. Both stay 0 when the sub-chunk is
        // absent.
        envl.indices = new int[2];
        envl.vertexList = new Array();

        LwoSceneData.VertexBuffer currentKey = null;

        while (chunk.position < chunk.end) {
            // Sub-chunk headers come straight from reader. The finishChunk call at the bottom of
            // the loop then charges the sub-chunk's bytes to chunk.
            BigEndianChunkReader.FormChunk sub = reader.readSubChunkHeader();
            LwoSceneData.EnvelopeChunk subId;
            try {
                // The tag is trimmed so that four-character tags padded with spaces can match the
                // enum constant names.
                subId = LwoSceneData.EnvelopeChunk.valueOf(sub.tag.trim());
            } catch (RuntimeException ex) {
                subId = LwoSceneData.EnvelopeChunk.UNKNOWN;
            }

            switch (subId) {
                case NAME -> {
                    reader.readString(sub);
                }

                case PRE -> {
                    int preValue = reader.readUnsignedShort(sub);
                    envl.indices[0] = preValue;
                }
                case POST -> {
                    int postValue = reader.readUnsignedShort(sub);
                    envl.indices[1] = postValue;
                }
                case KEY -> {
                    currentKey = new LwoSceneData.VertexBuffer();
                    float time = reader.readFloatBits(sub);
                    float curveValue = reader.readFloatBits(sub);
                    envl.vertexList.add(currentKey);
                }
                case SPAN -> {
                    // A SPAN refines the most recent KEY, so a SPAN before any KEY in this
                    // envelope throws instead of writing into nothing.
                    if (currentKey == null) {
                        throw new IOException("A 'KEY' chunk must be read before.");
                    }

                    String spanTag = reader.readFourCC(sub);
                    LwoSceneData.SpanType curveType;
                    try {
                        curveType = LwoSceneData.SpanType.valueOf(spanTag);
                    } catch (RuntimeException ex) {
                        curveType = LwoSceneData.SpanType.UNKNOWN;
                    }

                    // Counts the whole 4-byte floats left after the span tag. For example, 12
                    // remaining bytes give 3, and 14 bytes also give 3, because the division drops
                    // the remainder.
                    int payloadFloats = (sub.end - sub.position) / 4;

                    // Parse according to SPAN variant
                    switch (curveType) {
                        // TCB spans must carry exactly three floats. Any other count aborts the
                        // whole read with an IOException.
                        case TCB -> {
                            if (payloadFloats != 3) {
                                throw new IOException("This chunk must contains 3 floats, number of floats present is: " + payloadFloats);
                            }
                            currentKey.values = new float[3];
                            currentKey.values[0] = reader.readFloatBits(sub);
                            currentKey.values[1] = reader.readFloatBits(sub);
                            currentKey.values[2] = reader.readFloatBits(sub);
                        }

                        // These variants take a variable number of parameters, so every remaining
                        // float is stored.
                        case HERM, BEZI, BEZ2 -> {
                            currentKey.values = new float[payloadFloats];
                            for (int i = 0; i < payloadFloats; i++) {
                                currentKey.values[i] = reader.readFloatBits(sub);
                            }
                        }

                        // LINE and STEP carry no parameters. Any payload is an error, and the
                        // key's values are left unset.
                        case LINE, STEP -> {
                            if (payloadFloats != 0) {
                                throw new IOException("This chunk must contains no floats, number of floats present is: " + payloadFloats);
                            }
                        }

                        default -> {
                            skip(sub);
                        }
                    }

                    // Runs after every variant so bytes beyond the last whole float, or an unknown
                    // variant's payload, are consumed before finishChunk.
                    skip(sub);
                }

                default -> {
                    skip(sub);
                }
            }

            finishChunk(chunk, sub);
        }

        return envl;
    }

    /**
     * Reads a four-character kind tag, then pairs until the chunk ends. Each pair is a
     * variable-length start from readVariableInt followed by a 16-bit end from readUnsignedShort.
     */
    private LwoSceneData.SurfaceWeights readSurfaceWeights(BigEndianChunkReader.FormChunk chunk) throws IOException {
        String kind = reader.readFourCC(chunk);
        LwoSceneData.SurfaceWeights ptag = new LwoSceneData.SurfaceWeights();

        LwoSceneData.DescriptorKind d;
        try {
            d = LwoSceneData.DescriptorKind.valueOf(kind);
        } catch (RuntimeException ex) {
            d = LwoSceneData.DescriptorKind.UNKNOWN;
        }
        ptag.kind = d;
        ptag.entries = new Array();

        while (chunk.position < chunk.end) {
            LwoSceneData.IndexRange r = new LwoSceneData.IndexRange();
            r.start = reader.readVariableInt(chunk);
            r.end = reader.readUnsignedShort(chunk);
            ptag.entries.add(r);
        }

        return ptag;
    }

    /**
     * Reads a 32-bit index, then sub-chunks. A STIL sub-chunk supplies path; with no STIL, path
     * stays null, and with several, the last one wins.
     */
    private LwoSceneData.ClipRef readClipRef(BigEndianChunkReader.FormChunk chunk) throws IOException {
        LwoSceneData.ClipRef tag = new LwoSceneData.ClipRef();
        tag.index = reader.readInt(chunk);
        tag.path = null;

        while (chunk.position < chunk.end) {
            BigEndianChunkReader.FormChunk kind = reader.readSubChunkHeader();

            LwoSceneData.ImageKind marker;
            try {
                marker = LwoSceneData.ImageKind.valueOf(kind.tag);
            } catch (RuntimeException ex) {
                marker = LwoSceneData.ImageKind.UNKNOWN;
            }
            switch (marker) {
                case STIL ->
                    tag.path = reader.readString(kind);

                default ->
                    skip(kind);
            }

            finishChunk(chunk, kind);
        }

        return tag;
    }

    /**
     * Builds a MaterialStandard whose name is the first string. The second string is kept only
     * when it is non-empty and differs from the first. The sub-chunks then adjust the default
     * SurfaceStandard. DIFF and SPEC scale whatever baseColor holds when they are read, so their
     * result depends on COLR coming first in the stream.
     */
    private LwoSceneData.SurfaceMaterial readSurfaceMaterial(BigEndianChunkReader.FormChunk chunk) throws IOException {
        LwoSceneData.SurfaceMaterial material = new LwoSceneData.SurfaceMaterial();
        MaterialStandard surfaceMat = new MaterialStandard();
        SurfaceStandard standard = surfaceMat.getSurfaceDefault();
        material.material = surfaceMat;

        surfaceMat.setName(reader.readString(chunk));
        material.name = reader.readString(chunk);
        if (material.name.equals(material.material.getName()) || material.name.length() == 0) {
            material.name = null;
        }

        // White is the default, so a DIFF or SPEC that arrives before any COLR scales 1.0 per
        // channel.
        Color4 baseColor = new Color4(1f, 1f, 1f, 1f);
        while (chunk.position < chunk.end) {
            BigEndianChunkReader.FormChunk sub = reader.readSubChunkHeader();

            LwoSceneData.SurfaceAttribute attr;
            try {
                attr = LwoSceneData.SurfaceAttribute.valueOf(sub.tag);
            } catch (RuntimeException ex) {
                attr = LwoSceneData.SurfaceAttribute.UNKNOWN;
            }
            switch (attr) {
                case RIMG -> {
                    // Reading the index moves the sub-chunk position forward; finishChunk skips
                    // whatever is left.
                    int k = reader.readVariableInt(sub);
                }

                case TIMG -> {
                    int k = reader.readVariableInt(sub);
                }

                case COLR -> {
                    float r = reader.readFloatBits(sub);
                    float g = reader.readFloatBits(sub);
                    float b = reader.readFloatBits(sub);
                    int mode = reader.readVariableInt(sub);
                    // Alpha is fixed at 1 here; only red, green and blue come from the stream.
                    baseColor = new Color4(r, g, b, 1.0f);
                }

                case ALPH -> {
                    int k = reader.readUnsignedShort(sub);
                    float v = reader.readFloatBits(sub);
                }

                case SPEC -> {
                    float diffuse = reader.readFloatBits(sub);
                    int blend = reader.readVariableInt(sub);
                    // Each channel is baseColor times the factor, clamped to [0, 1]. For example,
                    // COLR (0.5, 1, 0.2) with a factor of 1.5 gives (0.75, 1, 0.3), since 1.5 is
                    // clamped to 1.
                    standard.specular.r = MathFunc.clamp(baseColor.r * diffuse, 0, 1);
                    standard.specular.g = MathFunc.clamp(baseColor.g * diffuse, 0, 1);
                    standard.specular.b = MathFunc.clamp(baseColor.b * diffuse, 0, 1);
                }

                case TRAN -> {
                    float diffuse = reader.readFloatBits(sub);
                    // Skips the rest of the sub-chunk before storing the float read first.
                    skip(sub);
                    standard.setTransparency(diffuse);
                }

                case DIFF -> {
                    float diffuse = reader.readFloatBits(sub);
                    int blend = reader.readVariableInt(sub);
                    standard.diffuse.r = MathFunc.clamp(baseColor.r * diffuse, 0, 1);
                    standard.diffuse.g = MathFunc.clamp(baseColor.g * diffuse, 0, 1);
                    standard.diffuse.b = MathFunc.clamp(baseColor.b * diffuse, 0, 1);
                }

                case SMAN -> {
                    float angle = reader.readFloatBits(sub);
                    // The SMAN float is stored directly in material.amount.
                    material.amount = angle;
                }

                case BLOK -> {
                    // A null result means the block produced no usable texture, so nothing is
                    // added to channels.
                    LwoSceneData.TextureProjection tex = readTextureProjection(sub);
                    if (tex != null) {
                        material.channels.add(tex);
                    }
                }

                default -> {
                    skip(sub);
                }
            }

            finishChunk(chunk, sub);
        }

        return material;
    }

    /**
     * A block opens with a header sub-chunk whose tag gives the TextureKind. That header holds a
     * string and then its own sub-chunks, where CHAN picks the Map type. A texture survives only
     * if the first header sub-chunk is a CHAN naming a listed channel, and the kind is IMAP. On
     * every other path the block is consumed and null is returned.
     */
    private LwoSceneData.TextureProjection readTextureProjection(BigEndianChunkReader.FormChunk chunk) throws IOException {
        LwoSceneData.TextureProjection texture = new LwoSceneData.TextureProjection();
        BigEndianChunkReader.FormChunk subChannel = reader.readSubChunkHeader();

        LwoSceneData.TextureKind type;
        try {
            type = LwoSceneData.TextureKind.valueOf(subChannel.tag);
        } catch (RuntimeException ex) {
            type = LwoSceneData.TextureKind.UNKNOWN;
        }

        // The header's leading string is read so the header's sub-chunks start at the right
        // offset.
        reader.readString(subChannel);

        while (subChannel.position < subChannel.end) {
            BigEndianChunkReader.FormChunk marker = reader.readSubChunkHeader();
            LwoSceneData.TextureChannel i;
            try {
                i = LwoSceneData.TextureChannel.valueOf(marker.tag);
            } catch (RuntimeException ex) {
                i = LwoSceneData.TextureChannel.UNKNOWN;
            }
            switch (i) {
                case ENAB -> {
                    int enabled = reader.readUnsignedShort(marker);
                }

                case CHAN -> {
                    String chan = reader.readFourCC(marker);
                    LwoSceneData.MaterialProperty j;
                    try {
                        j = LwoSceneData.MaterialProperty.valueOf(chan);
                    } catch (RuntimeException ex) {
                        j = LwoSceneData.MaterialProperty.UNKNOWN;
                    }

                    switch (j) {
                        // COLR and DIFF both give a Diffuse map. A channel not listed leaves map
                        // null, which triggers the early exit below.
                        case COLR, DIFF -> {
                            texture.map = new Map(Map.MapType.Diffuse);
                        }
                        case TRAN -> {
                            texture.map = new Map(Map.MapType.Opacity);
                        }
                        case LUMI -> {
                            texture.map = new Map(Map.MapType.Emission);
                        }
                        case SPEC -> {
                            texture.map = new Map(Map.MapType.Specular);
                        }
                        case REFL -> {
                            texture.map = new Map(Map.MapType.Reflect);
                        }
                        case BUMP -> {
                            texture.map = new Map(Map.MapType.Height);
                        }
                        case RIND -> {
                            texture.map = new Map(Map.MapType.Refract);
                        }
                    }
                }

                case OPAC -> {
                    int fx = reader.readUnsignedShort(marker);
                    float value = reader.readFloatBits(marker);
                    int env = reader.readVariableInt(marker);
                }

                default -> {
                    skip(marker);
                }
            }

            finishChunk(subChannel, marker);

            // Checked after each header sub-chunk, so a first sub-chunk that is not a recognised
            // CHAN ends the parse here.
            if (texture.map == null) {
                skip(subChannel);
                // Skips the header remainder, charges the header to the block, then skips the
                // block. The caller's finishChunk then finds the block fully consumed.
                finishChunk(chunk, subChannel);
                skip(chunk);
                texture = null;
                break;
            }
        }

        // Null marks the early exit; the header and block were already consumed above.
        if (texture == null) {
            return texture;
        }

        // The header loop ended normally, so the header's bytes are charged to the block here.
        finishChunk(chunk, subChannel);

        // An empty header leaves no map to attach
        if (texture.map == null) {
            skip(chunk);
            return null;
        }

        // IMAP and PROC blocks carry a second sub-chunk right after the header.
        if (type == LwoSceneData.TextureKind.IMAP || type == LwoSceneData.TextureKind.PROC) {
            BigEndianChunkReader.FormChunk subChannel2 = reader.readSubChunkHeader();

            LwoSceneData.TextureMapKind idx;
            try {
                idx = LwoSceneData.TextureMapKind.valueOf(subChannel2.tag);
            } catch (RuntimeException ex) {
                idx = LwoSceneData.TextureMapKind.UNKNOWN;
            }

            // Each TMAP entry is resolved to an UnusedKind and then skipped whole.
            if (idx == LwoSceneData.TextureMapKind.TMAP) {
                while (subChannel2.position < subChannel2.end) {
                    BigEndianChunkReader.FormChunk marker = reader.readSubChunkHeader();

                    LwoSceneData.UnusedKind i;
                    try {
                        i = LwoSceneData.UnusedKind.valueOf(marker.tag);
                    } catch (RuntimeException ex) {
                        i = LwoSceneData.UnusedKind.UNKNOWN;
                    }
                    switch (i) {
                        default:
                            break;
                    }

                    skip(marker);
                    finishChunk(subChannel2, marker);
                }
            } else {
                // A second sub-chunk that is not TMAP is skipped as one unit.
                skip(subChannel2);
            }

            finishChunk(chunk, subChannel2);
        }

        // For IMAP, the remaining sub-chunks set the image index, the wrap scales, the axis and
        // the PROJ value, which is stored in blendMode.
        if (type == LwoSceneData.TextureKind.IMAP) {
            while (chunk.position < chunk.end) {
                BigEndianChunkReader.FormChunk marker = reader.readSubChunkHeader();

                LwoSceneData.ImageMapProperty idx;
                try {
                    idx = LwoSceneData.ImageMapProperty.valueOf(marker.tag);
                } catch (RuntimeException ex) {
                    idx = LwoSceneData.ImageMapProperty.UNKNOWN;
                }

                switch (idx) {
                    case IMAG -> {
                        texture.index = reader.readVariableInt(marker);
                    }
                    case WRPW -> {
                        texture.scaleX = reader.readFloatBits(marker);
                        int env = reader.readVariableInt(marker);
                    }
                    case WRPH -> {
                        texture.scaleY = reader.readFloatBits(marker);
                        int env = reader.readVariableInt(marker);
                    }
                    case AXIS -> {
                        int axis = reader.readUnsignedShort(marker);
                        texture.axis = axis;
                    }
                    case PROJ -> {
                        texture.blendMode = reader.readUnsignedShort(marker);
                    }
                    case UNKNOWN -> {
                        skip(marker);
                    }
                    default -> {
                        skip(marker);
                    }
                }

                finishChunk(chunk, marker);
            }
        } else {
            // Every kind other than IMAP, including PROC, reaches this branch, consumes the rest
            // of the block and yields null.
            skip(chunk);
            texture = null;
        }

        return texture;
    }

    private void skip(BigEndianChunkReader.FormChunk chunk) throws IOException {
        reader.skipRemaining(chunk);
    }

    /**
     * Accepts indices in [0, length) and returns the index so it can be used inline. For example,
     * with length 8, index 7 passes, while 8 or -1 throws an IOException.
     */
    private static int checkIndex(int index, int length) throws IOException {
        if (index < 0 || index >= length) {
            throw new IOException("Vertex index out of range: " + index + ", number of vertices is: " + length);
        }
        return index;
    }

    /**
     * Reads top-level chunks until the FORM body is used up. layer starts null and tracks the
     * layer that later chunks attach to. LAYR always starts a new layer. PNTS, POLS, ENVL, CLIP
     * and SURF create a layer if none exists yet, while VMAP, VMAD and PTAG skip their chunk when
     * their prerequisite is missing.
     */
    public final LwoModelLoader read(BigEndianChunkReader.FormChunk chunk) throws IOException {
        LwoModelLoader loader = new LwoModelLoader(fileName);
        LwoSceneData.SurfaceDef layer = null;

        while (chunk.position < chunk.end) {
            BigEndianChunkReader.FormChunk itr = reader.readFormHeader();

            LwoSceneData.ChunkId key;
            try {
                key = LwoSceneData.ChunkId.valueOf(itr.tag);
            } catch (RuntimeException ex) {
                key = LwoSceneData.ChunkId.UNKNOWN;
            }

            switch (key) {
                case LAYR -> {
                    layer = new LwoSceneData.SurfaceDef();
                    layer.imageIndex = reader.readUnsignedShort(itr);
                    layer.layerIndex = reader.readUnsignedShort(itr);
                    // The pivot is read so the name that follows starts at the right offset.
                    Vec3 layerPivot = new Vec3(reader.readFloatBits(itr), reader.readFloatBits(itr), reader.readFloatBits(itr));
                    layer.name = reader.readString(itr);

                    // The ordinal is optional: it is read only when at least 2 bytes remain after
                    // the name, and -1 marks its absence.
                    if (itr.position <= itr.end - 2) {
                        layer.ordinal = reader.readUnsignedShort(itr);
                    } else {
                        layer.ordinal = -1;
                    }

                    loader.layers.add(layer);
                }

                case PNTS -> {
                    layer = getLayerOrCreate(loader, layer);

                    // Only the first PNTS of a layer is kept; later ones in the same layer are
                    // skipped whole.
                    if (layer.block != null) {
                        skip(itr);
                    } else {
                        // Each point takes three 4-byte floats. For example, 120 bytes give 10
                        // points, and finishChunk skips any leftover bytes.
                        int count = (itr.end - itr.position) / 12;

                        LwoSceneData.SurfaceBlock block = new LwoSceneData.SurfaceBlock();
                        block.head = new LwoSceneData.PropertyValue();
                        block.head.name = null;
                        block.head.value = new Vec3Array(count);

                        Vec3 vertex = new Vec3();
                        for (int i = 0; i < count; i++) {
                            // The z component is negated, which mirrors the model through the xy
                            // plane and switches the handedness of the coordinates.
                            vertex.set(
                                    reader.readFloatBits(itr),
                                    reader.readFloatBits(itr),
                                    -reader.readFloatBits(itr)
                            );

                            ((Vec3Array) block.head.value).set(i, vertex);
                        }

                        layer.block = block;
                    }
                }

                case VMAP -> {
                    // Vertex maps are sized by the layer's point count, so a VMAP before any PNTS
                    // in the current layer is skipped.
                    if (layer == null || layer.block == null || layer.block.head == null) {
                        skip(itr);
                        break;
                    }

                    LwoSceneData.SurfaceBlock block = layer.block;
                    // Trimming lets padded tags such as RGB followed by a space match the enum
                    // constant.
                    String type = reader.readFourCC(itr).trim();
                    // This 16-bit field is read so the name string that follows starts at the
                    // right offset.
                    int processing = reader.readUnsignedShort(itr);
                    String name = reader.readString(itr);

                    LwoSceneData.VertexMapType k;
                    try {
                        k = LwoSceneData.VertexMapType.valueOf(type);
                    } catch (RuntimeException ex) {
                        k = LwoSceneData.VertexMapType.UNKNOWN;
                    }

                    switch (k) {
                        case WGHT -> {
                            LwoSceneData.PropertyValue weights = new LwoSceneData.PropertyValue();
                            weights.name = name;
                            // One Float slot per point. Points the map does not list stay null,
                            // and any index outside the point count throws.
                            weights.value = new Float[((Vec3Array) block.head.value).length];

                            while (itr.position < itr.end) {
                                int vertex = reader.readVariableInt(itr);
                                float weight = reader.readFloatBits(itr);
                                ((Float[]) weights.value)[checkIndex(vertex, ((Float[]) weights.value).length)] = weight;
                            }

                            block.children.add(weights);
                        }

                        case RGB -> {
                            byte[] rgb = new byte[4];
                            // The alpha byte is fixed at 0xFF once, because only bytes 0 to 2 are
                            // overwritten per entry.
                            rgb[3] = (byte) 0xFF;

                            // block.tail is replaced outright, so a later RGB or RGBA map in the
                            // same layer overwrites an earlier one.
                            block.tail = new LwoSceneData.PropertyValue();
                            block.tail.name = name;
                            // Created from 4 and the point count, matching the 4-byte arrays set
                            // per point below.
                            block.tail.value = new VecByteArray(4, ((Vec3Array) block.head.value).length);

                            while (itr.position < itr.end) {
                                int vertex = reader.readVariableInt(itr);
                                // Each float channel is converted with Color4.floatToByte before
                                // storing.
                                rgb[0] = Color4.floatToByte(reader.readFloatBits(itr));
                                rgb[1] = Color4.floatToByte(reader.readFloatBits(itr));
                                rgb[2] = Color4.floatToByte(reader.readFloatBits(itr));
                                ((VecByteArray) block.tail.value).set(checkIndex(vertex, ((Vec3Array) block.head.value).length), rgb);
                            }
                        }

                        case RGBA -> {
                            byte[] rgba = new byte[4];

                            block.tail = new LwoSceneData.PropertyValue();
                            block.tail.name = name;
                            block.tail.value = new VecByteArray(4, ((Vec3Array) block.head.value).length);

                            while (itr.position < itr.end) {
                                int vertex = reader.readVariableInt(itr);
                                rgba[0] = Color4.floatToByte(reader.readFloatBits(itr));
                                rgba[1] = Color4.floatToByte(reader.readFloatBits(itr));
                                rgba[2] = Color4.floatToByte(reader.readFloatBits(itr));
                                rgba[3] = Color4.floatToByte(reader.readFloatBits(itr));
                                ((VecByteArray) block.tail.value).set(checkIndex(vertex, ((Vec3Array) block.head.value).length), rgba);
                            }
                        }

                        // Per-point texture coordinates go into a Vec2Array sized by the point
                        // count, appended to block.properties. Several TXUV maps therefore
                        // accumulate instead of replacing each other.
                        case TXUV -> {
                            Vec2 uv = new Vec2();

                            LwoSceneData.PropertyValue texCoords = new LwoSceneData.PropertyValue();
                            texCoords.name = name;
                            texCoords.value = new Vec2Array(((Vec3Array) block.head.value).length);

                            while (itr.position < itr.end) {
                                int w = reader.readVariableInt(itr);
                                uv.set(
                                        reader.readFloatBits(itr),
                                        reader.readFloatBits(itr)
                                );
                                ((Vec2Array) texCoords.value).set(checkIndex(w, ((Vec3Array) block.head.value).length), uv);
                            }

                            block.properties.add(texCoords);
                        }

                        default -> {
                            skip(itr);
                        }
                    }
                }

                // VMAD holds values keyed per polygon corner, not per point. Each entry is stored
                // under IntPair(vertex, w), where w is the first index read and vertex the second,
                // so the stored order is the reverse of the stream order.
                case VMAD -> {
                    if (layer == null || layer.block == null || layer.block.head == null) {
                        skip(itr);
                        break;
                    }

                    // The layer's PolygonRef is created lazily and then shared by every later VMAD
                    // chunk in that layer.
                    LwoSceneData.PolygonRef block = layer.polygonTag;
                    if (block == null) {
                        block = new LwoSceneData.PolygonRef();
                        layer.polygonTag = block;
                    }

                    String type = reader.readFourCC(itr).trim();
                    // This 16-bit field is read so the name that follows starts at the right
                    // offset.
                    int vertexIndex = reader.readUnsignedShort(itr);
                    String name = reader.readString(itr);

                    LwoSceneData.VertexMapType k;
                    try {
                        k = LwoSceneData.VertexMapType.valueOf(type);
                    } catch (RuntimeException ex) {
                        k = LwoSceneData.VertexMapType.UNKNOWN;
                    }

                    switch (k) {
                        case TXUV -> {
                            LwoSceneData.SurfaceAttributes texCoords = new LwoSceneData.SurfaceAttributes();
                            texCoords.name = name;
                            texCoords.values = new HashMap<LwoSceneData.IntPair, Object>();

                            while (itr.position < itr.end) {
                                int w = reader.readVariableInt(itr);
                                int vertex = reader.readVariableInt(itr);
                                Vec2 uv = new Vec2(
                                        reader.readFloatBits(itr),
                                        reader.readFloatBits(itr)
                                );
                                texCoords.values.put(new LwoSceneData.IntPair(vertex, w), uv);
                            }

                            // TXUV maps accumulate in polygons, while RGB and RGBA below replace
                            // block.surface, so the last color map read wins.
                            block.polygons.add(texCoords);
                        }

                        case RGB -> {
                            LwoSceneData.SurfaceAttributes colorMap = new LwoSceneData.SurfaceAttributes();
                            colorMap.name = name;
                            colorMap.values = new HashMap<LwoSceneData.IntPair, Object>();

                            while (itr.position < itr.end) {
                                int w = reader.readVariableInt(itr);
                                int vertex = reader.readVariableInt(itr);
                                Color4 color = new Color4(
                                        reader.readFloatBits(itr),
                                        reader.readFloatBits(itr),
                                        reader.readFloatBits(itr),
                                        1.0f
                                );
                                colorMap.values.put(new LwoSceneData.IntPair(vertex, w), color);
                            }

                            block.surface = colorMap;
                        }

                        case RGBA -> {
                            LwoSceneData.SurfaceAttributes colorMap = new LwoSceneData.SurfaceAttributes();
                            colorMap.name = name;
                            colorMap.values = new HashMap<LwoSceneData.IntPair, Object>();

                            while (itr.position < itr.end) {
                                int w = reader.readVariableInt(itr);
                                int vertex = reader.readVariableInt(itr);
                                Color4 color = new Color4(
                                        reader.readFloatBits(itr),
                                        reader.readFloatBits(itr),
                                        reader.readFloatBits(itr),
                                        reader.readFloatBits(itr)
                                );
                                colorMap.values.put(new LwoSceneData.IntPair(vertex, w), color);
                            }

                            block.surface = colorMap;
                        }

                        case WGHT -> {
                            LwoSceneData.SurfaceAttributes weightMap = new LwoSceneData.SurfaceAttributes();
                            weightMap.name = name;
                            weightMap.values = new HashMap<LwoSceneData.IntPair, Object>();

                            while (itr.position < itr.end) {
                                int w = reader.readVariableInt(itr);
                                int vertex = reader.readVariableInt(itr);
                                float v = reader.readFloatBits(itr);
                                weightMap.values.put(new LwoSceneData.IntPair(vertex, w), v);
                            }
                        }

                        default -> {
                            skip(itr);
                        }
                    }
                }

                // Each POLS adds a new Mapping to the layer. A following PTAG attaches to the most
                // recent one.
                case POLS -> {
                    layer = getLayerOrCreate(loader, layer);
                    LwoSceneData.Mapping collection = readMapping(itr);
                    layer.entries.add(collection);
                }

                case PTAG -> {
                    // PTAG needs a preceding POLS in the current layer; without one, the chunk is
                    // skipped.
                    if (layer == null || layer.entries.isEmpty()) {
                        skip(itr);
                        break;
                    }

                    // The last entry is always a Mapping, because only POLS adds to entries in
                    // this method.
                    LwoSceneData.Mapping collection = (LwoSceneData.Mapping) layer.entries.get(layer.entries.size() - 1);
                    LwoSceneData.SurfaceWeights ptag = readSurfaceWeights(itr);
                    collection.values.add(ptag);
                }

                case TAGS -> {
                    // Only the first TAGS chunk is kept; later ones are skipped whole.
                    if (loader.strings != null) {
                        skip(itr);
                        break;
                    }

                    loader.strings = readStringList(itr);
                }

                case ENVL -> {
                    layer = getLayerOrCreate(loader, layer);
                    // readEnvelope still checks KEY and SPAN order and span payload sizes, and can
                    // throw an IOException.
                    readEnvelope(itr);
                }

                case CLIP -> {
                    layer = getLayerOrCreate(loader, layer);

                    LwoSceneData.ClipRef tag = readClipRef(itr);
                    layer.extras.add(tag);
                }

                case SURF -> {
                    layer = getLayerOrCreate(loader, layer);

                    LwoSceneData.SurfaceMaterial desc = readSurfaceMaterial(itr);
                    layer.subEntries.add(desc);
                }

                default -> {
                    skip(itr);
                }
            }

            // Charges each top-level chunk to the FORM and skips bytes that a case left unread,
            // including after the break in the skip branches.
            finishChunk(chunk, itr);
        }

        // An empty FORM body returns the loader with no layers added.
        return loader;
    }
}
