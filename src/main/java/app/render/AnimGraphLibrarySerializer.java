/*
 * Writes an animation graph library as nested XML tags and reads one back as a tag parser. write
 * emits an animGraphs tag named after the library, then one animGraph tag per entry whose body is
 * produced by an AnimGraphRW, with one texture cache shared by all entries. On reading, an
 * animGraphs tag creates the library, an animGraph tag routes its contents to the single reader
 * held by this object, and the matching end tag adds the finished graph under the tag's name
 * attribute. The reader is reused for every graph, so each graph's start, contents and end must
 * come before the next graph starts.
 */
package app.render;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.serialize.AnimGraphLibraryIO;
import com.ixledex.serialize.AnimGraphRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public final class AnimGraphLibrarySerializer implements ITagParser {
    /**
     * Filled in by the animGraphs start tag; an animGraph end tag needs it to be set already.
     */
    public AnimGraphLibraryIO library;
    private final AnimGraphRW animGraphReader;

    public AnimGraphLibrarySerializer() {
        animGraphReader = new AnimGraphRW();
    }

    /** Serialize an AnimGraphLibraryIO to XML. */
    public static final void write(OutputStream outputStream, boolean indent, AnimGraphLibraryIO library) throws IOException {
        ITagWriter writer = ModelLibraryTagHandler.createWriter(outputStream, indent);

        try {
            HashMap textureCache = new HashMap();
            AnimGraphRW animGraphWriter = new AnimGraphRW();
            writer.writeTag(AnimGraphLibrarySerializer.AnimGraphTag.animGraphs);
            writer.writeTagAttribute(Serializer.Attrib.name, library.getName());
            Iterator entries = library.getEntries().iterator();

            while(entries.hasNext()) {
                XmlEntry entry = (XmlEntry)entries.next();
                writer.writeTag(AnimGraphLibrarySerializer.AnimGraphTag.animGraph);
                writer.writeTagAttribute(Serializer.Attrib.name, entry.name);
                animGraphWriter.write(writer, (AnimGraph)entry.value, textureCache, library.isWriteDefaultValues());
                writer.endTag();
            }

            writer.endTag();
        } finally {
            // The finally closes the writer even when an entry fails to serialize, and the
            // IOException still reaches the caller.
            writer.close();
        }

    }

    public final Class[] getAttributeClasses() {
        return new Class[]{Serializer.Attrib.class};
    }

    public final Enum getTag(String name) {
        // Unknown names yield null rather than an exception, through AnimGraphTag.parse.
        return AnimGraphLibrarySerializer.AnimGraphTag.parse(name);
    }

    public final void parseEnd() {
    }

    public final void parseTag(Enum tag, TagAttributes tagAttributes) {
        AnimGraphLibrarySerializer.AnimGraphTag type = (AnimGraphLibrarySerializer.AnimGraphTag)tag;
        TagAttributes tag0 = tagAttributes;
        // Dispatch by ordinal: 0 is animGraphs and 1 is animGraph, following the enum's
        // declaration order, so reordering the constants would swap the branches.
        switch(type.ordinal()) {
            case 0:
                this.library = new AnimGraphLibraryIO(tag0.getAttribValue(Serializer.Attrib.name));
                break;
            case 1:
                // A fresh AnimGraph is placed in the shared reader before nested tags are routed
                // to it, so each graph starts empty.
                this.animGraphReader.animGraph = new AnimGraph();
                tag0.setSubTagParser(this.animGraphReader);
        }

    }

    public final void parseTagContains(Enum tag, TagContains tagContains) {
    }

    public final void parseTagEnd(Enum tag, TagAttributes tagAttributes) {
        AnimGraphLibrarySerializer.AnimGraphTag type = (AnimGraphLibrarySerializer.AnimGraphTag)tag;
        TagAttributes tag0 = tagAttributes;
        switch(type.ordinal()) {
            case 1:
                String name = tag0.getAttribValue(Serializer.Attrib.name);
                // The graph is taken from the reader at the end tag, after all nested tags have
                // filled it; the name comes from the end tag's attributes.
                this.library.add(new XmlEntry(name, this.animGraphReader.get()));
            default:
        }
    }

    enum AnimGraphTag {
        animGraphs,
        animGraph;

        public static AnimGraphLibrarySerializer.AnimGraphTag parse(String tag) {
            AnimGraphLibrarySerializer.AnimGraphTag result = null;

            try {
                // valueOf throws for a name that is not a constant and for null; the catch turns
                // both into a null result.
                result = AnimGraphLibrarySerializer.AnimGraphTag.valueOf(tag);
            } catch (Throwable ignored) {
            }

            return result;
        }
    }
}
