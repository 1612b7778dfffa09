/*
 * Plain holders for data read from an object file whose version tag is LWO2 inside a FORM
 * container: channels, surfaces, polygons, vertex maps, bones and texture projections. The enums
 * list the four-letter chunk and property codes known for each section, most with an UNKNOWN
 * fallback. Only a few members carry logic: index getters that refuse unset values, property
 * lookup, bone creation with a rest key and value-based IntPair equality.
 */
package app.render;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public final class LwoSceneData
{
  static final class ChannelEntry
  {
    String name;
    int type;
    PropertyValue property;
    BoneNode bone;
    BoneNode parent;
    AnimationData.AnimationChannel envelope;
    int firstIndex;
    int secondIndex;

    public ChannelEntry()
    {
      // -2 marks an index that is not set yet, which keeps -1 free as a real value.
      firstIndex = -2;
      secondIndex = -2;
    }

    public final int getFirstIndex()
    {
      // Reading an index before it is set throws IllegalStateException.
      if (firstIndex == -2) {
        throw new IllegalStateException();
      }
      return firstIndex;
    }

    public final int getSecondIndex()
    {
      if (secondIndex == -2) {
        throw new IllegalStateException();
      }
      return secondIndex;
    }
  }

  static final class ClipRef
  {
    String path;
    int index;
  }

  static final class PropertyValue
  {
    String name;
    Object value;
  }

  static final class SurfaceBlock
  {
    final Array properties = new Array();
    final Array children = new Array();
    PropertyValue head;
    PropertyValue tail;

    /**
     * Returns the first property whose name equals the argument, with a null name matching a null
     * name, or null if none do.
     */
    final PropertyValue findProperty(String name)
    {
      Iterator iter = properties.iterator();
      while (iter.hasNext()) {
        PropertyValue property = (PropertyValue)iter.next();
        if (Objects.equals(property.name, name)) {
          return property;
        }
      }

      return null;
    }
  }

  static final class BoneNode
  {
    final Joint joint;
    BoneNode parent;

    /**
     * The bone's joint starts with one key at time 0 holding the given position as its rest
     * transform.
     */
    public BoneNode(String name, Vec3 position)
    {
      Transform transform = new Transform();
      transform.setPosition(position);

      joint = new Joint(name);
      joint.keys.insert(0.0F, transform);
    }
  }

  static final class VertexBuffer
  {
    float[] values;
  }

  static final class SurfaceDef
  {
    int layerIndex;
    String name;
    int imageIndex = -1;
    int ordinal = -1;
    SurfaceBlock block = null;
    PolygonRef polygonTag = null;
    Array entries = new Array();
    Array subEntries = new Array();
    Array extras = new Array();
    Array groups = new Array();
  }

  static final class VertexGroup
  {
    int[] indices;
    Array vertexList;
  }

  static final class SurfaceWeights
  {
    DescriptorKind kind;
    Array entries;
  }

  static final class PolygonIndices
  {
    int count;
    int flags;
    int[] vertices;
  }

  static final class SurfaceMaterial
  {
    String name;
    float amount = 0.0F;
    MaterialStandard material;
    Array channels = new Array();
  }

  static final class PolygonRef
  {
    final Array polygons = new Array();
    SurfaceAttributes surface;
  }

  static final class Mapping
  {
    MapTarget kind = null;
    Array indices = null;
    Array values = new Array();
  }

  /**
   * A value pair with matching equals and hashCode, so it can be used as a hash key.
   */
  static final class IntPair
  {
    private int first;
    private int second;

    IntPair(int firstValue, int secondValue)
    {
      setValues(firstValue, secondValue);
    }

    final IntPair setValues(int firstValue, int secondValue)
    {
      first = firstValue;
      second = secondValue;
      return this;
    }

    public final boolean equals(Object obj)
    {
      if (this == obj) {
        return true;
      }
      if ((obj == null) || (getClass() != obj.getClass())) {
        return false;
      }
      IntPair other = (IntPair)obj;
      return (first == other.first) && (second == other.second);
    }

    public final int hashCode()
    {
      // For (1, 2) the hash is 31 * (31 * 1 + 1) + 2 = 994.
      int result = 1;
      result = 31 * result + first;
      result = 31 * result + second;
      return result;
    }
  }

  static final class TextureProjection
  {
    Map map;
    int index;
    int blendMode;
    int axis;
    float scaleX;
    float scaleY;

    /**
     * Unless changed, blend mode is 5, axis code 0 and both scales are 1.
     */
    public TextureProjection()
    {
      blendMode = 5;
      axis = 0;
      scaleX = 1.0F;
      scaleY = 1.0F;
    }

    /**
     * Axis code 0 gives the Y axis, codes 1 and 2 give the X axis, and any other code gives null,
     * so callers have to handle null.
     */
    final Vec3 getAxis()
    {
      switch (axis) {
      case 0:
        return Vec3.axisY;
      case 1:
        return Vec3.axisX;
      case 2:
        return Vec3.axisX;
      }
      return null;
    }
  }

  static final class IndexRange
  {
    int start;
    int end;
  }

  enum VertexMapType
  {
    WGHT, TXUV, RGB, RGBA, UNKNOWN;
  }
  enum SurfaceAttribute { COLR, DIFF, SPEC, TRAN, SMAN, RIMG, TIMG, ALPH, BLOK, UNKNOWN;
  }
  enum MaterialProperty { COLR, DIFF, SPEC, GLOS, REFL, TRAN, RIND, BUMP, LUMI, UNKNOWN;
  }
  enum MapTarget { FACE, PTCH, BONE, UNKNOWN;
  }
  enum DescriptorKind { SURF, BNWT, BONE, BNUP, SMGP, UNKNOWN;
  }

  enum ChunkId { LAYR, PNTS, POLS, VMAP, VMAD, PTAG, TAGS, ENVL, CLIP, SURF, UNKNOWN;
  }

  enum ImageKind
  {
    STIL, UNKNOWN;
  }

  enum UnusedKind { UNKNOWN;
  }

  enum EnvelopeChunk
  {
    PRE, POST, KEY, SPAN, NAME, UNKNOWN;
  }

  enum SpanType { STEP, LINE, TCB, HERM, BEZI, BEZ2, UNKNOWN;
  }

  enum TextureMapKind { TMAP, UNKNOWN;
  }

  enum TextureKind { IMAP, PROC, UNKNOWN;
  }

  enum TextureChannel { CHAN, ENAB, OPAC, UNKNOWN;
  }

  enum ImageMapProperty { IMAG, PROJ, AXIS, WRPW, WRPH, UNKNOWN;
  }

  static final class SurfaceAttributes
  {
    String name;
    HashMap values;
  }

  public static enum FileFormat
  {
    FORM;
  }
  public static enum FileVersion { LWO2;
  }
}
