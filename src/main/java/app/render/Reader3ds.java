/*
 * Parses a chunked little-endian 3D scene stream into a Model: meshes with indexed geometry,
 * standard materials with texture maps, optional keyframe animation, and lights and cameras handed
 * to an optional callback. readChunks walks the top-level chunks. The editor pass builds meshes
 * and materials and records per-mesh matrices in a shared HashMap of MeshInfo. The keyframer pass
 * then reads hierarchy nodes and keys, links children to parents, and, when animated, bakes
 * matrices and pivots into vertex data. Every reader consumes a chunk completely and reports its
 * size back to the parent through skipChunk, so nested loops stay in step with the stream.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.KeyFramer;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public final class Reader3ds
{
  /**
   * Must be assigned before readChunks is called; the constructor leaves it unset, and every
   * reader pulls bytes through it.
   */
  public LittleEndianChunkReader chunks;
  private final ModelReaderSettings settings;
  private final boolean animated;
  private final IExtraAsset extraAsset;
  private final boolean swapPosition;
  
  /**
   * Per-mesh side data gathered while parsing, keyed by Mesh in a HashMap shared across passes.
   * matrix holds the inverted local matrix, pivot is subtracted from positions, and parentId holds
   * the keyframer's parent node id, with -1 meaning no parent.
   */
  static final class MeshInfo
  {
    Mat4x4 matrix;
    Vec3 pivot;
    int parentId = -1;
    
    /**
     * Creates the entry on first use, so callers never need to check for one. Passing null clears
     * only the matrix and keeps the pivot and parentId.
     */
    static void setMatrix(HashMap map, Mesh key, Mat4x4 m)
    {
      MeshInfo meshInfo = (MeshInfo)map.get(key);
      if (meshInfo != null) {
        meshInfo.matrix = m;
      } else {
        meshInfo = new MeshInfo();
        meshInfo.matrix = m;
        map.put(key, meshInfo);
      }
    }
    
    /**
     * Same lazy create-or-update as setMatrix, but for the pivot field only.
     */
    static void setPivot(HashMap map, Mesh key, Vec3 m) {
      MeshInfo meshInfo = (MeshInfo)map.get(key);
      if (meshInfo != null) {
        meshInfo.pivot = m;
      } else {
        meshInfo = new MeshInfo();
        meshInfo.pivot = m;
        map.put(key, meshInfo);
      }
    }
  }
  
  /**
   * Caches the settings flags used on hot paths. chunks is not set here.
   */
  public Reader3ds(ModelReaderSettings settings) {
    this.settings = settings;
    animated = settings.animated;
    extraAsset = settings.extraAsset;
    swapPosition = settings.options.isReader3dsSwapPosition();
  }
  
  // Reads a percentage sub-chunk, stored either as a short in percent or as a float.
  private float readFloat(LittleEndianChunkReader.ChunkState chunkState) throws IOException
  {
    LittleEndianChunkReader.ChunkState cs = chunks.readChunkHeader();
    float value = 0.0F;
    switch (cs.type) {
    case 48: 
      value = chunks.readUnsignedShort(cs) / 100.0F;
      break;
    case 49: 
      value = chunks.readFloat(cs);
      break;
    default: 
      skipRemaining(cs);
    }
    // Credits the sub-chunk's bytes to the parent before draining, so the parent's position
    // reaches its limit.
    skipChunk(chunkState, cs);
    skipRemaining(chunkState);
    
    return value;
  }
  
  /**
   * Reads texture name, tiling and offset sub-chunks until the parent chunk is used up. The map is
   * registered on the material's default surface only if a texture name was found; otherwise null
   * is returned and nothing is added.
   */
  private Map readMap(LittleEndianChunkReader.ChunkState chunkState, Model model, MaterialStandard material, Map.MapType mapType) throws IOException {
    Map map = new Map(mapType);
    
    while (chunkState.position < chunkState.limit) {
      LittleEndianChunkReader.ChunkState cs = chunks.readChunkHeader();
      switch (cs.type) {
      case 41728: 
        String textureName = chunks.readString(cs);
        map.setTexture(model.assets, settings.textureName(textureName));
        break;
      case 41812: 
        // Tiling is stored as a reciprocal, so a stored 2.0 gives vTile 0.5.
        map.vTile = (1.0F / chunks.readFloat(cs));
        break;
      case 41814: 
        map.uTile = (1.0F / chunks.readFloat(cs));
        break;
      case 41816: 
        map.uOffset = chunks.readFloat(cs);
        break;
      case 41818: 
        map.vOffset = chunks.readFloat(cs);
        break;
      default: 
        skipRemaining(cs);
      }
      
      skipChunk(chunkState, cs);
    }
    
    if (map.getTextureName() == null) {
      map = null;
    } else {
      material.getSurfaceDefault().getMapList().put(map);
    }
    
    return map;
  }
  
  /**
   * Converts between Z-up and Y-up in place: (1, 2, 3) becomes (1, 3, -2).
   */
  private static final void swapYZ(Vec3 v)
  {
    v.set(v.x, v.z, -v.y);
  }
  
  /**
   * Bakes the stored matrix and pivot of one mesh into every geometry it owns, then recurses into
   * its children. The map must hold an entry for the mesh.
   */
  private void applyTransforms(Model model, Mesh mesh, HashMap map)
  {
    MeshInfo mi = (MeshInfo)map.get(mesh);
    Mat4x4 t = mi.matrix;
    Vec3 p = mi.pivot;
    
    for (GeometryData geometry : mesh.getGeometries()) {
      VertexData vd = geometry.getVertices();
      if (t != null) {
        vd.positions.multiply(t, false);
        if (vd.normals != null) {
          // Normals go through transform with the true flag instead of multiply, so they are
          // treated as directions rather than points.
          vd.normals.transform(t, true);
        }
      }
      if (p != null) {
        // Shifts positions by minus the pivot, so a pivot of (1, 0, 2) moves every vertex by (-1,
        // 0, -2).
        Vec3 m = new Vec3();
        m.set(-p.x, -p.y, -p.z);
        vd.positions.add(m);
      }
    }
    
    // Clears both values after baking, so reaching the same Mesh again through a shared child list
    // applies nothing a second time.
    MeshInfo.setMatrix(map, mesh, null);
    MeshInfo.setPivot(map, mesh, null);
    
    for (Mesh m : mesh.getChilds()) {
      applyTransforms(model, m, map);
    }
  }
  
  /**
   * Handles the editor block, which holds named objects and materials. Materials are added to the
   * model in stream order, and the mesh face groups later look up material indices by name, so a
   * material must come before the objects that use it.
   */
  private void readEditorChunk(Model model, LittleEndianChunkReader.ChunkState chunkState, HashMap map) throws IOException {
    while (chunkState.position < chunkState.limit) {
      LittleEndianChunkReader.ChunkState cs = chunks.readChunkHeader();
      switch (cs.type) {
      case 16384: 
        readNamedObject(model, chunks.readString(cs), cs, map);
        break;
      case 45055: 
        MaterialStandard material = new MaterialStandard();
        model.addMaterial(material);
        SurfaceStandard surface = material.getSurfaceDefault();
        // Defaults to 1 so the final scale leaves specular unchanged when no strength chunk is
        // present.
        float specularFactor = 1.0F;
        while (cs.position < cs.limit) {
          LittleEndianChunkReader.ChunkState mcs = chunks.readChunkHeader();
          switch (mcs.type) {
          case 40960: 
            String name = chunks.readString(mcs);
            material.setName(ModelReaderSettings.materialName(name));
            break;
          case 40976: 
            readColor(mcs, surface.ambient);
            break;
          case 40992: 
            Color3 diffuse = new Color3();
            readColor(mcs, diffuse);
            surface.diffuse.set(diffuse);
            break;
          case 41008: 
            readColor(mcs, surface.specular);
            break;
          case 41040: 
            surface.setTransparency(readFloat(mcs));
            break;
          case 41025: 
            specularFactor = readFloat(mcs);
            break;
          case 41024: 
            // Maps the stored fraction f to 2^(f*100/8), so f = 0.24 gives an exponent of 3 and a
            // shininess of 8.
            surface.setShininess(MathFunc.exp((float)(readFloat(mcs) * 100.0F * 
              Math.log(2.0D) / 8.0D)));
            break;
          case 41786: 
            readMap(mcs, model, material, Map.MapType.Diffuse2);
            break;
          case 41472: 
            readMap(mcs, model, material, Map.MapType.Diffuse);
            break;
          case 41476: 
            readMap(mcs, model, material, Map.MapType.Specular);
            break;
          case 41488: 
            readMap(mcs, model, material, Map.MapType.Opacity);
            break;
          case 41504: 
            readMap(mcs, model, material, Map.MapType.Reflect);
            break;
          case 41520: 
            // A height map also produces a cloned normal map whose texture name carries the
            // "#DOT3#" suffix. Both maps land in the surface map list.
            Map bump = readMap(mcs, model, material, Map.MapType.Height);
            if (bump != null) {
              Map normal = bump.clone();
              normal.type = Map.MapType.Normal;
              normal.setTexture(model.assets, settings.textureName(normal.getTextureName() + "#DOT3#"));
              surface.getMapList().put(normal);
            }
            break;
          default: 
            skipRemaining(mcs);
          }
          
          skipChunk(cs, mcs);
        }
        // Applied after all sub-chunks, so the strength counts whatever order it came in. For
        // example, a specular of 0.8 scaled by 1.5 is clamped to 1.0.
        surface.specular.multiply(surface.specular, specularFactor).clamp(0.0F, 1.0F);
        break;
      default: 
        skipRemaining(cs);
      }
      
      skipChunk(chunkState, cs);
    }
  }
  
  /**
   * Reads one hierarchy node. The node id chunk must come before the header chunk, because the
   * header registers the mesh in meshes under whatever nodeId holds at that moment, and -1 if none
   * has been read yet.
   */
  private void readObjectNode(Model model, LittleEndianChunkReader.ChunkState chunkState, HashMap meshes, HashMap map) throws IOException {
    KeyFramer keyframer = new KeyFramer();
    int nodeId = -1;
    Mesh currentMesh = null;
    
    while (chunkState.position < chunkState.limit) {
      LittleEndianChunkReader.ChunkState cs = chunks.readChunkHeader();
      switch (cs.type) {
      case 45073: 
        String name = chunks.readString(cs);
        
        if (name.startsWith("#")) {
          StringTokenizer st = new StringTokenizer(name, " #-,");
          st.nextToken();
          st.nextToken();
          st.nextToken();
        }
        // A placeholder mesh takes the instance name once it is known; named meshes keep their own
        // name.
        if ((currentMesh != null) && (currentMesh.name.equals("$$$DUMMY"))) {
          currentMesh.name = name;
        }
        break;
      
      case 45072: 
        String meshName = chunks.readString(cs);
        if (meshName.equals("$$$DUMMY")) {
          currentMesh = new Mesh();
          currentMesh.name = "$$$DUMMY";
          model.getMeshes().add(currentMesh);
        } else {
          // Looks up a mesh built by the editor pass. If none is found, the rest of this header is
          // skipped, and currentMesh stays null for later chunks in this node.
          currentMesh = Utils.getMesh(model, meshName, 0);
          if (currentMesh == null) {
            skipRemaining(cs);
            break;
          }
          
          // a mesh already placed under a parent gets a copy sharing its geometry
          MeshInfo meshInfo = (MeshInfo)map.get(currentMesh);
          if ((meshInfo != null) && (meshInfo.parentId != -1)) {
            Mesh parent = currentMesh;
            currentMesh = new Mesh();
            currentMesh.name = "$$$DUMMY";
            currentMesh.setGeometries(parent.getGeometries());
            currentMesh.setChilds(parent.getChilds());
            // The copy reuses the original's matrix, so baking later treats both alike.
            MeshInfo.setMatrix(map, currentMesh, 
              meshInfo.matrix);
            model.getMeshes().add(currentMesh);
          }
        }
        // Clears any pivot left over from earlier. A pivot chunk later in the same node sets it
        // again.
        MeshInfo.setPivot(map, currentMesh, null);
        meshes.put(Integer.valueOf(nodeId), currentMesh);
        // Two flag shorts are read and discarded before the parent id.
        chunks.readUnsignedShort(cs);
        chunks.readUnsignedShort(cs);
        int parentId = chunks.readUnsignedShort(cs);
        // 65535 marks a node with no parent, and in that case no parentId is recorded.
        if (parentId != 65535) {
          MeshInfo currentMeshInfo = (MeshInfo)map.get(currentMesh);
          if (currentMeshInfo != null) {
            currentMeshInfo.parentId = parentId;
          } else {
            currentMeshInfo = new MeshInfo();
            currentMeshInfo.parentId = parentId;
            map.put(currentMesh, currentMeshInfo);
          }
        }
        
        break;
      
      case 45075: 
        float x = chunks.readFloat(cs);
        float y = chunks.readFloat(cs);
        float z = chunks.readFloat(cs);
        // Applies to the mesh chosen by the most recent header chunk, so the header must come
        // first.
        MeshInfo.setPivot(map, currentMesh, new Vec3(x, y, z));
        break;
      
      case 45104: 
        nodeId = chunks.readUnsignedShort(cs);
        if (nodeId == 65535) {
          nodeId = -1;
        }
        
        break;
      
      case 45088: 
        readPositionKeys(cs, keyframer);
        break;
      case 45089: 
        readRotationKeys(cs, keyframer);
        break;
      case 45090: 
        readScaleKeys(cs, keyframer);
        break;
      default: 
        skipRemaining(cs);
      }
      
      skipChunk(chunkState, cs);
    }
    // Position, rotation and scale keys gathered for this node become the mesh's transforms only
    // in animated mode; otherwise they are dropped.
    if (animated) {
      if (currentMesh != null) {
        currentMesh.setTransforms(keyframer.buildKeyFrame());
      }
    }
  }
  
  /**
   * Parses one named object. A mesh body produces a Mesh that is added to the model. Light and
   * camera bodies are read only when a callback is configured and are passed to it under the
   * object's name.
   */
  private void readNamedObject(Model model, String name, LittleEndianChunkReader.ChunkState chunkState, HashMap map) throws IOException {
    while (chunkState.position < chunkState.limit) {
      LittleEndianChunkReader.ChunkState cs = chunks.readChunkHeader();
      switch (cs.type)
      {
      case 16640: 
        Mesh mesh = new Mesh();
        mesh.name = name;
        
        LightingMode lighting = settings.lighting;
        
        // Default lighting resolves to smooth groups plus angle when a positive smooth angle is
        // set. For example, an angle of 45 chooses SmoothGroupAndAngle, and an angle of 0 chooses
        // SmoothGroup.
        if (lighting == LightingMode.Default) {
          if (settings.lightingSmoothAngle > 0.0F) {
            lighting = LightingMode.SmoothGroupAndAngle;
          } else {
            lighting = LightingMode.SmoothGroup;
          }
        }
        
        GeometryIndexed geometry = new GeometryIndexed(lighting, true, false);
        
        VertexData vd = new VertexData();
        
        while (cs.position < cs.limit) {
          LittleEndianChunkReader.ChunkState mcs = chunks.readChunkHeader();
          switch (mcs.type) {
          case 16656: 
            int numVertices = chunks.readUnsignedShort(mcs);
            // Three floats per vertex, so 100 vertices fill 300 floats.
            float[] vertices = new float[numVertices * 3];
            chunks.readFloats(mcs, vertices);
            vd.positions = new Vec3Array(vertices);
            // Axis swap is skipped in animated mode, so positions stay in file space for the key
            // transforms.
            if ((!animated) && (swapPosition)) {
              vd.positions.swapAxis();
            }
            skipRemaining(mcs);
            break;
          
          case 16704: 
            int numUVMapCoords = chunks.readUnsignedShort(mcs);
            // Two floats per texture coordinate, so 100 coordinates need 200 floats.
            float[] texCoords = new float[numUVMapCoords << 1];
            chunks.readFloats(mcs, texCoords);
            vd.texCoords = new Vec2Array(texCoords);
            skipRemaining(mcs);
            break;
          
          case 16672: 
            int numFaces = chunks.readUnsignedShort(mcs);
            int[] faces = new int[numFaces * 3];
            for (int i = 0; i < numFaces; i++) {
              faces[(i * 3)] = chunks.readUnsignedShort(mcs);
              faces[(i * 3 + 1)] = chunks.readUnsignedShort(mcs);
              faces[(i * 3 + 2)] = chunks.readUnsignedShort(mcs);
              // Each face record has a fourth short after its three indices; it is read and
              // dropped.
              chunks.readUnsignedShort(mcs);
            }
            
            HashMap<Integer, int[]> materialGroups = new HashMap<Integer, int[]>();
            long[] smoothGroups = null;
            
            while (mcs.position < mcs.limit) {
              LittleEndianChunkReader.ChunkState fcs = chunks.readChunkHeader();
              switch (fcs.type) {
              case 16720: 
                // One smoothing mask per face, read as ints into a long array.
                smoothGroups = new long[numFaces];
                chunks.readInts(fcs, smoothGroups);
                skipRemaining(fcs);
                break;
              
              case 16688: 
                int materialIndex = Utils.getMaterialIndex(model, chunks.readString(fcs));
                int numSubFaces = chunks.readUnsignedShort(fcs);
                // Empty material groups are not stored, so they never count toward the face totals
                // below.
                if (numSubFaces > 0) {
                  int[] subFaces = new int[numSubFaces];
                  chunks.readUnsignedShorts(fcs, subFaces);
                  materialGroups.put(Integer.valueOf(materialIndex), subFaces);
                }
                
                skipRemaining(fcs);
                break;
              
              default: 
                skipRemaining(fcs);
              }
              
              skipChunk(mcs, fcs);
            }
            
            // faces without a material go into group -1
            int faceNoIDs = numFaces;
            
            for (int[] g : materialGroups.values()) {
              faceNoIDs -= g.length;
            }
            
            if (faceNoIDs > 0) {
              boolean[] faceMask = new boolean[numFaces];
              
              for (int[] g : materialGroups.values()) {
                for (int index = 0; index < g.length; index++) {
                  if ((g[index] >= 0) && (g[index] < numFaces)) {
                    faceMask[g[index]] = true;
                  }
                }
              }
              
              int[] noIDFaces = new int[faceNoIDs];
              int index = 0;
              // The bound on index keeps noIDFaces from overflowing when groups list repeated face
              // numbers, because the mask then marks fewer faces than the count assumed.
              for (int i = 0; (i < numFaces) && (index < noIDFaces.length); i++) {
                if (!faceMask[i])
                  noIDFaces[(index++)] = i;
              }
              materialGroups.put(Integer.valueOf(-1), noIDFaces);
            }
            
            // The same index array serves both positions and texture coordinates, since each
            // vertex has one texture coordinate.
            geometry.setFaces(faces, faces, null, smoothGroups, materialGroups);
            skipRemaining(mcs);
            break;
          
          case 16736: 
            Mat4x4 tm = new Mat4x4();
            // Reads four rows of three floats with a zero fourth column. m[15] is set to 1 to make
            // it affine before inverting in place.
            for (int i = 0; i < 4; i++) {
              tm.m[(i * 4)] = chunks.readFloat(mcs);
              tm.m[(i * 4 + 1)] = chunks.readFloat(mcs);
              tm.m[(i * 4 + 2)] = chunks.readFloat(mcs);
              tm.m[(i * 4 + 3)] = 0.0F;
            }
            tm.m[15] = 1.0F;
            tm.inverse(tm);
            MeshInfo.setMatrix(map, mesh, tm);
            break;
          
          default: 
            skipRemaining(mcs);
          }
          
          skipChunk(cs, mcs);
        }
        
        // The smooth angle matters only for the two modes that use angle-based smoothing.
        if ((lighting == LightingMode.SmoothAngle) || (lighting == LightingMode.SmoothGroupAndAngle)) {
          geometry.setSmoothAngle(settings.lightingSmoothAngle);
        }
        // Built after all sub-chunks, so vertices, faces and the matrix may arrive in any order
        // within the mesh body.
        geometry.fillGeometry(mesh, vd);
        model.getMeshes().add(mesh);
        break;
      
      case 17920: 
        if (extraAsset != null) {
          Light light = new Light();
          Vec3 coords = new Vec3(chunks.readFloat(cs), 
            chunks.readFloat(cs), chunks.readFloat(cs));
          if (swapPosition) {
            swapYZ(coords);
          }
          // The w component is 1, so the light starts out as a positional light.
          light.setPositionOrDirection(new Vec4(coords, 1.0F));
          readLightData(cs, light);
          // A failing callback is logged and parsing continues with the next chunk.
          try {
            extraAsset.onReadLight(name, light);
          } catch (Throwable thr) {
            Log.printStack(thr);
          }
        }
        skipRemaining(cs);
        break;
      
      case 18176: 
        if (extraAsset != null) {
          Vec3 position = new Vec3(chunks.readFloat(cs), 
            chunks.readFloat(cs), chunks.readFloat(cs));
          Vec3 target = new Vec3(chunks.readFloat(cs), 
            chunks.readFloat(cs), chunks.readFloat(cs));
          if (swapPosition) {
            swapYZ(position);
            swapYZ(target);
          }
          // Two floats after the target are read and discarded.
          chunks.readFloat(cs);
          chunks.readFloat(cs);
          
          Mat4x4 lookAt = new Mat4x4();
          // The up axis follows the axis swap: Y after swapping, Z otherwise.
          lookAt.lookAt(position, target, swapPosition ? Vec3.axisY : Vec3.axisZ);
          Quat rotation = new Quat();
          lookAt.getLookAtRotation(rotation);
          
          Transform xform = new Transform();
          xform.setPosition(position);
          xform.setRotation(rotation);
          try {
            extraAsset.onReadCamera(name, xform);
          } catch (Throwable thr) {
            Log.printStack(thr);
          }
        }
        skipRemaining(cs);
        break;
      
      default: 
        skipRemaining(cs);
      }
      
      skipChunk(chunkState, cs);
    }
  }
  
  /**
   * Bakes transforms starting from each top-level mesh, so linkChildren must already have moved
   * children under their parents. The model itself must end with no direct children, otherwise an
   * IllegalStateException is thrown.
   */
  private void applyAllTransforms(Model model, HashMap map)
  {
    for (Mesh m : model.getMeshes()) {
      applyTransforms(model, m, map);
    }
    if (model.getNumChilds() > 0) {
      throw new IllegalStateException("#844");
    }
  }
  
  /**
   * Moves every mesh whose recorded parent id resolves to a node mesh from the model's top level
   * into that parent. Ids that do not resolve leave the mesh where it is.
   */
  private void linkChildren(Model model, HashMap meshes, HashMap map) {
    for (Iterator keyIterator = map.entrySet().iterator(); keyIterator.hasNext();) {
      java.util.Map.Entry entry = (java.util.Map.Entry)keyIterator.next();
      MeshInfo mi = (MeshInfo)entry.getValue();
      Mesh key = (Mesh)entry.getKey();
      if (mi.parentId != -1) {
        Mesh p = (Mesh)meshes.get(Integer.valueOf(mi.parentId));
        if (p != null) {
          Utils.removeMesh(model, key);
          p.addChild(key);
        }
      }
    }
    if (!animated) {
      Array<Mesh> meshes2 = model.getMeshes();
      // Walks backwards so that removing an entry does not shift entries not yet visited. Only
      // meshes with neither children nor geometry are removed.
      for (int i = meshes2.size() - 1; i >= 0; i--) {
        Mesh mesh = (Mesh)meshes2.get(i);
        if ((mesh.getNumChilds() == 0) && (mesh.getNumGeometries() == 0)) {
          meshes2.remove(mesh);
        }
      }
    }
  }
  
  /**
   * Fills a light from its sub-chunks. A float color chunk sets ambient, diffuse and specular to
   * the same value.
   */
  private final void readLightData(LittleEndianChunkReader.ChunkState cs, Light target) throws IOException {
    while (cs.position < cs.limit) {
      LittleEndianChunkReader.ChunkState mcs = chunks.readChunkHeader();
      switch (mcs.type) {
      case 16: 
        Color3 color = new Color3(chunks
          .readFloat(mcs), chunks.readFloat(mcs), chunks.readFloat(mcs));
        target.setAmbient(color);
        target.setDiffuse(color);
        target.setSpecular(color);
        break;
      
      case 17936: 
        Vec3 direction = new Vec3(chunks.readFloat(mcs), chunks
          .readFloat(mcs), chunks.readFloat(mcs));
        if (swapPosition) {
          swapYZ(direction);
        }
        // The spot chunk holds a target point; subtracting the light's position turns it into a
        // direction.
        direction.subtract(new Vec3().set(target.getPositionOrDirection()));
        target.setSpotDirection(direction);
        // The cutoff is the mean of the two angles read, so 30 and 40 give 35.
        float angle = (chunks.readFloat(mcs) + chunks
          .readFloat(mcs)) / 2.0F;
        target.setSpotCutoff(angle);
      
      default: 
        skipRemaining(mcs);
      }
      
      skipChunk(cs, mcs);
    }
  }
  
  /**
   * Byte colors are scaled to 0..1, so 255 becomes 1.0 and 128 about 0.502. Float colors are
   * copied unchanged, and unknown sub-chunk types leave target as it was.
   */
  private void readColor(LittleEndianChunkReader.ChunkState chunkState, Color3 target) throws IOException {
    LittleEndianChunkReader.ChunkState cs = chunks.readChunkHeader();
    switch (cs.type) {
    case 17: 
    case 18: 
      target.r = (chunks.readUnsignedByte(cs) / 255.0F);
      target.g = (chunks.readUnsignedByte(cs) / 255.0F);
      target.b = (chunks.readUnsignedByte(cs) / 255.0F);
      break;
    case 16: 
    case 19: 
      target.r = chunks.readFloat(cs);
      target.g = chunks.readFloat(cs);
      target.b = chunks.readFloat(cs);
      break;
    default:  skipRemaining(cs);
    }
    skipChunk(chunkState, cs);
    skipRemaining(chunkState);
  }
  
  /**
   * Skips five header shorts, then reads a key count. Each key has a time, flags, one extra float
   * for each of the five low flag bits set, and then x, y, z. The loop also stops at the chunk
   * limit.
   */
  private void readPositionKeys(LittleEndianChunkReader.ChunkState chunkState, KeyFramer target) throws IOException {
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    int numKeys = chunks.readInt(chunkState);
    for (int i = 0; (i < numKeys) && (chunkState.position < chunkState.limit); i++) {
      int time = chunks.readInt(chunkState);
      int flags = chunks.readUnsignedShort(chunkState);
      if ((flags & 0x1) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x2) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x4) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x8) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x10) != 0) {
        chunks.readFloat(chunkState);
      }
      float x = chunks.readFloat(chunkState);
      float y = chunks.readFloat(chunkState);
      float z = chunks.readFloat(chunkState);
      
      Vec3 position = new Vec3(x, y, z);
      // Times are divided by 16, so a stored 160 becomes 10.0.
      target.posMap.put(time / 16.0F, position);
    }
  }
  
  /**
   * Same layout as position keys, stored into the scale map instead.
   */
  private void readScaleKeys(LittleEndianChunkReader.ChunkState chunkState, KeyFramer target) throws IOException
  {
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    int numKeys = chunks.readInt(chunkState);
    for (int i = 0; (i < numKeys) && (chunkState.position < chunkState.limit); i++) {
      int time = chunks.readInt(chunkState);
      int flags = chunks.readUnsignedShort(chunkState);
      if ((flags & 0x1) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x2) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x4) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x8) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x10) != 0) {
        chunks.readFloat(chunkState);
      }
      float x = chunks.readFloat(chunkState);
      float y = chunks.readFloat(chunkState);
      float z = chunks.readFloat(chunkState);
      
      Vec3 scale = new Vec3(x, y, z);
      target.sclMap.put(time / 16.0F, scale);
    }
  }
  
  /**
   * Drains whatever the child left unread and then adds the child's consumed count to the parent's
   * position. Reads go through the child's state, so this is the only place the parent advances.
   */
  private void skipChunk(LittleEndianChunkReader.ChunkState chunkState, LittleEndianChunkReader.ChunkState cs) throws IOException {
    skipRemaining(cs);
    chunkState.position += cs.position;
  }
  
  /**
   * Node chunks fill meshes, which maps node ids to meshes. Linking waits until all nodes are read
   * because a child may come before its parent.
   */
  private void readKeyframer(Model model, LittleEndianChunkReader.ChunkState chunkState, HashMap map) throws IOException {
    HashMap meshes = new HashMap();
    
    while (chunkState.position < chunkState.limit) {
      LittleEndianChunkReader.ChunkState cs = chunks.readChunkHeader();
      switch (cs.type) {
      case 45058: 
        readObjectNode(model, cs, meshes, map);
        break;
      case 45064: 
        int start = chunks.readInt(cs);
        int end = chunks.readInt(cs);
        
        // A zero-to-zero range, or static mode, creates no animation.
        if (((end == start) && (end == 0)) || 
          (!animated))
          break;
        Animation animation = new Animation();
        animation.name = "anim";
        animation.start = (start / 16.0F);
        animation.end = (end / 16.0F);
        // The loop starts at the range start with zero duration.
        animation.loop = animation.start;
        animation.loopDuration = 0.0F;
        
        model.addAnimation(animation);
        model.getAnimationContext().setAnimation(animation);
        break;
      
      default: 
        skipRemaining(cs);
      }
      
      skipChunk(chunkState, cs);
    }
    
    linkChildren(model, meshes, map);
    
    if (animated) {
      applyAllTransforms(model, map);
    }
  }
  
  /**
   * Reads and discards bytes one at a time until the chunk's position reaches its limit; if it is
   * already at or past the limit, nothing is read.
   */
  private void skipRemaining(LittleEndianChunkReader.ChunkState chunkState) throws IOException {
    LittleEndianChunkReader src = chunks;
    int remaining = chunkState.limit - chunkState.position;
    for (int i = 0; i < remaining; i++) {
      src.readUnsignedByte(chunkState);
    }
  }
  
  /**
   * Same key layout as positions, with the angle negated before the axis values. Each stored
   * quaternion is combined with the previous one, so the map holds accumulated rotations rather
   * than deltas.
   */
  private void readRotationKeys(LittleEndianChunkReader.ChunkState chunkState, KeyFramer target) throws IOException {
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    chunks.readUnsignedShort(chunkState);
    int numKeys = chunks.readInt(chunkState);
    Quat lastQuat = null;
    Vec3 axis = new Vec3();
    for (int i = 0; (i < numKeys) && (chunkState.position < chunkState.limit); i++) {
      int time = chunks.readInt(chunkState);
      int flags = chunks.readUnsignedShort(chunkState);
      if ((flags & 0x1) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x2) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x4) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x8) != 0) {
        chunks.readFloat(chunkState);
      }
      if ((flags & 0x10) != 0) {
        chunks.readFloat(chunkState);
      }
      float angle = -chunks.readFloat(chunkState);
      float x = chunks.readFloat(chunkState);
      float y = chunks.readFloat(chunkState);
      float z = chunks.readFloat(chunkState);
      axis.set(x, y, z);
      
      // rotation keys are relative to the previous key
      Quat q = new Quat().setAxisAngle(axis, angle);
      if (lastQuat != null) {
        q.multiply(q, lastQuat);
      }
      target.rotMap.put(time / 16.0F, q);
      lastQuat = q;
    }
  }
  
  /**
   * Entry point. The map is shared, so the editor block must come before the keyframer block for
   * node headers to find meshes and matrices. The version is read but does not change parsing, and
   * the top-level color chunk is parsed into a discarded Color3 only to consume it.
   */
  public final void readChunks(Model model, LittleEndianChunkReader.ChunkState chunkState) throws IOException {
    HashMap map = new HashMap();
    while (chunkState.position < chunkState.limit) {
      LittleEndianChunkReader.ChunkState cs = chunks.readChunkHeader();
      switch (cs.type) {
      case 2: 
        int version = chunks.readInt(cs);
        if (version > 3) {
          // newer versions are read the same way
        }
        break;
      case 8448: 
        readColor(cs, new Color3());
        break;
      case 15677: 
        readEditorChunk(model, cs, map);
        break;
      case 45056: 
        readKeyframer(model, cs, map);
      default: 
        skipRemaining(cs);
      }
      
      skipChunk(chunkState, cs);
    }
  }
}
