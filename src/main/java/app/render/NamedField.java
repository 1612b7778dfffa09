package app.render;

/** A field name and type, ordered by name. */
final class NamedField implements Comparable {
	final String name;
	final Class type;

	public NamedField(String name, Class type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Only names are compared, so two fields of different type with the same name compare equal.
	 */
	public final int compareTo(Object object) {
		NamedField other = (NamedField)object;
		return name.compareTo(other.name);
	}

	public final String toString () { return name; }
}
