/*
 * Holds a name and an arbitrary value; compareTo and toString use only the name, so sorted entries
 * follow String order of their names and values never affect ordering.
 */
package com.ixledex.serialize;

/**
 * Named value, ordered by its name
 */
public final class XmlEntry implements Comparable<XmlEntry> {

    public final String name;
    public final Object value;

    public XmlEntry(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public final int compareTo(XmlEntry entry) {
        return name.compareTo(entry.name);
    }

    @Override
    public final String toString() {
        return name;
    }
}
