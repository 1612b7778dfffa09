/*
 * Holds a named group of spline entries that loads from and saves to a tag file in XML or JSON.
 * read picks the parser from the path's suffix, write picks the format from an exact string, and
 * both hand the tag work to SplineLibraryRW.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.SplineLibrary;

import app.render.XmlEntryGroup;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Read and write a {@link SplineLibrary}.
 * <p /> A SplineLibrary is contained inside a .spline.xml (or .spline.json)
 * file.
 * 
 *
 */
public final class SplineLibraryIO extends XmlEntryGroup {

  public static final String XML_EXT = "spline.xml";
  public static final String JSON_EXT = "spline.json";


  public static SplineLibraryIO read(Stream s) throws IOException {
    final SplineLibraryRW handler = new SplineLibraryRW();
    try {
      // The path is lowercased, so "A.SPLINE.JSON" parses as JSON; any other ending is parsed as
      // XML.
      if (s.getPath().toLowerCase().endsWith(JSON_EXT)) {
        JsonTagParser.parse(handler, s.open());
      } else {
        XmlTagParser.parse(handler, s.open());
      }
    } finally {
      s.close();
    }
    // Set by the spline_library tag; null if the stream had none.
    return handler.library;
  }

  public SplineLibraryIO(String name) {
    super(name);
  }

  public SplineLibraryIO(String name, SplineLibrary library) {
    super(name, library);
  }

  public final void load(SplineLibrary lib) {
    super.load(lib);
  }

  @Override
  public final void write(OutputStream out, String format) throws IOException {
    final boolean isXml;
    // The format must equal a constant exactly: "spline.json" gives JSON, while ".spline.json"
    // throws.
    if (XML_EXT.equals(format)) {
      isXml = true;
    } else if (JSON_EXT.equals(format)) {
      isXml = false;
    } else {
      throw new IllegalArgumentException("Bad format: " + format);
    }
    SplineLibraryRW.writeLibrary(out, isXml, this);
  }

}
