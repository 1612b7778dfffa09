/*
 * Holds a named group of texture entries that loads from and saves to a tag file in XML or JSON,
 * with the tag work done by TextureLibraryTagHandler. read picks the parser from the path suffix
 * and write from an exact format string. The two write options stored here are passed to the
 * handler only when writing.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.TextureLibrary;

import app.render.TextureLibraryTagHandler;
import app.render.XmlEntryGroup;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Read and write a {@link TextureLibrary}.
 * <p /> A TextureLibrary is contained inside a .texture.xml (or .texture.json)
 * file.
 * 
 *
 */
public final class TextureLibraryIO extends XmlEntryGroup {

  public static final String XML_EXT = "texture.xml";
  public static final String JSON_EXT = "texture.json";
  /**
   * Both flags are only passed to TextureLibraryTagHandler.writeLibrary; they default to false and
   * true respectively.
   */
  private boolean writeDefaultValues = false;
  private boolean ignoreTarget = true;


  public static TextureLibraryIO read(Stream s) throws IOException {
    final TextureLibraryTagHandler handler = new TextureLibraryTagHandler();
    try {
      // The path is lowercased, so "A.TEXTURE.JSON" parses as JSON; any other ending is parsed as
      // XML.
      if (s.getPath().toLowerCase().endsWith(JSON_EXT)) {
        JsonTagParser.parse(handler, s.open());
      } else {
        XmlTagParser.parse(handler, s.open());
      }
    } finally {
      s.close();
    }
    // Whatever library the handler built, or null if it built none.
    return handler.library;
  }

  public TextureLibraryIO(String name) {
    super(name);
  }

  public TextureLibraryIO(String name, TextureLibrary library) {
    super(name, library);
  }

  public final boolean isIgnoreTarget() {
    return ignoreTarget;
  }

  public final boolean isWriteDefaultValues() {
    return writeDefaultValues;
  }

  public final void load(TextureLibrary lib) {
    super.load(lib);
  }

  public final void setIgnoreTarget(boolean ignoreTarget) {
    this.ignoreTarget = ignoreTarget;
  }

  public final void setWriteDefaultValues(boolean writeDefaultValues) {
    this.writeDefaultValues = writeDefaultValues;
  }

  @Override
  public final void write(OutputStream out, String format) throws IOException {
    final boolean isXml;
    // The format must equal a constant exactly: "texture.xml" gives XML, while "xml" throws.
    if (XML_EXT.equals(format)) {
      isXml = true;
    } else if (JSON_EXT.equals(format)) {
      isXml = false;
    } else {
      throw new IllegalArgumentException("Bad format: " + format);
    }
    TextureLibraryTagHandler.writeLibrary(out, isXml, this, writeDefaultValues, ignoreTarget);
  }

}
