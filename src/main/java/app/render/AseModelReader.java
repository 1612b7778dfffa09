/*
 * Reads an ASCII scene export from a shared tokenizer, one brace-delimited block per call, and
 * turns its keywords into materials, meshes and splines. Callers are expected to run
 * parseMaterials before parseMesh. parseMaterials fills a map from {material index, submaterial
 * index} arrays to the model's material slot, and parseMesh uses that map to rewrite each
 * geometry's material key when its object block closes. Each parse loop consumes tokens until the
 * brace that closes its own block, ignoring keywords it does not know. Positions pass through
 * readVec3, which reorders axes, and the scratch fields at the end of the class are reused for
 * every vertex and color entry.
 */
package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.GeometryIndexed.FaceDescription;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

public final class AseModelReader
{
    /**
     * Supplies texture name mapping and lighting options, read by parseMap, parseMaterial and
     * parseMesh.
     */
    public final ModelReaderSettings settings;
    /**
     * Single token source shared by every parse method, so each call resumes exactly where the
     * previous one stopped.
     */
    public final FileTokenizer tokenizer;

    public AseModelReader(ModelReaderSettings settings, FileTokenizer tokenizer)
    {
        this.settings = settings;
        this.tokenizer = tokenizer;
    }

    /**
     * Reads one map block such as *MAP_DIFFUSE, filling texture, tiling and offset from the
     * keywords it knows and skipping any other token. The map is added to the material's default
     * surface only if a *BITMAP set a texture name; otherwise null is returned and nothing is
     * added, which parseMaterial relies on for the bump case.
     */
    private Map parseMap(Model model, MaterialStandard mat, MapType type) throws IOException
    {
        Map map = new Map(type);
        // Counts braces so the loop stops at the brace closing this block: for "{ { } }" the count
        // goes 1, 2, 1, 0 and stops at 0. A "}" before any "{" drives it to -1, which is logged
        // and also ends the loop. Because of the short-circuit &&, the decrement runs only for "}"
        // tokens.
        int bracketCount = 0;
        while (tokenizer.hasMoreTokens())
        {
            String str = tokenizer.nextString();
            if (str.equals("*BITMAP"))
            {
                map.setTexture(model.assets, settings.textureName(readSpacedString()));
            }
            else if (str.equals("*UVW_U_TILING"))
            {
                map.uTile = tokenizer.nextFloat();
            }
            else if (str.equals("*UVW_V_TILING"))
            {
                map.vTile = tokenizer.nextFloat();
            }
            else if (str.equals("*UVW_U_OFFSET"))
            {
                map.uOffset = tokenizer.nextFloat();
            }
            else if (str.equals("*UVW_V_OFFSET"))
            {
                map.vOffset = tokenizer.nextFloat();
            }
            else if (str.equals("{"))
            {
                ++bracketCount;
            }
            else if (str.equals("}") && --bracketCount <= 0)
            {
                if (bracketCount < 0)
                {
                    Log.println("Missing bracket");
                }
                break;
            }
        }

        // Without a texture the map is dropped, so a block holding only tiling or offset values
        // leaves no trace on the material.
        if (map.getTextureName() == null)
        {
            map = null;
        }
        else
        {
            mat.getSurfaceDefault().getMapList().put(map);
        }
        return map;
    }

    /**
     * Reads three floats and reorders them: the file's first value stays X, its third becomes Y,
     * and its second becomes negated Z, so "1 2 3" gives (1, 3, -2). The passed vector is
     * overwritten and returned, which lets callers pass a scratch object.
     */
    private Vec3 readVec3(Vec3 v3) throws IOException
    {
        float x = tokenizer.nextFloat();
        float z = -tokenizer.nextFloat();
        float y = tokenizer.nextFloat();
        return v3.set(x, y, z);
    }

    private final String readSpacedString() throws IOException
    {
        return tokenizer.nextStringWithSpace(null);
    }

    /**
     * Rewrites each geometry's material key, which holds the face *MESH_MTLID value, into a model
     * material slot, using the object's *MATERIAL_REF. The map is scanned rather than queried
     * because its keys are Integer arrays, which hash and compare by identity, so a freshly built
     * key array would never match.
     */
    private static void assignMaterialKeys(Mesh mesh, int refNo, HashMap materialKeyMap)
    {
        nextGeometry:
        for (GeometryData geom : mesh.getGeometries())
        {
            Set entrySet = materialKeyMap.entrySet();
            for (Iterator iterator = entrySet.iterator(); iterator.hasNext(); )
            {
                Entry entry = (Entry)iterator.next();
                Integer[] mtlRefKey = (Integer[])entry.getKey();
                // First pass looks for an exact {ref, submaterial} match; ref 2 with key 1 looks
                // for {2, 1}.
                if (mtlRefKey[0] == refNo && mtlRefKey[1] == geom.getMaterialKey())
                {
                    geom.setMaterialKey(((Integer)entry.getValue()).intValue());
                    continue nextGeometry;
                }
            }

            // Fallback is the top-level entry {ref, -1}, which parseMaterials registers for each
            // material block it completes, so a key with no matching submaterial takes the parent
            // material's slot.
            for (Iterator iterator1 = entrySet.iterator(); iterator1.hasNext(); )
            {
                Entry entry = (Entry)iterator1.next();
                Integer[] mtlRefKey = (Integer[])entry.getKey();
                if (mtlRefKey[0] == refNo && mtlRefKey[1] == -1)
                {
                    geom.setMaterialKey(((Integer)entry.getValue()).intValue());
                    continue nextGeometry;
                }
            }

            // A geometry with neither match keeps its original key and only produces a log line.
            Log.printf("Material map not found for %s (%d)\n", mesh.toString(), geom.getMaterialKey());
        }
    }

    /**
     * Parses one material block, recursing into *SUBMATERIAL blocks with the same top-level index,
     * and registers the result only when its closing brace is reached. Because a submaterial
     * closes before its parent, it takes an earlier slot: in an empty model, material 0 with
     * submaterials 0 and 1 gives {0,0} to 0, {0,1} to 1 and {0,-1} to 2.
     */
    private void parseMaterial(Model model, HashMap hashmap, int mtlIndex, int subMtlIndex) throws IOException
    {
        MaterialStandard mat = new MaterialStandard();
        SurfaceStandard suf = mat.getSurfaceDefault();
        // Held until the block closes, so the specular scaling works whether
        // *MATERIAL_SHINESTRENGTH comes before or after *MATERIAL_SPECULAR.
        float specular_intensity = 1.0F;
        int bracketCount = 0;
        while (tokenizer.hasMoreTokens())
        {
            String str = tokenizer.nextString();
            if (str.equals("*MATERIAL_NAME"))
            {
                mat.setName(ModelReaderSettings.materialName(readSpacedString()));
            }
            else if (str.equals("*MATERIAL_AMBIENT"))
            {
                suf.ambient.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            }
            else if (str.equals("*MATERIAL_DIFFUSE"))
            {
                suf.diffuse.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            }
            else if (str.equals("*MATERIAL_SPECULAR"))
            {
                suf.specular.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            }
            else if (str.equals("*MATERIAL_SHINE"))
            {
                // The file value is scaled by 128, so 0.25 becomes a shininess of 32.
                suf.setShininess(128F * tokenizer.nextFloat());
            }
            else if (str.equals("*MATERIAL_SHINESTRENGTH"))
            {
                specular_intensity = tokenizer.nextFloat();
            }
            else if (str.equals("*MATERIAL_TWOSIDED"))
            {
                suf.setTwoSided(true);
            }
            else if (str.equals("*MATERIAL_TRANSPARENCY"))
            {
                suf.setTransparency(tokenizer.nextFloat());
            }
            else if (str.equals("*MAP_DIFFUSE"))
            {
                parseMap(model, mat, MapType.Diffuse);
            }
            else if (str.equals("*MAP_BUMP"))
            {
                // A bump map is stored twice: as a Height map through parseMap, then as a clone
                // typed Normal whose texture name is the height name with "#DOT3#" appended and
                // passed again through settings.textureName. The clone is made only when parseMap
                // found a bitmap.
                Map map = parseMap(model, mat, MapType.Height);
                if (map != null)
                {
                    Map nmapTex = (Map) map.clone();
                    nmapTex.type = MapType.Normal;
                    nmapTex.setTexture(model.assets, settings.textureName((new StringBuilder(String.valueOf(nmapTex.getTextureName()))).append("#DOT3#").toString()));
                    suf.getMapList().put(nmapTex);
                }
            }
            else if (str.equals("*MAP_REFLECT"))
            {
                parseMap(model, mat, MapType.Reflect);
            }
            else if (str.equals("*MAP_OPACITY"))
            {
                parseMap(model, mat, MapType.Opacity);
            }
            else if (str.equals("*SUBMATERIAL"))
            {
                int orgSubMtlIndex = tokenizer.nextInt();
                // The submaterial index from the file becomes the second key element, while the
                // parent's index stays the first.
                parseMaterial(model, hashmap, mtlIndex, orgSubMtlIndex);
            }
            else if (str.equals("{"))
            {
                ++bracketCount;
            }
            else if (str.equals("}") && --bracketCount <= 0)
            {
                if (bracketCount < 0)
                {
                    Log.println("Missing bracket");
                }
                // Specular color is scaled by the stored strength and clamped, so 0.9 with
                // strength 2 becomes 1.0. The slot recorded in the map is the material count taken
                // just before addMaterial.
                suf.specular.multiply(suf.specular, specular_intensity).clamp(0F, 1F);
                hashmap.put(new Integer[] {mtlIndex, subMtlIndex}, model.getNumMaterials());
                model.addMaterial(mat);
                break;
            }
        }
    }

    /**
     * Reads one list block and handles only lines starting with the given keyword, ignoring other
     * tokens. The keyword is compared by reference against string literals, which holds because
     * parseMesh passes the same literals and Java interns them; a string built at run time would
     * match no branch.
     */
    private void parseMeshSection(VertexData vtxData, FaceDescription faceDescr, String section) throws IOException
    {
        int bracketCount = 0;
        while (tokenizer.hasMoreTokens())
        {
            String str = tokenizer.nextString();
            if (str.equals(section))
            {
                if (section == "*MESH_VERTEX")
                {
                    int index = tokenizer.nextInt();
                    // The index chooses the slot, so entries may arrive in any order; the array
                    // comes from the *MESH_NUMVERTEX count read earlier in parseMesh.
                    vtxData.positions.set(index, readVec3(tmpPosition));
                }
                else if (section == "*MESH_TVERT")
                {
                    int index = tokenizer.nextInt();
                    vtxData.texCoords.set(index, tmpTexCoord.set(tokenizer.nextFloat(), tokenizer.nextFloat()));
                }
                else if (section == "*MESH_VERTCOL")
                {
                    int index = tokenizer.nextInt();
                    // Only the first three bytes are written; the fourth keeps its initial -1
                    // (0xFF), so every color is stored with that component at full value.
                    colorBytes[0] = Color4.floatToByte(tokenizer.nextFloat());
                    colorBytes[1] = Color4.floatToByte(tokenizer.nextFloat());
                    colorBytes[2] = Color4.floatToByte(tokenizer.nextFloat());
                    vtxData.colors.set(index, colorBytes);
                }
                else if (section == "*MESH_FACE")
                {
                    // The face number carries a trailing colon, which is stripped, and one label
                    // token precedes each of the three vertex indices and is skipped.
                    int faceNo = ParserUtils.parseInt(tokenizer.nextString().replace(":", ""));
                    tokenizer.ignoreToken();
                    int indexA = tokenizer.nextInt();
                    tokenizer.ignoreToken();
                    int indexB = tokenizer.nextInt();
                    tokenizer.ignoreToken();
                    int indexC = tokenizer.nextInt();
                    long smoothingGroup = 0L;
                    // This -1 stays as the material key when tokens run out before a *MESH_MTLID
                    // value.
                    int materialKey = 0xffffffff;
                    String tok2 = null;
                    int smoothingVal;
                    // Scans the rest of the face line: tok2 holds a token still to be examined,
                    // and null means the next one must be read. Tokens other than *MESH_MTLID and
                    // *MESH_SMOOTHING are discarded, and a numeric *MESH_MTLID value ends the
                    // face.
                    while (((tok2 != null) || (tokenizer.hasMoreTokens())))
                    {
                        if (tok2 == null && tokenizer.hasMoreTokens())
                        {
                            tok2 = tokenizer.nextString();
                        }
                        if (tok2 == null)
                        {
                            break;
                        }

                        if (tokenizer.hasMoreTokens() && tok2.equals("*MESH_MTLID"))
                        {
                            tok2 = tokenizer.nextString();
                            try
                            {
                                materialKey = ParserUtils.parseInt(tok2);
                                break;
                            }
                            catch (NumberFormatException nfe)
                            {
                                // not a number, the token is examined again
                            }
                        } else if (tokenizer.hasMoreTokens() && tok2.equals("*MESH_SMOOTHING"))
                        {                            
                            tok2 = tokenizer.nextString();

                            // The smoothing value may list several groups, so "1,3" calls
                            // addSmoothGroup(1) and addSmoothGroup(3) and ORs both results into
                            // smoothingGroup.
                            final StringTokenizer strTok2 = new StringTokenizer(tok2, ", ");
                            boolean anyVal = false;
                            while (strTok2.hasMoreTokens())
                            {
                                String curTok = strTok2.nextToken();
                                try
                                {
                                    smoothingVal = ParserUtils.parseInt(curTok);
                                    smoothingGroup |= faceDescr.addSmoothGroup(smoothingVal);
                                    anyVal = true;
                                }
                                catch (NumberFormatException nfe)
                                {
                                    // not a number
                                }
                            }

                            // If no integer was found, the token just read stays in tok2 and is
                            // examined as a keyword on the next pass, so an empty smoothing list
                            // followed by *MESH_MTLID still yields the material id.
                            if (anyVal)
                                tok2 = null;
                        }
                        else
                        {
                            tok2 = null;
                        }
                    }
                    faceDescr.setFace(faceNo, indexA, indexB, indexC, smoothingGroup, materialKey);
                }
                else if (section == "*MESH_TFACE")
                {
                    // The four integers are passed in file order.
                    faceDescr.setFaceTexCoords(tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt());
                }
                else if (section == "*MESH_CFACE")
                {
                    faceDescr.setFaceColor(tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt());
                }
            }
            else if (str.equals("{"))
            {
                ++bracketCount;
            }
            else if (str.equals("}") && --bracketCount <= 0)
            {
                if (bracketCount < 0)
                {
                    Log.println("Missing bracket");
                }
                break;
            }
        }
    }

    /**
     * Parses one geometry object block, appends any *NODE_PARENT name to parent, and returns the
     * mesh when the block's closing brace is reached, or null if tokens run out first. materialMap
     * should already be filled by parseMaterials; when it is empty, the raw *MATERIAL_REF becomes
     * every geometry's key.
     */
    public final Mesh parseMesh(StringBuilder parent, HashMap materialMap) throws IOException
    {
        Mesh mesh = new Mesh();
        // Stays -1 when the object has no *MATERIAL_REF.
        int materialRef = -1;
        int bracketCount = 0;
        while (tokenizer.hasMoreTokens())
        {
            String str = tokenizer.nextString();
            if (str.equals("*NODE_NAME"))
            {
                mesh.name = readSpacedString();
            }
            if (str.equals("*NODE_PARENT"))
            {
                parent.append(readSpacedString());
            }
            else if (str.equals("*MESH"))
            {
                // Count keywords allocate the arrays and the face table before the list keywords
                // fill them, so each list must follow its count; a zero count allocates nothing,
                // and faceDescr stays null until *MESH_NUMFACES.
                VertexData vtxData = new VertexData();
                GeometryIndexed.FaceDescription faceDescr = null;
                // The inner loop keeps its own brace count, so braces of the *MESH block never
                // reach the outer bracketCount.
                int sectBracketCount = 0;
                while (tokenizer.hasMoreTokens())
                {
                    final String tok = tokenizer.nextString();
                    if (tok.equals("*MESH_NUMVERTEX"))
                    {
                        final int numAttr = tokenizer.nextInt();
                        if (numAttr > 0)
                        {
                            vtxData.positions = new Vec3Array(numAttr);
                        }
                    }
                    else if (tok.equals("*MESH_NUMFACES"))
                    {
                        final int numFaces = tokenizer.nextInt();
                        faceDescr = new FaceDescription(numFaces);
                    }
                    else if (tok.equals("*MESH_NUMTVERTEX"))
                    {
                        final int numAttr = tokenizer.nextInt();
                        if (numAttr > 0)
                        {
                            vtxData.texCoords = new Vec2Array(numAttr);
                        }
                    }
                    else if (tok.equals("*MESH_NUMCVERTEX"))
                    {
                        final int numAttr = tokenizer.nextInt();
                        if (numAttr > 0)
                        {
                            // Colors take four bytes per entry, matching the four-byte colorBytes
                            // written for each *MESH_VERTCOL.
                            vtxData.colors = new VecByteArray(4, numAttr);
                        }
                    }
                    else if (tok.equals("*MESH_VERTEX_LIST"))
                    {
                        parseMeshSection(vtxData, faceDescr, "*MESH_VERTEX");
                    }
                    else if (tok.equals("*MESH_TVERTLIST"))
                    {
                        parseMeshSection(vtxData, faceDescr, "*MESH_TVERT");
                    }
                    else if (tok.equals("*MESH_CVERTLIST"))
                    {
                        parseMeshSection(vtxData, faceDescr, "*MESH_VERTCOL");
                    }
                    else if (tok.equals("*MESH_FACE_LIST"))
                    {
                        parseMeshSection(vtxData, faceDescr, "*MESH_FACE");
                    }
                    else if (tok.equals("*MESH_TFACELIST"))
                    {
                        parseMeshSection(vtxData, faceDescr, "*MESH_TFACE");
                    }
                    else if (tok.equals("*MESH_CFACELIST"))
                    {
                        parseMeshSection(vtxData, faceDescr, "*MESH_CFACE");
                    }
                    else if (tok.equals("{"))
                    {
                        ++sectBracketCount;
                    }
                    else if (tok.equals("}") && --sectBracketCount <= 0)
                    {
                        if (sectBracketCount < 0)
                        {
                            Log.println("Missing bracket");
                        }
                        break;
                    }
                }

                // Default lighting resolves to SmoothGroupAndAngle when a positive smooth angle is
                // configured and to SmoothGroup otherwise; the angle reaches the geometry only in
                // the two angle-based modes.
                LightingMode lighting = settings.lighting;
                if (lighting == LightingMode.Default)
                {
                    if (settings.lightingSmoothAngle > 0F)
                    {
                        lighting = LightingMode.SmoothGroupAndAngle;
                    }
                    else
                    {
                        lighting = LightingMode.SmoothGroup;
                    }
                }

                GeometryIndexed geomInd = new GeometryIndexed(lighting, true);
                geomInd.setFaces(faceDescr);

                if (lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle)
                {
                    geomInd.setSmoothAngle(settings.lightingSmoothAngle);
                }

                geomInd.fillGeometry(mesh, vtxData);
            }
            else if (str.equals("*MATERIAL_REF"))
            {
                materialRef = tokenizer.nextInt();
            }
            else if (str.equals("{"))
            {
                ++bracketCount;
            }
            else if (str.equals("}") && --bracketCount <= 0)
            {
                if (bracketCount < 0)
                {
                    Log.println("Missing bracket");
                }

                // A non-empty map means materials were parsed, so keys are remapped for this mesh
                // and its direct children, using the lookup order in assignMaterialKeys.
                if (materialMap.size() > 0)
                {
                    assignMaterialKeys(mesh, materialRef, materialMap);

                    for (Mesh child : mesh.getChilds())
                    {
                        assignMaterialKeys(child, materialRef, materialMap);
                    }
                } else
                {
                    for (GeometryData geom : mesh.getGeometries())
                    {
                        geom.setMaterialKey(materialRef);
                    }
                }

                return mesh;
            }
        }

        // Reached only when tokens run out before the object block closes.
        return null;
    }

    /**
     * Parses the material list block, registering each *MATERIAL n under {n, -1}, plus its
     * submaterials, in materialMap for parseMesh to read later.
     */
    public final void parseMaterials(Model model, HashMap materialMap) throws IOException
    {
        int bracketCount = 0;
        while (tokenizer.hasMoreTokens())
        {
            String str = tokenizer.nextString();
            if ("*MATERIAL".equals(str))
            {
                final int orgMtlIndex = tokenizer.nextInt();
                parseMaterial(model, materialMap, orgMtlIndex, -1);
            }
            else if (str.equals("{"))
            {
                ++bracketCount;
            }
            else if (str.equals("}") && --bracketCount <= 0)
            {
                if (bracketCount < 0)
                {
                    Log.println("Missing bracket");
                }
                break;
            }
        }
    }

    /**
     * Parses a shape object: each *SHAPE_LINE becomes a spline whose control points are added at
     * their file index with positions from readVec3. The splines are handed to asset only after
     * the object's closing brace, and only if a *NODE_NAME was seen.
     */
    public final void parseSplines(IExtraAsset asset) throws IOException
    {
        Array splines = new Array();
        int groupCount = 0;
        String nodeName = null;
        while (tokenizer.hasMoreTokens())
        {
            String str = tokenizer.nextString();
            if (str.equals("*NODE_NAME"))
            {
                nodeName = readSpacedString();
            }
            else if (str.equals("*SHAPE_LINE"))
            {
                // The line number is consumed; splines are named by their order in the block
                // instead.
                tokenizer.nextInt();
                Spline spline = new Spline();
                int bracketCount = 0;
                while (tokenizer.hasMoreTokens())
                {
                    String str2 = tokenizer.nextString();
                    if (str2.equals("*SHAPE_VERTEX_KNOT") || str2.equals("*SHAPE_VERTEX_INTERP"))
                    {
                        // Knot and interpolation vertices are handled alike: an index, then a
                        // position.
                        int controlPtIndex = tokenizer.nextInt();
                        Vec3 pos = new Vec3();
                        readVec3(pos);

                        Transform xform = new Transform();
                        xform.setPosition(pos);
                        ControlPoint controlPt = new ControlPoint(xform, null);
                        spline.add(controlPt, controlPtIndex);
                    }
                    else if (str2.equals("{"))
                    {
                        ++bracketCount;
                    }
                    else if (str2.equals("}") && --bracketCount <= 0)
                    {
                        if (bracketCount < 0)
                        {
                            Log.println("Missing bracket");
                        }
                        break;
                    }
                }

                // Orientation is computed once all points of the line are in, after its block has
                // closed.
                spline.computeOrientation();
                splines.add(spline);
            }
            else if (str.equals("{"))
            {
                ++groupCount;
            }
            else if (str.equals("}") && --groupCount <= 0)
            {
                if (groupCount < 0)
                {
                    Log.println("Missing bracket");
                }
                break;
            }
        }

        // Handle splines
        if (nodeName != null)
        {
            for (int i = 0; i < splines.size(); ++i)
            {
                final Spline spline = (Spline)splines.get(i);
                // The first spline takes the node name and later ones get an index suffix, so node
                // "Path" with three lines yields "Path", "Path_1" and "Path_2".
                String splineName = i == 0 ? nodeName : (new StringBuilder(String.valueOf(nodeName))).append("_").append(i).toString();
                // Exceptions from the callback are logged per spline, so one failure does not stop
                // the remaining splines.
                try
                {
                    asset.onReadSpline(splineName, spline);
                }
                catch (Throwable t)
                {
                    Log.printStack(t);
                }
            }
        }
    }

    /**
     * Scratch color reused by every *MESH_VERTCOL entry; bytes 0 to 2 are overwritten each time
     * and byte 3 stays -1.
     */
    private final byte[] colorBytes = new byte[] {
            0, 0, 0, -1
    };

    /**
     * Scratch position reused by every *MESH_VERTEX entry through readVec3.
     */
    private final Vec3 tmpPosition = new Vec3();

    /**
     * Scratch texture coordinate reused by every *MESH_TVERT entry.
     */
    private final Vec2 tmpTexCoord = new Vec2();
}
