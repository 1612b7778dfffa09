/*
 * Reads and writes a library of material graphs as XML. write opens a materialGraphs tag carrying
 * the library name, writes one materialGraph tag per entry with its name attribute and lets a
 * MaterialGraphRW fill in the body, then closes the root tag and the writer. As a tag parser it
 * builds the library on the root tag, points the one reused MaterialGraphRW at a new MaterialGraph
 * on each materialGraph tag so nested tags go there, and on that tag's end adds the result under
 * its name.
 */
package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.serialize.MaterialGraphLibraryIO;
import com.ixledex.serialize.MaterialGraphRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public final class MaterialGraphLibrarySerializer implements ITagParser {
    /**
     * Null until the materialGraphs start tag; read by parseTagEnd for every graph.
     */
    public MaterialGraphLibraryIO library;
    /**
     * One reader shared by all graphs in the file; its graph is replaced on each materialGraph
     * start tag.
     */
    private final MaterialGraphRW graphReader;

    public MaterialGraphLibrarySerializer() {
        graphReader = new MaterialGraphRW();
    }

    /** Serialize a MaterialGraphLibraryIO to XML. */
    public static final void write(OutputStream outputStream, boolean indent, MaterialGraphLibraryIO library) throws IOException {
        ITagWriter writer = ModelLibraryTagHandler.createWriter(outputStream, indent);

        try {
            // One cache for the whole library, passed to every graph write, so what one entry puts
            // in it is seen when writing the next.
            HashMap textureCache = new HashMap();
            MaterialGraphRW graphWriter = new MaterialGraphRW();
            writer.writeTag(MaterialGraphLibrarySerializer.MaterialGraphTag.materialGraphs);
            writer.writeTagAttribute(Serializer.Attrib.name, library.getName());
            Iterator entries = library.getEntries().iterator();

            while(entries.hasNext()) {
                XmlEntry entry = (XmlEntry)entries.next();
                MaterialGraph mg = (MaterialGraph)entry.value;
                writer.writeTag(MaterialGraphLibrarySerializer.MaterialGraphTag.materialGraph);
                writer.writeTagAttribute(Serializer.Attrib.name, entry.name);
                // The library's write-default-values flag is passed through unchanged for each
                // entry.
                graphWriter.write(writer, mg, textureCache, library.isWriteDefaultValues());
                writer.endTag();
            }

            writer.endTag();
        } finally {
            // Closed in finally so the writer is released whether or not an entry throws.
            writer.close();
        }

    }

    public final Class[] getAttributeClasses() {
        return new Class[]{Serializer.Attrib.class};
    }

    public final Enum getTag(String name) {
        return MaterialGraphLibrarySerializer.MaterialGraphTag.parse(name);
    }

    public final void parseEnd() {
    }

    public final void parseTag(Enum tag, TagAttributes tagAttributes) {
        MaterialGraphLibrarySerializer.MaterialGraphTag type = (MaterialGraphLibrarySerializer.MaterialGraphTag)tag;
        TagAttributes tag0 = tagAttributes;
        // Ordinals follow the enum order: 0 is materialGraphs, 1 is materialGraph.
        switch(type.ordinal()) {
            case 0:
                this.library = new MaterialGraphLibraryIO(tag0.getAttribValue(Serializer.Attrib.name));
                break;
            case 1:
                this.graphReader.materialGraph = new MaterialGraph();
                tag0.setSubTagParser(this.graphReader);
        }

    }

    public final void parseTagContains(Enum tag, TagContains tagContains) {
    }

    public final void parseTagEnd(Enum tag, TagAttributes tagAttributes) {
        MaterialGraphLibrarySerializer.MaterialGraphTag type = (MaterialGraphLibrarySerializer.MaterialGraphTag)tag;
        TagAttributes tag0 = tagAttributes;
        switch(type.ordinal()) {
            case 1:
                String name = tag0.getAttribValue(Serializer.Attrib.name);
                // get is called at the end tag, once all nested tags have gone to the reader.
                this.library.add(new XmlEntry(name, this.graphReader.get()));
            default:
        }
    }

    enum MaterialGraphTag {
        materialGraphs,
        materialGraph;

        public static MaterialGraphLibrarySerializer.MaterialGraphTag parse(String tag) {
            MaterialGraphLibrarySerializer.MaterialGraphTag result = null;

            try {
                // Tag names must match a constant name exactly, case included; anything else, null
                // too, yields null.
                result = MaterialGraphLibrarySerializer.MaterialGraphTag.valueOf(tag);
            } catch (Throwable ignored) {
            }

            return result;
        }
    }
}
