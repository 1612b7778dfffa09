/*
 * Writes a spline library as a spline_library tag with one named spline tag per entry, and reads
 * that layout back. On each spline tag it installs a fresh SplineRW as sub-parser for the nested
 * tags, and when the tag closes it takes the finished spline and adds it under the tag's name.
 * library is created only by the spline_library tag, so that tag must open before any spline.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.spline.Spline;

import app.render.ModelLibraryTagHandler;

import java.io.IOException;
import java.io.OutputStream;

final class SplineLibraryRW implements ITagParser {

  public enum Tag {

    spline_library,
    spline;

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
   * The writer is closed in finally. Each entry value is cast to Spline, so an entry of another
   * type throws ClassCastException.
   */
  public static final void writeLibrary(OutputStream stream, boolean xml, SplineLibraryIO library) throws IOException {
    final ITagWriter writer = ModelLibraryTagHandler.createWriter(stream, xml);
    try {
      writer.writeTag(Tag.spline_library);
      writer.writeTagAttribute(Serializer.Attrib.name, library.getName());
      for (XmlEntry entry : library.getEntries()) {
        writer.writeTag(Tag.spline);
        writer.writeTagAttribute(Serializer.Attrib.name, entry.name);
        SplineRW.writeSpline(writer, (Spline) entry.value);
        writer.endTag();
      }
      writer.endTag();
    } finally {
      writer.close();
    }
  }

  /**
   * Created by the spline_library tag and returned by SplineLibraryIO.read.
   */
  SplineLibraryIO library;

  @Override
  @SuppressWarnings("unchecked")
  public final Class[] getAttributeClasses() {
    return new Class[]{Serializer.Attrib.class};
  }

  @Override
  public final Enum getTag(String string) {
    return Tag.findTag(string);
  }

  @Override
  public final void parseEnd() {
  }

  @Override
  public final void parseTag(Enum tag, TagAttributes tagAttributes) {
    final Tag currentTags = (Tag) tag;
    final TagAttributes attributes = (TagAttributes) tagAttributes;
    switch (currentTags) {
      case spline_library:
        final String name = attributes.getAttribValue(Serializer.Attrib.name);
        library = new SplineLibraryIO(name);
        break;
      case spline:
        // A new SplineRW per spline tag keeps each spline's points separate; it receives the
        // nested tags until this tag ends.
        attributes.setSubTagParser(new SplineRW());
    }
  }

  @Override
  public final void parseTagContains(Enum tag, TagContains tagContains) {
  }

  @Override
  public final void parseTagEnd(Enum tag, TagAttributes tagAttributes) {

    final Tag currentTags = (Tag) tag;
    final TagAttributes attributes = (TagAttributes) tagAttributes;
    switch (currentTags) {
      case spline:
        // The name comes from the attributes passed to the end callback, and the spline from the
        // sub-parser installed at the start.
        final String id = attributes.getAttribValue(Serializer.Attrib.name);
        final Spline spline = ((SplineRW) attributes.getSubTagParser()).get();
        library.add(new XmlEntry(id, spline));
        break;
    }
  }
}
