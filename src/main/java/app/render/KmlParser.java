/*
 * Collects the href of a KML link nested in a model element while other tags are ignored. getTag
 * maps element names to KmlTag and gives null for unknown names, and only href content reaches the
 * check.
 */
package app.render;

import com.ixledex.io.ITagParser;

public final class KmlParser implements ITagParser
{
  public String modelHref;

  public final void parseEnd()
  {
  }

  public final Enum getTag(String name)
  {
    return KmlTag.parse(name);
  }

  public final void parseTag(Enum enu, TagAttributes attrs)
  {
  }

  public final void parseTagContains(Enum tag, ITagParser.TagContains html)
  {
    switch ((KmlTag)tag) {
    case href:
      // Only the href of a Link inside a Model is taken
      TagAttributes attrs = html.getAttributes();
      if ((attrs.getTagAt(1) == KmlTag.Link) && (attrs.getTagAt(2) == KmlTag.Model)) {
        // Each matching href replaces the previous one, so the last match in the document is kept.
        modelHref = html.decodeString();
      }

    }
  }

  public final void parseTagEnd(Enum tag, TagAttributes attrs)
  {
  }

  public final Class[] getAttributeClasses()
  {
    // The single attribute enum has no constants, so no attribute names are recognised.
    return new Class[] { NoAttributes.class };
  }

  enum NoAttributes
  {
    ;
  }

  enum KmlTag
  {
    kml, Document, Folder, Placemark, Model, Link, href;

    static KmlTag parse(String s)
    {
      try {
        return valueOf(s);
      }
      catch (Throwable e) {
      }
      return null;
    }
  }
}
