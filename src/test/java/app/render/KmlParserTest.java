package app.render;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KmlParserTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** As KmzReader does: doc.kml (kml > Document > ...) inside the .kmz names the model through Model/Link/href only. */
  @Test
  public void modelLinkHrefIsFoundInsideKmz() throws IOException
  {
    File kmz = tmp.newFile("a.kmz");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
      zip.putNextEntry(new ZipEntry("doc.kml"));
      zip.write(("<kml><Document><Folder><Link><href>folder.kml</href></Link><Placemark><Model>"
          + "<Link><href>models/house.dae</href></Link></Model></Placemark></Folder></Document></kml>").getBytes(StandardCharsets.UTF_8));
    }
    Stream kml = new Stream("zip:" + kmz.getPath() + "!/doc.kml");
    KmlParser parser = new KmlParser();
    try {
      XmlTagParser.parse(parser, kml.open());
    } finally {
      kml.close();
    }
    assertEquals("models/house.dae", parser.modelHref);
  }
}
