/*
 * Converts one spline to and from tags: type, weight, then per control point a control_point tag
 * carrying its time, with a tangent tag and the transform tags written by TransformRW. Reading
 * fills a single Spline across calls. A control_point tag creates a point, adds it at its time and
 * installs a TransformRW sub-parser; tangent sets the current point's tangent; the control_point
 * end copies in the parsed transform. tangent therefore has to appear inside a control_point.
 */
package com.ixledex.serialize;

import com.ixledex.animation.KeyData;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.math.Transform;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;

import java.io.IOException;

public final class SplineRW implements ITagParser {

  public enum Tag {

    type,
    weight,
    control_point,
    tangent;

    /**
     * Returns null for unknown names, because valueOf would throw.
     */
    public static Tag findTag(String name) {
      Tag ret = null;
      try {
        ret = Tag.valueOf(name);
      } catch (Throwable t) {
      }
      return ret;
    }
  }

  /**
   * Writes into a tag the caller has opened and will close; each control_point is closed here
   * after its tangent and transform.
   */
  public static final void writeSpline(ITagWriter writer, Spline s) throws IOException {
    writer.writeTag(Tag.type);
    writer.writeTagAttribute(Serializer.Attrib.value, s.getType().name());
    writer.endTag();

    writer.writeTag(Tag.weight);
    writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeFloat(s.getWeight()));
    writer.endTag();

    for (KeyData key : s.getControlPoints()) {
      writer.writeTag(Tag.control_point);
      // The time goes in the id attribute; the reader also accepts a time attribute.
      writer.writeTagAttribute(Serializer.Attrib.id, ParserUtils.writeFloat(key.time));

      writer.writeTag(Tag.tangent);
      // Each key's value is cast to ControlPoint.
      writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeVec3(((ControlPoint) key.value).getTangent()));
      writer.endTag();

      TransformRW.writeTransform(writer, ((ControlPoint) key.value).getTransform());
      writer.endTag();
    }
  }

  //data
  private final Spline spline = new Spline();
  //tmp
  private ControlPoint currentPoint;

  public final Spline get() {
    return spline;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final Class[] getAttributeClasses() {
    return new Class[]{Serializer.Attrib.class};
  }

  @Override
  public final Tag getTag(String string) {
    return Tag.findTag(string);
  }

  @Override
  public final void parseEnd() {
  }

  public final void parseTag(Tag tag, TagAttributes attributes) {
    switch (tag) {
      case type:
        final String type = attributes.getAttribValue(Serializer.Attrib.value);
        spline.setType(Spline.SplineType.valueOf(type));
        break;
      case weight:
        final String w = attributes.getAttribValue(Serializer.Attrib.value);
        spline.setWeight(ParserUtils.parseFloat(w));
        break;
      case control_point: {
        // time == id
        final String idString = attributes.getAttribValue(Serializer.Attrib.id);
        // backward compat
        String timeString = idString;
        // Falls back to the time attribute when id is absent; for example, time="0.5" with no id
        // gives 0.5.
        if (timeString == null) {
          timeString = attributes.getAttribValue(Serializer.Attrib.time);
        }
        final float time = ParserUtils.parseFloat(timeString);
        // Added before its nested tags are parsed; the tangent is set when its tag arrives, and
        // the transform when control_point closes.
        currentPoint = new ControlPoint(null, null);
        spline.add(currentPoint, time);
        attributes.setSubTagParser(new TransformRW());
        break;
      }
      case tangent:
        final String tan = attributes.getAttribValue(Serializer.Attrib.value);
        currentPoint.setTangent(ParserUtils.parseVec3(tan));
        break;
    }
  }

  @Override
  public final void parseTag(Enum tag, TagAttributes attributes) {
    parseTag((Tag) tag, attributes);
  }

  public final void parseTagContains(Tag tag, TagContains tagContains) {
  }

  @Override
  public final void parseTagContains(Enum tag, TagContains tagContains) {
    parseTagContains((Tag) tag, tagContains);
  }

  public final void parseTagEnd(Tag tag, TagAttributes attributes) {
    switch (tag) {
      case control_point:
        Transform transform = ((TransformRW) attributes.getSubTagParser()).get();
        // With no transform tags the sub-parser returns null, and a default-constructed Transform
        // is used.
        if (transform == null) {
          transform = new Transform();
        }
        // Copied into the point's own transform object rather than replacing it.
        currentPoint.getTransform().set(transform);
        break;
    }
  }

  @Override
  public final void parseTagEnd(Enum tag, TagAttributes attributes) {
    parseTagEnd((Tag) tag, attributes);
  }
}
