/*
 * Builds a model from X3D through tag callbacks, then turns the result into meshes. parseTag
 * pushes a GroupNode for each Group or Transform onto groupStack and parseTagEnd pops it, so tags
 * nest under the innermost open group. A Shape tag starts currentShape, and the appearance and
 * geometry tags after it fill that shape. buildMesh turns a GroupNode tree into Mesh objects, and
 * collapseEmptyMeshes prunes and flattens meshes without geometry. Counters keep generated
 * material, mesh and group names unique within one parser.
 */
package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.util.StringTokenizer;

public final class X3dParser
implements ITagParser
{
  private final ModelReaderSettings settings;
  private final AssetManager assetManager;
  /**
   * Open Group and Transform nodes, innermost on top.
   */
  private final Array groupStack = new Array();
  public final Array roots = new Array();
  /**
   * Shapes met while no group is open are kept here rather than in a group.
   */
  public final Array shapes = new Array();

  public X3dParser (ModelReaderSettings settings, AssetManager assetManager)
  {
    this.settings = settings;
    this.assetManager = assetManager;
  }

  /**
   * Peeks without a check, so callers must know a group is open.
   */
  private final X3dModel.GroupNode currentGroup ()
  {
    return (X3dModel.GroupNode) this.groupStack.peek();
  }

  /**
   * Turns a coordIndex-style list into a flat triangle list, fanning each polygon from its first
   * vertex; for example "0 1 2 3 -1 4 5 6" yields 0 1 2, 0 2 3, 4 5 6.
   */
  private static int[] parseIndices (String inputString)
  {
    int i = 0;
    // split input string by any whitespace and comma characters
    StringTokenizer tokenizer = new StringTokenizer(inputString, " ,\t\n\r\f");
    int[] gciArray = new int[tokenizer.countTokens()];
    while (tokenizer.hasMoreElements())
    {
      gciArray[i++] = ParserUtils.parseInt(tokenizer.nextToken());
    }
    Array index = new Array();
    int l = 0;
    // iterate subpolygons
    while (l < gciArray.length)
    {
      int m = l;
      // search end of subpolygon
      while ((m < gciArray.length) && (gciArray[m] != -1))
      {
        m++;
      }
      // Polygons with fewer than three indices give n - 2 <= 0 and add nothing.
      int n = m - l;
      for (int p = 0; p < (n - 2); p++)
      {
        // triangulate subpolygon
        index.add(Integer.valueOf(gciArray[l]));
        index.add(Integer.valueOf(gciArray[(l + p + 1)]));
        index.add(Integer.valueOf(gciArray[(l + p + 2)]));
      }
      // Steps past the -1; after a final polygon with no -1, l exceeds the length and the loop
      // ends.
      l = m + 1;
    }
    int[] f = new int[index.size()];
    for (int o = 0; o < index.size(); o++) {
      f[o] = ((Integer)index.get(o)).intValue();
    }
    return f;
  }

  /**
   * Returns the numbers flat and in order, leaving grouping to callers, so "0 0 0, 1 0 0" gives
   * six floats; an empty string gives an empty array.
   */
  private static float[] parseFloats (String inputString)
  {
    StringTokenizer tokenizer = new StringTokenizer(inputString, " ,\t\n\r\f");
    float[] values = new float[tokenizer.countTokens()];
    int i = 0;
    while (tokenizer.hasMoreElements())
    {
      values[i++] = ParserUtils.parseFloat(tokenizer.nextToken());
    }
    return values;
  }

  /**
   * The four values are an axis x y z followed by an angle, as X3D writes rotations; the fourth is
   * passed as the angle.
   */
  private static Quat parseRotation (String value)
  {
    Vec4 vec = ParserUtils.parseVec4(value);
    Vec3 dir = new Vec3(vec.x, vec.y, vec.z);
    return new Quat().setAxisAngle(dir, vec.w);
  }

  /**
   * Builds one Mesh for the group and recurses into nested groups so the Mesh tree mirrors the
   * group tree; the mesh is added to meshes only if it ends up with geometry or child meshes.
   */
  public final void buildMesh (Model model, Array meshes, X3dModel.GroupNode group)
  {
    Mesh mesh = new Mesh();

    if (group.transform != null) {
      mesh.transform(group.transform);
    }
    mesh.name = group.name;
    for (X3dModel.ShapeData shape : (Iterable<X3dModel.ShapeData>) group.children)
    {
      // A shape missing either coordIndex or points cannot form geometry; its material is released
      // with unreferenceAssets because it is never added to the model.
      boolean bBuild = ((shape.faceIndices != null) && (shape.points != null));
      if (!bBuild)
      {
		if(shape.material != null)
		{
			shape.material.unreferenceAssets();
		}
        continue;
      }
      int matIndex = -1;
      if (shape.material != null) {
        if (shape.material.getName() == null)
        {
          // Unnamed materials get material-0, material-1 and so on, in build order.
          shape.material.setName("material-" + this.materialIndex++);
        }
        // The count before addMaterial is the index given to setFaces; a shape without a material
        // passes -1.
        matIndex = model.getNumMaterials();
        model.addMaterial(shape.material);
      }
      LightingMode lighting = this.settings.lighting;
      // Only Default is resolved per shape: normalPerVertex false gives PerFace, and true gives
      // SmoothAngle when lightingSmoothAngle is positive or PerVertex otherwise. Any other setting
      // applies unchanged.
      if (this.settings.lighting == LightingMode.Default) {
        if (shape.smoothShading) {
          if (this.settings.lightingSmoothAngle > 0) {
            lighting = LightingMode.SmoothAngle;
          } else {
            lighting = LightingMode.PerVertex;
          }
        } else {
          lighting = LightingMode.PerFace;
        }
      }
      GeometryIndexed geom = new GeometryIndexed(lighting, false);
      geom.setFaces(shape.faceIndices, shape.texIndices, null, null, false, matIndex);

      VertexData vertexData = new VertexData();
      vertexData.positions = new Vec3Array(shape.points);
      if (shape.texCoords != null) {
        vertexData.texCoords = new Vec2Array(shape.texCoords);
      }
      // SmoothGroupAndAngle can only come straight from settings, as Default never resolves to it.
      if ((lighting == LightingMode.SmoothAngle) || (lighting == LightingMode.SmoothGroupAndAngle)) {
        geom.setSmoothAngle(this.settings.lightingSmoothAngle);
      }
      geom.fillGeometry(mesh, vertexData);
    }

    // Nested groups are built into this mesh's children before the emptiness check, so a group
    // holding only subgroups still yields a mesh.
    for (X3dModel.GroupNode g1 : (Iterable<X3dModel.GroupNode>) group.shapes) {
      buildMesh(model, mesh.getChilds(), g1);
    }

    if ((mesh.getNumGeometries() <= 0) && (mesh.getNumChilds() <= 0)) {
      return;
    }
    // Only meshes that survive get a generated name, so mesh numbers have no gaps.
    if (mesh.name == null) {
      mesh.name = ("mesh-" + this.meshIndex++);
    }
    meshes.add(mesh);
  }

  /**
   * Works bottom-up: children are collapsed first, then each mesh without geometry is handled.
   * Childless ones are removed, and an unnamed one with no transforms is replaced by its children.
   * An unnamed one with transforms absorbs its children's geometry and grandchildren when none of
   * those children has transforms. Named meshes are kept.
   */
  public final void collapseEmptyMeshes (Array meshes)
  {
    for (int i = 0; i < meshes.size(); i++) {
      collapseEmptyMeshes(((Mesh)meshes.get(i)).getChilds());
    }

    for (int i = 0; i < meshes.size(); i++)
    {
      Mesh mesh = (Mesh)meshes.get(i);
      if (mesh.getNumGeometries() <= 0)
      {
        if (mesh.getNumChilds() == 0) {
          meshes.remove(mesh);
          // Steps back so the element that slid into slot i is not skipped.
          i--;
        }
        else if (mesh.name == null)
        {
          if (mesh.getTransforms() != null)
          {
            // children without own transforms are merged into this mesh
            boolean contains = false;
            for (Mesh child : (Iterable<Mesh>) mesh.getChilds())
            {
              if (child.getTransforms() != null)
              {
                contains = true;
                break;
              }
            }
            if (!contains)
            {
              // Takes the old children out of the mesh and walks them, moving their children and
              // geometries up one level.
              Array newChilds = mesh.setChilds(null);
              for (Mesh child2 : (Iterable<Mesh>) newChilds)
              {
                mesh.getChilds().addAll(child2.getChilds());
                mesh.getGeometries().addAll(child2.getGeometries());
              }
              // A single merged child passes its name on; several give group-0, group-1 and so on.
              if (newChilds.size() == 1) {
                mesh.name = ((Mesh) newChilds.get(0)).name;
              }
              else {
                mesh.name = ("group-" + this.groupIndex++);
              }
            }
          } else {
            meshes.remove(mesh);
            // The children go to the end of the list, so this loop still visits them; their own
            // subtrees were collapsed in the first pass.
            meshes.addAll(mesh.getChilds());
            i--;
          }
        }
      }
    }
  }

  @Override
  public final Class[] getAttributeClasses () {
    return new Class[] {
      X3dModel.AttributeName.class };
  }

  @Override
  public final Enum getTag (String tagName) {
    return X3dModel.TagName.fromTag(tagName);
  }

  @Override
  public final void parseTag (Enum tag, ITagParser.TagAttributes tagAttributes)
  {
    X3dModel.TagName tagEnum = (X3dModel.TagName)tag;

    switch (tagEnum) {
    case X3D:
    case Scene:
      break;
    case Group:
    case Transform:
    {
      // Group and Transform both become a GroupNode named by DEF; only Transform reads
      // translation, rotation and scale.
      X3dModel.GroupNode group = new X3dModel.GroupNode();
      group.name = tagAttributes.getAttribValue(X3dModel.AttributeName.DEF);
      if (tag == X3dModel.TagName.Transform) {
        String translation = tagAttributes.getAttribValue(X3dModel.AttributeName.translation);
        String rotation = tagAttributes.getAttribValue(X3dModel.AttributeName.rotation);
        String scale = tagAttributes.getAttribValue(X3dModel.AttributeName.scale);
        if (translation != null) {
          group.ensureTransform();
          group.transform.setPosition(ParserUtils.parseVec3(translation));
        }
        if (rotation != null) {
          group.ensureTransform();
          group.transform.setRotation(parseRotation(rotation));
        }
        if (scale != null) {
          group.ensureTransform();
          group.transform.setScale(ParserUtils.parseVec3(scale));
        }
      }

      // A new group is recorded in the open group's shapes list, or in roots at top level.
      if (!this.groupStack.isEmpty()) {
        ((X3dModel.GroupNode)this.groupStack.peek()).shapes.add(group);
      } else {
        this.roots.add(group);
      }
      // Stays open for the tags inside it until parseTagEnd pops it.
      this.groupStack.push(group);

      return;
    }
    case OrientationInterpolator:
    case PositionInterpolator:
    {
      // An interpolator outside any group is dropped; inside one it goes to the innermost group.
      X3dModel.Interpolator interpolator = new X3dModel.Interpolator();
      tagAttributes.getAttribValue(X3dModel.AttributeName.DEF);
      String key = tagAttributes.getAttribValue(X3dModel.AttributeName.key);
      String keyValue = tagAttributes.getAttribValue(X3dModel.AttributeName.keyValue);
      // key frames are parsed but not kept
      if (key != null) {
        parseFloats(key);
      }
      if (keyValue != null) {
        parseFloats(keyValue);
      }
      if (!this.groupStack.isEmpty()) {
        currentGroup().interpolators.add(interpolator);
      }
      break;
    }
    case TimeSensor:
    {
      // cycleInterval and loop go through the parsers, but their values are not stored in the
      // timer.
      X3dModel.TimerData timer = new X3dModel.TimerData();
      tagAttributes.getAttribValue(X3dModel.AttributeName.DEF);
      String cycleInterval = tagAttributes.getAttribValue(X3dModel.AttributeName.cycleInterval);
      String loop = tagAttributes.getAttribValue(X3dModel.AttributeName.loop);
      if (cycleInterval != null) {
        ParserUtils.parseFloat(cycleInterval);
      }
      if (loop != null) {
        ParserUtils.parseBool(loop);
      }
      // timers are only kept under a Transform
      switch ((X3dModel.TagName) tagAttributes.getTagAt(1)) {
      case Transform:
        currentGroup().timers.add(timer);
        break;
      default:
        break;
      }
      return;
    }
    case Shape:
      // Every later appearance and geometry tag writes into this shape until the next Shape
      // replaces it.
      this.currentShape = new X3dModel.ShapeData();

      String nameDef = tagAttributes.getAttribValue(X3dModel.AttributeName.DEF);
      String nameUse = tagAttributes.getAttribValue(X3dModel.AttributeName.USE);
      if (this.groupStack.isEmpty())
        this.shapes.add(this.currentShape);
      else {
        currentGroup().children.add(this.currentShape);
      }

      return;
    case Appearance:
      // An Appearance DEF names the material; without one, buildMesh assigns a material-N name.
      String ap_id = tagAttributes.getAttribValue(X3dModel.AttributeName.DEF);
      if (ap_id != null) {
        this.currentShape.ensureMaterial();
        this.currentShape.material.setName(ap_id);
      }

      break;
    case ImageTexture:
    {
      // Requires a preceding Shape; the URL is passed through settings.textureName before the
      // diffuse map is bound through the asset manager.
      String url = tagAttributes.getAttribValue(X3dModel.AttributeName.url);
      if (url != null) {
        this.currentShape.ensureMaterial();
        Map map = new Map(Map.MapType.Diffuse);
        map.setTexture(this.assetManager, this.settings.textureName(url));
        // repeatS and repeatT are SFBool wrap flags, not tiling counts; a Map has no wrap mode, so
        // the tiling stays 1
        this.currentShape.material.getSurfaceDefault().getMapList().put(map);
      }
      break;
    }
    case Material:
      // Absent attributes take the X3D defaults: ambient 0.2, diffuse 0.8 and shininess 0.2, which
      // scales to 25.6. Emissive, specular and transparency keep whatever the material had.
      String ambientIntensity = tagAttributes.getAttribValue(X3dModel.AttributeName.ambientIntensity);
      String diffuseColor = tagAttributes.getAttribValue(X3dModel.AttributeName.diffuseColor);
      String emissiveColor = tagAttributes.getAttribValue(X3dModel.AttributeName.emissiveColor);
      String shininess = tagAttributes.getAttribValue(X3dModel.AttributeName.shininess);
      String specularColor = tagAttributes.getAttribValue(X3dModel.AttributeName.specularColor);
      String transparency = tagAttributes.getAttribValue(X3dModel.AttributeName.transparency);

      this.currentShape.ensureMaterial();
      SurfaceStandard mat = this.currentShape.material.getSurfaceDefault();

      if (ambientIntensity != null) {
        float ai = ParserUtils.parseFloat(ambientIntensity);
        mat.ambient.set(ai, ai, ai);
      } else {
        mat.ambient.set(0.2F, 0.2F, 0.2F);
      }

      if (diffuseColor != null) {
        Vec3 vec = ParserUtils.parseVec3(diffuseColor);
        mat.diffuse.set(vec.x, vec.y, vec.z);
      } else {
        mat.diffuse.set(0.8F, 0.8F, 0.8F);
      }

      if (emissiveColor != null) {
        Vec3 vec = ParserUtils.parseVec3(emissiveColor);
        mat.emission.set(vec.x, vec.y, vec.z);
      }

      if (shininess != null) {
        // X3D shininess runs from 0 to 1 and is scaled by 128, so 0.5 becomes 64.
        mat.setShininess(ParserUtils.parseFloat(shininess) * 128.0F);
      } else {
        mat.setShininess(25.6F);
      }

      if (specularColor != null) {
        Vec3 vec = ParserUtils.parseVec3(specularColor);
        mat.specular.set(vec.x, vec.y, vec.z);
      }

      if (transparency != null) {
        mat.setTransparency(ParserUtils.parseFloat(transparency));
      }

      break;
    case IndexedFaceSet:
      // Both index lists are triangulated the same way; normalPerVertex picks the lighting mode
      // later in buildMesh.
      String coordIndex = tagAttributes.getAttribValue(X3dModel.AttributeName.coordIndex);
      String texCoordIndex = tagAttributes.getAttribValue(X3dModel.AttributeName.texCoordIndex);
      String normalPerVertex = tagAttributes.getAttribValue(X3dModel.AttributeName.normalPerVertex);

      if (coordIndex != null) {
        this.currentShape.faceIndices = parseIndices(coordIndex);
      }
      if (texCoordIndex != null) {
        this.currentShape.texIndices = parseIndices(texCoordIndex);
      }
      if (normalPerVertex != null) {
        this.currentShape.smoothShading = ParserUtils.parseBool(normalPerVertex);
      }

      break;
    case Coordinate:
    {
      // Points stay as a flat float array; buildMesh wraps them in a Vec3Array, and texture points
      // likewise become a Vec2Array.
      String point = tagAttributes.getAttribValue(X3dModel.AttributeName.point);
      if (point != null) {
        this.currentShape.points = parseFloats(point);
      }
      break;
    }
    case TextureCoordinate:
    {
      String point = tagAttributes.getAttribValue(X3dModel.AttributeName.point);
      if (point != null) {
        this.currentShape.texCoords = parseFloats(point);
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Element text is ignored; all data comes from attributes.
   */
  @Override
  public final void parseTagContains (Enum tag, ITagParser.TagContains tagContains)
  {
  }

  @Override
  public final void parseEnd()
  {
  }

  @Override
  public final void parseTagEnd (Enum tag, ITagParser.TagAttributes tagAttributes)
  {
    X3dModel.TagName tagEnum = (X3dModel.TagName)tag;
    switch (tagEnum)
    {
    case Group:
    case Transform:
      // Pops the group pushed by the matching start tag, keeping the stack in step with nesting.
      this.groupStack.pop();
      break;
    default:
      break;
    }
  }

  /**
   * Null until the first Shape tag; shape child tags seen before one would dereference null.
   */
  private X3dModel.ShapeData currentShape = null;
  /**
   * Counters for generated names; they are never reset, so names stay unique across every build on
   * this parser.
   */
  private int groupIndex = 0;
  private int meshIndex = 0;
  private int materialIndex = 0;
}
