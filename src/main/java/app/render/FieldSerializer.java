/*
 * Adapts an IExtractor to the ISerializer interface, exposing a filtered, name-sorted view of the
 * extractor's fields. The constructor and each setFieldActive call rebuild the fields array from
 * the extractor, leaving out names held in inactiveFields, so the index-based getters reflect the
 * current active set. Reads, writes and default checks by name go straight to the extractor
 * through its own field index. Indexes from getFieldName are therefore positions in the sorted
 * list, not extractor indexes, and the two must not be mixed. Instances are created with the
 * type's no-argument constructor and carry no attributes.
 */
package app.render;

import com.ixledex.serialize.api.IExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.util.Array;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

/** Serializes objects through the fields of an extractor. */
public final class FieldSerializer implements ISerializer {
	private final IExtractor extractor;
	private final Class serializedClass;
	/**
	 * Names left out of the index-based view; the extractor still reads and writes them by name.
	 */
	private final Array inactiveFields;
	private NamedField[] fields;

	public FieldSerializer (IExtractor extractor) {
		this.extractor = extractor;
		serializedClass = extractor.getType();
		inactiveFields = new Array();
		refreshFields();
	}

	private final void refreshFields() {
		int numFields = extractor.getNumFields();
		Array activeFields = new Array(numFields);
		for(int i=0;i<numFields;i++) {
			String fieldName = extractor.getFieldName(i);
			if(inactiveFields.contains(fieldName)) continue;
			activeFields.add(new NamedField(fieldName,extractor.getFieldType(i)));
		}
		NamedField[] fields = new NamedField[activeFields.size()];
		activeFields.toArray(fields);
		// Sorting by name, since NamedField compares names, fixes the order regardless of
		// extractor order. For example, extractor fields b then a give getFieldName(0) == "a".
		Arrays.sort(fields);
		this.fields = fields;
	}

	/** @return A new instance of the class to be serialized. */
	public final Object alloc(Map attributes, Serializer.IFieldAccess access, String className) throws IllegalAccessException, InstantiationException {
		// getAttributes returns null, so a non-empty attribute map cannot be honoured and is
		// rejected.
		if(attributes != null && !attributes.isEmpty()) throw new IllegalArgumentException();
		return serializedClass.newInstance();
	}

	public final Map getAttributes(Object object) { return null; }

	public final Object getField (Object object, String name) {
		if(name == null) return null;
		int index = extractor.getFieldIndex(name);
		if(index<0) throw new IllegalArgumentException();
		return extractor.getFieldValue(object, index);
	}

	public final String getFieldName(int index) { return fields[index].name; }

	public final Class getFieldType (int index) { return fields[index].type; }

	public final int getNumFields () { return fields.length; }

	public final Class getSerializeClass () { return serializedClass; }

	public final String getSerializeType () { return getSerializeClass().getName(); }

	public final boolean isDefaultValue (String fieldName, Object object) {
		int index = extractor.getFieldIndex(fieldName);
		if(index<0) throw new IllegalArgumentException();
		return extractor.isDefaultFieldValue(index, object);
	}

	public final boolean isFieldActive (String fieldName) { return !inactiveFields.contains(fieldName); }

	public final boolean setField (Object object, String name, Object value) throws IllegalAccessException, InvocationTargetException {
		int index = extractor.getFieldIndex(name);
		// Unknown names return false here, while getField and isDefaultValue throw
		// IllegalArgumentException.
		if(index<0) return false;
		return extractor.setFieldValue(object, index, value);
	}

	public final void setFieldActive(String fieldName, boolean active) {
		if(active == false) inactiveFields.add(fieldName);
		else inactiveFields.remove(fieldName);
		// The rebuild makes getNumFields and the index getters include or omit the name at once.
		refreshFields();
	}
}
