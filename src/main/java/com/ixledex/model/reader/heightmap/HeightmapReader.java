/*
 * Turns an image into terrain: each pixel becomes a grid vertex whose height comes from the
 * pixel's first channel, and each grid cell becomes two triangles. read decodes the image, sizes a
 * grid of chunks from the face limit in the settings and builds each chunk with buildChunk;
 * neighbouring chunks share a border row or column of vertices. When lighting is on, face normals
 * are summed per vertex, the sums are exchanged across chunk borders by the stitch methods, and
 * then normalized. All chunks become geometry of one mesh with one standard material, which gets a
 * diffuse map when a texture stream is given.
 */
package com.ixledex.model.reader.heightmap;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;

import java.io.IOException;

/** Reads a heightmap image and converts it to a model.
 */
public final class HeightmapReader implements IModelReader {

    /**
     * Chunk size in grid cells and number of chunks per axis, set by read before any chunk is
     * built; buildChunk and the count helpers rely on them.
     */
    private int chunkWidth;
    private int chunkHeight;
    private int chunksX;
    private int chunksY;
    /**
     * Scratch vectors reused by every computeFaceNormal call on this instance.
     */
    private final Vec3 tmpVertexA = new Vec3();
    private final Vec3 tmpVertexB = new Vec3();
    private final Vec3 tmpVertexC = new Vec3();
    private final Vec3 tmpEdgeA = new Vec3();
    private final Vec3 tmpEdgeB = new Vec3();
    /**
     * Reset at the start of each read from the settings; they decide whether chunks allocate
     * texture coordinates and normals.
     */
    private boolean hasTexCoords = false;
    private boolean hasNormals = false;


    /** @return Number of vertices in the horizontal direction for given chunk. */
    private int chunkVertexCountX(int vertexColumn, int chunkX) {
        // Every chunk but the last spans chunkWidth + 1 vertices, sharing its last column with the
        // next chunk; the last takes what remains of the width passed in, which callers pass as
        // the image width. Example: width 257, chunkWidth 31, 8 chunks gives the last chunk base
        // 217 and 40 vertices.
        int chunkBaseX = chunkX * chunkWidth;
        int chunkCountX = chunkWidth + 1;
        if (chunkX == chunksX - 1) {
            chunkCountX = vertexColumn - chunkBaseX;
        }
        return chunkCountX;
    }


    /**
     * Vertex counts follow the same rule as chunkVertexCountX and chunkVertexCountY, so the stitch
     * methods index the same vertices that are built here.
     */
    private final GeometryData buildChunk(ITexture heightmap, ModelReaderSettings settings, int chunkX, int chunkY) {
        final Vec3 vec3 = new Vec3();
        final Vec2 tc = new Vec2();
        final Vec3 normal = new Vec3();
        final Face face = new Face();
        int heightmapWidth = heightmap.getWidth();
        int heightmapHeight = heightmap.getHeight();
        float terrainHeight = settings.heightmapHeight;
        float gridX = settings.heightmapGridWidth;
        float gridZ = settings.heightmapGridDepth;
        int chunkBaseX = chunkX * chunkWidth;
        int chunkBaseY = chunkY * chunkHeight;
        int chunkCountX = chunkWidth + 1;
        int chunkCountY = chunkHeight + 1;
        if (chunkX == chunksX - 1) {
            chunkCountX = heightmapWidth - chunkBaseX;
        }
        if (chunkY == chunksY - 1) {
            chunkCountY = heightmapHeight - chunkBaseY;
        }

        // Build vertices (positions, texCoords and normals)
        VertexData vertices = new VertexData();
        vertices.positions = new Vec3Array(chunkCountX * chunkCountY);
        if (hasTexCoords) {
            vertices.texCoords = new Vec2Array(chunkCountX * chunkCountY);
        }
        if (hasNormals) {
            // Calculate normals (based on all adjacent faces)
            vertices.normals = new Vec3Array(chunkCountX * chunkCountY);
        }
        int vertexIndex = 0;
        for (int z = chunkBaseY; z < chunkBaseY + chunkCountY; ++z) {
            for (int x = chunkBaseX; x < chunkBaseX + chunkCountX; ++x) {
                // Height is the pixel's first channel masked to 0..255 and scaled so 255 maps to
                // settings.heightmapHeight; with a height of 10, a value of 51 gives 2. Rows are
                // read bottom-up, so z = 0 samples the image's last row.
                vec3.set(x * gridX,
                        (heightmap.getChannel(0, 0, 0, x, (heightmapHeight - 1) - z, 0) & 0xff)
                            * terrainHeight / 255.0F, z * gridZ);
                vertices.positions.set(vertexIndex, vec3);
                if (hasTexCoords) {
                    // Texture coordinates span 0..1 across the whole image rather than the chunk,
                    // so a texture continues across chunk borders; v runs from 1 at z = 0 down to
                    // 0 at the last row.
                    float u = (float)x / (heightmapWidth - 1);
                    float v = 1f - (float)z / (heightmapHeight - 1);
                    tc.set(u, v);
                    vertices.texCoords.set(vertexIndex, tc);
                }
                ++vertexIndex;
            }
        }

        // Build faces
        int triangles = ((chunkCountX - 1) * 2) * (chunkCountY - 1);
        Faces faces = new Faces(triangles);
        int faceIndex = 0;
        for (int row = 0; row < chunkCountY - 1; ++row) {
            for (int col = 0; col < chunkCountX - 1; ++col) {
                // Vertices are stored row by row, so i10 is one row further than i00, i11 one
                // column further, and i01 the diagonal corner.
                int i00 = (row * chunkCountX + col);
                int i10 = i00 + chunkCountX;
                int i11 = (row * chunkCountX + col) + 1;
                int i01 = i11 + chunkCountX;

                face.set(i00, i10, i11);
                faces.set(faceIndex++, face);

                face.set(i10, i01, i11);
                faces.set(faceIndex++, face);

                // computeFaceNormal returns unit normals, so each vertex accumulates the sum of
                // its adjacent triangles' unit normals; read normalizes the sums after stitching.
                if (hasNormals) {
                    computeFaceNormal(vertices.positions, i00, i10, i11, normal);
                    vertices.normals.add(i00, normal);
                    vertices.normals.add(i10, normal);
                    vertices.normals.add(i11, normal);

                    computeFaceNormal(vertices.positions, i10, i01, i11, normal);
                    vertices.normals.add(i10, normal);
                    vertices.normals.add(i01, normal);
                    vertices.normals.add(i11, normal);
                }
            }
        }
        return new GeometryData(new FaceData(faces, vertices), 0);
    }


    /**
     * Across a vertical border the last column of chunk chunkX and the first column of chunkX + 1
     * hold the same grid vertices; each side receives the other's accumulated sum. Running it for
     * every border before the Y pass means corner vertices end with the sum from all four chunks.
     */
    private void stitchChunksX(int heightmapWidth, int heightmapHeight, GeometryData[] chunks, int chunkX, int chunkY) {
        GeometryData chunk0 = chunks[chunksX * chunkY + chunkX + 0];
        GeometryData chunk1 = chunks[chunksX * chunkY + chunkX + 1];
        final Vec3 n0 = new Vec3();
        final Vec3 n1 = new Vec3();
        int chunk0CountX = chunkVertexCountX(heightmapWidth, chunkX + 0);
        int chunk1CountX = chunkVertexCountX(heightmapWidth, chunkX + 1);
        int chunkCountY = chunkVertexCountY(heightmapHeight, chunkY);

        Vec3Array chunk0Normals = chunk0.getVertices().normals;
        Vec3Array chunk1Normals = chunk1.getVertices().normals;
        for (int row = 0; row < chunkCountY; ++row) {
            int i0 = row * chunk0CountX + (chunk0CountX - 1);
            int i1 = row * chunk1CountX + 0;
            // Both sums are read before either is updated, so each side adds the other's
            // pre-stitch sum rather than one already increased.
            chunk0Normals.get(i0, n0);
            chunk1Normals.get(i1, n1);
            chunk0Normals.add(i0, n1);
            chunk1Normals.add(i1, n0);
        }
    }


    /**
     * Vertical counterpart of chunkVertexCountX: chunkHeight + 1 rows, or the remaining rows for
     * the last chunk row.
     */
    private int chunkVertexCountY(int heightmapHeight, int chunkY) {
        int chunkBaseY = chunkY * chunkHeight;
        int chunkCountY = chunkHeight + 1;
        if (chunkY == chunksY - 1) {
            chunkCountY = heightmapHeight - chunkBaseY;
        }
        return chunkCountY;
    }


    private void stitchChunksY(int heightmapWidth, int heightmapHeight, GeometryData[] chunks, int chunkX, int chunkY) {
        // The chunk below in the row-major array is one full row of chunks, chunksX entries,
        // further on.
        GeometryData chunk0 = chunks[chunksX * chunkY + chunkX];
        GeometryData chunk1 = chunks[chunksX * (chunkY + 1) + chunkX];
        final Vec3 n0 = new Vec3();
        final Vec3 n1 = new Vec3();
        int chunkCountX = chunkVertexCountX(heightmapWidth, chunkX);
        int chunkCountY = chunkVertexCountY(heightmapHeight, chunkY);
        Vec3Array chunk0Normals = chunk0.getVertices().normals;
        Vec3Array chunk1Normals = chunk1.getVertices().normals;
        for (int col = 0; col < chunkCountX; ++col) {
            // The upper chunk's last vertex row is matched with the lower chunk's first row; both
            // chunks are in the same chunk column, so they share chunkCountX.
            int vertexA = (chunkCountY - 1) * chunkCountX + col;
            int vertexB = (0) * chunkCountX + col;
            chunk0Normals.get(vertexA, n0);
            chunk1Normals.get(vertexB, n1);
            chunk0Normals.add(vertexA, n1);
            chunk1Normals.add(vertexB, n0);
        }
    }


    /**
     * Normal of the triangle as the cross product of edges A-B and A-C, normalized into out.
     */
    private final void computeFaceNormal(Vec3Array vertices, int indexA, int indexB, int indexC, Vec3 out) {
        vertices.get(indexA, tmpVertexA);
        vertices.get(indexB, tmpVertexB);
        vertices.get(indexC, tmpVertexC);
        tmpEdgeA.subtract(tmpVertexA, tmpVertexB);
        tmpEdgeB.subtract(tmpVertexA, tmpVertexC);
        out.cross(tmpEdgeA, tmpEdgeB);
        out.normalize();
    }


    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        // Accepts any stream the texture loader can decode, whatever its extension.
        return TextureIO.get().isReadSupported(settings.stream);
    }


    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        Stream stream = settings.stream;

        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());
        // A texture stream turns on texture coordinates; any lighting mode other than None turns
        // on normals.
        hasTexCoords = settings.textureStream != null;
        hasNormals = settings.lighting != LightingMode.None;

        // Read heightmap
        ITexture heightmap = TextureIO.get().readTexture(stream);
        if (heightmap == null) {
            throw new IOException("Not an image: " + stream.getPath());
        }
        settings.fireStreamAccess_(stream);
        float gridX = settings.heightmapGridWidth;
        float gridZ = settings.heightmapGridDepth;
        int maxFaces = settings.heightmapOctreeMaxFaces;
        int heightmapWidth = heightmap.getWidth();
        int heightmapHeight = heightmap.getHeight();

        if (maxFaces > 0) {
            // Two triangles per grid cell: size chunks to hold about maxFaces faces, following the grid's aspect ratio.
            float aspect = gridX / gridZ;
            // With chunkHeight = chunkWidth / aspect, 2 * chunkWidth * chunkHeight comes to about
            // maxFaces; for maxFaces 2000 and aspect 1, chunkWidth and chunkHeight are both 31,
            // giving 1922 faces per chunk.
            chunkWidth = (int)MathFunc.sqrt((maxFaces * aspect) / 2);
            // Compute chunk height from chunk width using the aspect ratio.
            chunkHeight = (int)(chunkWidth / aspect);
            // The cell count is divided by the chunk size and rounded, at least 1; the last chunk
            // absorbs the remainder: 256 cells / 31 is 8.26, so 8 chunks.
            chunksX = Math.max(1, (int)Math.round((heightmapWidth - 1) / (float)chunkWidth));
            chunksY = Math.max(1, (int)Math.round((heightmapHeight - 1) / (float)chunkHeight));
        } else {
            // Without a face limit the whole image is one chunk.
            chunkWidth = heightmapWidth - 1;
            chunkHeight = heightmapHeight - 1;
            chunksX = 1;
            chunksY = 1;
        }

        // Chunks are stored row-major at index chunksX * y + x, the layout the stitch methods
        // index into.
        GeometryData[] chunks = new GeometryData[chunksX * chunksY];
        int chunkIndex = 0;
        for (int y = 0; y < chunksY; ++y) {
            for (int x = 0; x < chunksX; ++x) {
                chunks[chunkIndex++] = buildChunk(heightmap, settings, x, y);
            }
        }

        // Stitch normals together where the chunks connect
        if (hasNormals) {
            // Stitching needs every chunk built and works on raw sums, so it runs before the
            // normals are normalized.
            for (int y = 0; y < chunksY; ++y) {
                for (int x = 0; x < chunksX - 1; ++x) {
                    stitchChunksX(heightmapWidth, heightmapHeight, chunks, x, y);
                }
            }
            for (int y = 0; y < chunksY - 1; ++y) {
                for (int x = 0; x < chunksX; ++x) {
                    stitchChunksY(heightmapWidth, heightmapHeight, chunks, x, y);
                }
            }

            for (GeometryData chunk : chunks) {
                Vec3Array normals = chunk.getVertices().normals;
                for (int i = 0; i < normals.length; ++i) {
                    normals.normalize(i);
                }
            }
        }

        // This is the model's last material, which gets the diffuse map further down.
        model.addMaterial(new MaterialStandard());
        Mesh hmMesh = new Mesh();
        hmMesh.name = "heightmap";
        for (GeometryData chunk : chunks) {
            if (hasNormals) {
                Vec3Array normals = chunk.getVertices().normals;
                for (int i = 0; i < normals.length; ++i) {
                    normals.normalize(i);
                }
            }
            hmMesh.addGeometry(chunk);
        }

        model.getMeshes().add(hmMesh);
        model.setCullBackFace(true, true);
        if (hasTexCoords) {
            Map map = new Map(Map.MapType.Diffuse);
            // The map references the texture by the name the settings derive from the texture
            // stream, and that stream's folder is added to the texture finder's search folders.
            map.setTexture(model.assets, settings.textureName(settings.textureStream.getName()));
            if (settings.textureStream != null) {
                model.assets.getTextureFinder().addFolder(settings.textureStream.getLocation());
            }
            model.getMaterial(model.getNumMaterials() - 1).getSurfaceDefault().getMapList().put(map);
        }
        settings.postProcess(model);
    }
}
