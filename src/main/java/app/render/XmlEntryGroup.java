/*
 * Holds a named, ordered list of XmlEntry name-value pairs. The list can be filled from an
 * AssetLibrary, searched by name, sorted and copied back into a library, and subclasses supply
 * write to output the group with an indent.
 */
package app.render;

import com.ixledex.model.asset.AssetLibrary;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public abstract class XmlEntryGroup {

	private String name;
	private final Array<XmlEntry> entries;

	public XmlEntryGroup(String name) { this.name = name;
	                                    this.entries = new Array();
	                                  }

	public XmlEntryGroup(String name, AssetLibrary ai) { this.name = name;
	                                                     this.entries = new Array();
	                                                     // The library is iterated as Map.Entry pairs with
	                                                     // String keys, each copied into an entry in
	                                                     // iteration order.
	                                                     for(Map.Entry entry: (Iterable<Map.Entry>) ai) entries.add(new XmlEntry((String) entry.getKey(), entry.getValue()));
	                                                   }



	public final void add(XmlEntry entry) { entries.add(entry); }

	public final String getName() { return name; }

    public final void setName(String name) { this.name = name; }

	public final Array<XmlEntry> getEntries() { return entries; }

	public final Object find(String name)
	{
		for(Object anEntry: entries) {
			XmlEntry entry = (XmlEntry) anEntry;
			// A linear scan returns the first match, and Objects.equals lets a null name match a
			// null-named entry. A null result means either no match or a null value.
			if(Objects.equals(entry.name, name)) return entry.value;
		}
		return null;
	}

	public final void sort() { Collections.sort(entries); }

	public final void load(AssetLibrary ai)
	{
		 for(Object anEntry: entries) {
			 XmlEntry entry = (XmlEntry) anEntry;
			 // Entries are added in list order, so calling sort first changes the order they reach
			 // the library.
			 ai.add(entry.name,entry.value);
		 }
	}

	public final String toString() { return name; }

	public abstract void write(OutputStream stream, String indent) throws IOException;
}
