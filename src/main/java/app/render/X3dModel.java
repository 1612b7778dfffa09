/*
 * Holds the intermediate tree that X3dParser fills from X3D tags: enums matching element and
 * attribute names, group nodes with an optional transform, and per-shape geometry and material
 * data.
 */
package app.render;

import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;

public final class X3dModel
{
  enum TagName
  {
    X3D,  Scene,  Group,  Transform,  OrientationInterpolator,  TimeSensor,  PositionInterpolator,  Shape,  Appearance,  ImageTexture,  Material,  IndexedFaceSet,  Coordinate,  TextureCoordinate;

    /**
     * Matching is case-sensitive; valueOf throws for unknown tags, which is caught so they come
     * back as null.
     */
    static TagName fromTag (String tag)
    {
      TagName name = null;
      try {
        name = TagName.valueOf(tag);
      }
      catch (Throwable localThrowable)
      {
      }
      return name;
    }
  }

  enum AttributeName
  {
    DEF,  USE,  center,  translation,  rotation,  scale,  scaleOrientation,  key,  keyValue,  coordIndex,  texCoordIndex,  normalPerVertex,  point,  url,  repeatS,  repeatT,  
    ambientIntensity,  diffuseColor,  emissiveColor,  shininess,  specularColor,  transparency,  cycleInterval,  loop;
  }

  public static final class GroupNode
  {
    String name;
    Transform transform;
    final Array interpolators = new Array();
    final Array timers = new Array();
    /**
     * The parser puts ShapeData in children and nested GroupNodes in shapes.
     */
    public final Array children = new Array();
    final Array shapes = new Array();

    /**
     * The transform is created only when a Transform attribute is set, so null means there is no
     * transform to apply.
     */
    final void ensureTransform () {
      if (this.transform == null)
        this.transform = new Transform();
    }
  }

  static final class ShapeData
  {
    MaterialStandard material;
    /**
     * Stays true unless normalPerVertex says otherwise; the arrays stay null until their tags are
     * parsed.
     */
    boolean smoothShading = true;
    int[] faceIndices = null;
    int[] texIndices = null;
    float[] points = null;
    float[] texCoords = null;

    final void ensureMaterial () {
      if (this.material == null)
        this.material = new MaterialStandard();
    }
  }

  static final class TimerData
  {
  }

  static final class Interpolator
  {
  }
}
