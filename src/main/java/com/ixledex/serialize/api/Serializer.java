/*
 * Writes object graphs as tag attributes and nested "field" tags, and rebuilds them from parsed
 * tags. On the writing side, write encodes strings, booleans, numbers, vector and color types and
 * enums as a single attribute. It recurses into lists, maps, object arrays and objects that have
 * an ISerializer, or one from BeanExtractor when default serializers are allowed, and emits a
 * field tag for each non-null element or non-default field. On the reading side, parseField
 * resolves the value's type, builds the value, assigns it into the IFieldAccess on top of the
 * Context's field stack, and then pushes an IFieldAccess for the new value. The Context's object
 * stack and field stack grow by one entry each per parsed field tag, and Context.pop requires them
 * to be the same size.
 */
package com.ixledex.serialize.api;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ITagParser.TagAttributes;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color3;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec3i;
import com.ixledex.math.Vec4;
import com.ixledex.util.IConverter;
import com.ixledex.util.Iterables;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Serializer {
	/**
	 * Attribute keys for the tag writer and reader; parseValue strips the name and type attributes
	 * by these constant names before handing attributes to a serializer.
	 */
	public enum Attrib {
		type,
		name,
		value,
		index,
		id,
		@Deprecated time
	}

	/**
	 * Gives get and set by field name over a container that is being rebuilt; parseValue reads
	 * through it to reuse existing lists and maps, and writes each parsed value back through it.
	 */
	public interface IFieldAccess {
		Object getField (String name);

		void setField (String name, Object object);
	}

	/**
	 * Built-in serializer that the constructor registers. It exposes a KeyFrame as two parallel
	 * float arrays, times and values, and rebuilds the frame from them.
	 */
	static final class KeyFrameSerializer implements ISerializer {
		@Override
		public final Object alloc (Map attributes, IFieldAccess container, String name) {
			// Attributes are ignored; the empty frame is filled afterwards by setField, once per
			// field tag.
			return new KeyFrame();
		}

		@Override
		public final Map getAttributes (Object object) {
			// No extra attributes, so serialize writes only the type attribute and the field tags.
			return null;
		}

		@Override
		public final Object getField (Object object, String field) {
			KeyFrame frame = (KeyFrame)object;
			switch (field) {
			// Example: a frame with keys at 0.0 and 1.0 yields {0.0f, 1.0f}.
			case "times": {
				int count = frame.size();
				float[] values = new float[count];
				for (int i = 0; i < count; i++)
					values[i] = frame.getTimeAt(i);
				return values;
			}
			case "values": {
				int count = frame.size();
				float[] values = new float[count];
				for (int i = 0; i < count; i++) {
					// Each key value is cast to Percent and its float is copied out, in key order,
					// so index i matches index i of times.
					Percent p = (Percent)frame.getValueAt(i);
					values[i] = p.get();
				}
				return values;
			}
			default:
				return null;
			}
		}

		@Override
		public final String getFieldName (int index) {
			// The fixed order puts times before values; serialize writes field tags in this order,
			// and setField only applies values once the frame already has that many keys.
			switch (index) {
			case 0:
				return "times";
			case 1:
				return "values";
			default:
				throw new IllegalStateException();
			}
		}

		@Override
		public final Class getFieldType (int index) {
			// Both fields are float arrays; parseValue consults this when a field tag inside a
			// KeyFrame carries no type attribute.
			switch (index) {
			case 0:
				return float[].class;
			case 1:
				return float[].class;
			default:
				throw new IllegalStateException();
			}
		}

		@Override
		public final int getNumFields () {
			return 2;
		}

		@Override
		public final Class getSerializeClass () {
			return KeyFrame.class;
		}

		@Override
		public final String getSerializeType () {
			return getSerializeClass().getName();
		}

		@Override
		public final boolean isDefaultValue (String name, Object object) {
			// Null or empty arrays count as default, so serialize writes no field tags for a frame
			// with no keys.
			switch (name) {
				case "times":
				case "values":
					float[] array = (float[])object;
					return array == null || array.length == 0;
				default:
					return false;
			}
		}

		@Override
		public final boolean isFieldActive (String name) {
			// Both fields are always active; turning one off is rejected by setFieldActive.
			return true;
		}

		@Override
		public final boolean setField (Object object, String name, Object value) {
			KeyFrame frame = (KeyFrame)object;
			switch (name) {
			// Each time is inserted with a fresh Percent placeholder, passing its array index; the
			// values field later replaces the placeholders.
			case "times": {
				float[] values = (float[])value;
				for (int i = 0; i < values.length; i++)
					frame.insertOrdered(values[i], new Percent(), i);
				return true;
			}
			case "values": {
				float[] values = (float[])value;
				// Example: times of length 3 followed by values of length 3 sets all three. If the
				// lengths differ, or values arrive while the frame is still empty, the values are
				// dropped but true is still returned.
				if (frame.size() == values.length) {
					for (int i = 0; i < values.length; i++) {
						frame.setValueAt(i, new Percent(values[i]));
					}
				}
				return true;
			}
			default:
				return false;
			}
		}

		@Override
		public final void setFieldActive (String name, boolean active) {
			// Activating is a no-op, and deactivating throws.
			if (active)
				return;
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Names written in the type attribute for built-in value kinds; parseValue maps a type string
	 * back with valueOf, so a constant's name is part of the written format.
	 */
	enum ValueType {
		Boolean,
		Booleans,
		Int,
		Ints,
		Float,
		Floats,
		Vec2,
		Vec3i,
		Vec3,
		Vec3Array,
		Vec4,
		Color3,
		String
		;
	}

	/**
	 * Resolves a type string in order: the context's class mappers, where the first non-null
	 * result wins; then a lookup by name after the prefix rewrite; then a match on
	 * getSerializeType, first among the context's serializers and then the global ones. Returns
	 * null when all of these fail.
	 */
	private final Class resolveClass (Context context, String claz) {
		// try class mapper
		for (IConverter conv: (HashSet<IConverter>)context.converters) {
			Class cl = (Class)conv.convert(claz);
			if (cl != null) return cl;
		}
		// try class for name
		try {
			// Lookup failures are swallowed so that resolution can fall through to the serializer
			// search.
			return ParserUtils.forName(classNameForCompatibility(claz));
		} catch (Exception e) {
		}
		// search serializers by type
		for (Iterator it = Iterables.concat(context.serializersByClass.values(), serializers.values()).iterator(); it.hasNext();) {
			ISerializer ser = (ISerializer)it.next();
			if (ser.getSerializeType().equals(claz)) return ser.getSerializeClass();
		}
		return null;
	}

	/**
	 * Swaps a fixed 9-character package prefix for "com.ixledex."; every other name, including
	 * null, passes through unchanged.
	 */
	public final static String classNameForCompatibility (String name) {
		if (name == null) return null;
		if (name.startsWith("jouvieje.")) return "com.ixledex." + name.substring(9);
		return name;
	}

	/**
	 * Cached table from ValueType ordinal to the case number used in parseValue's switch; it is
	 * built on first use and shared by all instances.
	 */
	private static int[] ordinalMap;

	/**
	 * Tries an exact class match first, then the first registered serializer whose class is a
	 * supertype of claz; among several supertype matches, HashMap iteration order decides which
	 * one wins.
	 */
	private static ISerializer findSerializer (HashMap serializers, Class claz) {
		ISerializer ser = (ISerializer)serializers.get(claz);
		if (ser == null) {
			for (Object o: serializers.values()) {
				ISerializer s = (ISerializer)o;
				if (s.getSerializeClass().isAssignableFrom(claz)) {
					ser = s;
					break;
				}
			}
		}
		return ser;
	}

	/**
	 * Case numbers must agree with the switch in parseValue, for example Vec3Array maps to 10,
	 * which wraps parsed floats. An entry left at 0 reaches the switch's default and yields null.
	 */
	private static int[] getOrdinalMap () {
		int[] result = ordinalMap;
		if (result == null) {
			result = new int[ValueType.values().length];
			try {
				result[ValueType.Boolean.ordinal()] = 1;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Booleans.ordinal()] = 2;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Color3.ordinal()] = 12;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Float.ordinal()] = 5;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Floats.ordinal()] = 6;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Int.ordinal()] = 3;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Ints.ordinal()] = 4;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.String.ordinal()] = 13;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Vec2.ordinal()] = 7;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Vec3.ordinal()] = 9;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Vec3Array.ordinal()] = 10;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Vec3i.ordinal()] = 8;
			} catch (NoSuchFieldError e) {
			}
			try {
				result[ValueType.Vec4.ordinal()] = 11;
			} catch (NoSuchFieldError e) {
			}
			ordinalMap = result;
		}
		return result;
	}

	/**
	 * Optional rename table for incoming field names, applied in parseField before any lookup.
	 */
	private HashMap fieldNameMap;
	/**
	 * When true, classes without a registered serializer go through BeanExtractor, and parseValue
	 * may infer a field's type from the parent object's serializer.
	 */
	private boolean allowDefaultSerializer = true;
	/**
	 * Global serializers keyed by their serialize class; a serializer registered on the Context
	 * takes precedence over these.
	 */
	private final HashMap serializers = new HashMap();

	public Serializer () {
		// KeyFrame is handled by every instance without any further registration.
		registerSerializable(new KeyFrameSerializer());
	}

	/**
	 * Allocate a new {@link Context}.
	 */
	public final Context createContext () {
		return new Context();
	}

	/**
	 * Get a {@link ISerializer} for a given Class.
	 */
	public final ISerializer getSerializable (Context context, Class claz) {
		// The context is searched first, so a Context can override a global serializer for the
		// same class.
		ISerializer ser = findSerializer(context.serializersByClass, claz);
		if (ser == null) {
			ser = findSerializer(serializers, claz);
		}
		return ser;
	}

	public boolean isAllowDefaultSerializer () {
		return allowDefaultSerializer;
	}

	/**
	 * Parse the given value into a field of the given expectedType.
	 */
	public final Object parseField (Context context, Class expectedType, String type, String value, TagAttributes xmlReader)
		throws IllegalAccessException, InstantiationException {
		// The container and field name are null, so nothing is assigned to a parent, but an entry
		// is still pushed onto the field stack and the caller must balance it.
		return parseValue(context, null, null, expectedType, type, value, xmlReader);
	}

	/**
	 * Parse the given value into a field from an {@link ISerializer}, This method will push a {@link IFieldAccess} for the
	 * created value to the {@link Context#fieldStack}.
	 */
	public final Object parseField (Context context, Object container, String fieldName, String type, String value,
		TagAttributes xmlReader) throws IllegalAccessException, InstantiationException {
			// The rename happens first so that type inference from the parent serializer and the
			// final setField both see the mapped name.
			if (fieldNameMap != null) {
				String new_fieldName = (String)fieldNameMap.get(fieldName);
				if (new_fieldName != null) fieldName = new_fieldName;
			}

		// There is no expected type here; the type comes from the type attribute or is inferred
		// from the parent.
		return parseValue(context, container, fieldName, null, type, value, xmlReader);
	}

	/**
	 * Reads the name, value and type attributes, parses the field into the object at the top of the object stack and pushes
	 * the parsed object.
	 */
	public final void parseField (Context context, TagAttributes xmlReader) {
		// The object on top is used only to take the component type of an array parent; the actual
		// assignment goes through the top of the field stack.
		Object container = context.objectStack.peek();
		String name = xmlReader.getAttribValue(Attrib.name);
		if (name == null) throw new RuntimeException("name attribute missing");

		String value = xmlReader.getAttribValue(Attrib.value);
		String type = xmlReader.getAttribValue(Attrib.type);
		if (type != null) {
			type = classNameForCompatibility(type);
		}

		// A value alone works when the type can be inferred from the parent; a type alone suits
		// lists, string-keyed maps and objects.
		if (value == null && type == null) throw new RuntimeException("value or type attribute missing");

		Object result = null;
		// The depth is recorded so that, on failure, a null placeholder is pushed only if
		// parseValue had not pushed yet. This keeps both stacks the same size for Context.pop.
		int fieldDepth = context.fieldStack.size();
		try {
			result = parseField(context, container, name, type, value, xmlReader);
		} catch (Throwable t) {
			Log.printStack(t);
			if (context.fieldStack.size() == fieldDepth) context.fieldStack.push(null);
		}

		// The result is pushed even when parsing failed, in which case it is null, so each call
		// adds exactly one object-stack entry.
		context.objectStack.push(result);
	}

	/**
	 * Register a Serializable instance to be used for all Contexts.
	 */
	public final void registerSerializable (ISerializer ser) {
		// Keyed by class, so a later registration for the same class replaces the earlier one.
		serializers.put(ser.getSerializeClass(), ser);
	}

	/**
	 * Serialize the given object with the provided ISerializer to the ITagWriter. This method writes the serialize type
	 * attribute.
	 */
	public final void serialize (Context context, ITagWriter writer, ISerializer ser, Object object) throws IOException {
		serialize(context, writer, ser, object, true);
	}

	/**
	 * Serialize the given object with the provided ISerializer to the ITagWriter.
	 */
	public final void serialize (Context context, ITagWriter writer, ISerializer ser, Object object, boolean writeSerializeType)
		throws IOException {
		// The type attribute is written before any of the serializer's own attributes.
		if (writeSerializeType) writer.writeTagAttribute(Attrib.type, ser.getSerializeType());

		// Extra attributes come from the serializer as string keys and values and are written
		// verbatim; on parsing, alloc receives them back.
		Map attributes = ser.getAttributes(object);
		if (attributes != null) {
			for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				writer.writeTagAttribute((String)entry.getKey(), (String)entry.getValue());
			}
		}

		// Null fields and fields the serializer reports as default are skipped entirely, so on
		// parsing they keep whatever alloc produced.
		for (int i = 0; i < ser.getNumFields(); i++) {
			String fieldName = ser.getFieldName(i);
			Object fieldObject = ser.getField(object, fieldName);
			if (fieldObject == null) continue;
			if (ser.isDefaultValue(fieldName, fieldObject)) continue;

			writer.writeTag("field");
			writer.writeTagAttribute(Attrib.name, fieldName);
			write(context, writer, fieldObject);
			writer.endTag();
		}
	}

	public void setAllowDefaultSerializer (boolean allowDefaultSerializer) {
		this.allowDefaultSerializer = allowDefaultSerializer;
	}

	/**
	 * Map of field names to replace while parsing.
	 */
	public void setFieldNameMap (HashMap fieldNameMap) {
		this.fieldNameMap = fieldNameMap;
	}

	/**
	 * Write the given object to the {@link ITagWriter} with the given attribute. If a {@link ISerializer} is registered for
	 * its class it is used, otherwise it is serialized through a {@link BeanExtractor} if allowed. Lists, maps, non-enum
	 * arrays and other objects require {@link Attrib#value}.
	 */
	public final void write (Context context, ITagWriter writer, Enum attribName, Object object, boolean withType)
		throws IOException {
		// A type attribute is only allowed together with the value attribute.
		if (withType && attribName != Attrib.value) throw new IllegalArgumentException();

		// Null is written as the literal "null" with no type attribute; parseValue recognises that
		// literal and assigns null without resolving a type.
		if (object == null) {
			writer.writeTagAttribute(attribName, "null");
			return;
		}
		Class claz = object.getClass();

		// Each built-in kind writes its ValueType name as the type and one encoded attribute; the
		// instanceof checks run in this order and the first match decides.
		if (object instanceof String) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.String.name());
			writer.writeTagAttribute(attribName, (String)object);
		} else if (object instanceof Boolean) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Boolean.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeBool(((Boolean)object).booleanValue()));
		} else if (object instanceof boolean[]) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Booleans.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeBools((boolean[])object));
		} else if (object instanceof Integer) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Int.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeInt(((Integer)object).intValue()));
		} else if (object instanceof int[]) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Ints.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeInts((int[])object));
		} else if (object instanceof Float) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Float.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeFloat(((Float)object).floatValue()));
		} else if (object instanceof float[]) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Floats.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeFloats((float[])object));
		} else if (object instanceof Vec2) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Vec2.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeVec2((Vec2)object));
		} else if (object instanceof Vec3i) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Vec3i.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeVec3i((Vec3i)object));
		} else if (object instanceof Vec3) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Vec3.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeVec3((Vec3)object));
		} else if (object instanceof Vec3Array) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Vec3Array.name());
			// A Vec3Array is written as its raw float list under its own type name, so parsing
			// wraps the floats in a new Vec3Array.
			writer.writeTagAttribute(attribName, ParserUtils.writeFloats(((Vec3Array)object).raw()));
		} else if (object instanceof Vec4) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Vec4.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeVec4((Vec4)object));
		} else if (object instanceof Color3) {
			if (withType) writer.writeTagAttribute(Attrib.type, ValueType.Color3.name());
			writer.writeTagAttribute(attribName, ParserUtils.writeColor3((Color3)object));
		} else if (object instanceof List) {
			// A list writes its size as the value and one field tag per non-null element, named by
			// its index. For example, [a, null, c] writes value 3 and fields 0 and 2; when
			// parsing, the list setter pads with nulls so c lands back at index 2.
			if (attribName != Attrib.value) throw new IllegalArgumentException();

			List list = (List)object;
			int len = list.size();

			// The concrete class name is written, so the parser can instantiate the same class
			// through its no-argument constructor.
			if (withType) writer.writeTagAttribute(Attrib.type, claz.getName());
			writer.writeTagAttribute(attribName, ParserUtils.writeInt(len));

			for (int i = 0; i < len; i++) {
				Object o = list.get(i);
				if (o == null) continue;
				// write tag
				writer.writeTag("field");
				writer.writeTagAttribute(Attrib.name, ParserUtils.writeInt(i));
				// write content
				write(context, writer, o);
				writer.endTag();
			}
		} else if (object instanceof Map) {
			if (attribName != Attrib.value) throw new IllegalArgumentException();

			Map map = (Map)object;

			// empty maps are written with their type only
			if (map.isEmpty()) {
				if (withType) writer.writeTagAttribute(Attrib.type, claz.getName());
				return;
			}

			// make sure the map is sane
			int stringKeys = 0;
			int enumKeys = 0;
			Class enumKeyClass = null;
			boolean errored = false;
			for (Object o: map.keySet()) {
				if (o instanceof String) {
					stringKeys++;
					if (enumKeys != 0) {
						errored = true;
						break;
					}
				} else {
					Class clazz = o.getClass();
					if (clazz.isEnum()) {
						if (enumKeyClass != null && enumKeyClass != clazz) {
							errored = true;
							break;
						}
						enumKeys++;
						enumKeyClass = clazz;
						if (stringKeys != 0) {
							errored = true;
							break;
						}
					} else {
						errored = true;
						break;
					}
				}
			}
			if (errored || (stringKeys != 0 && enumKeys != 0))
				throw new UnsupportedOperationException("Serializer only supports Map with key type String or Enum");

			// sort the map
			TreeMap<Object, Object> sortedMap = new TreeMap(map);

			// write xml
			if (withType) writer.writeTagAttribute(Attrib.type, claz.getName());
			// For enum keys, the enum class name goes in the value attribute; parseValue resolves
			// it and rebuilds keys with Enum.valueOf. Maps with string keys write no value
			// attribute.
			if (enumKeyClass != null) {
				writer.writeTagAttribute(attribName, enumKeyClass.getName());
			}
			for (Iterator<Map.Entry<Object, Object>> it = sortedMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Object, Object> entry = it.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				// write tag
				writer.writeTag("field");
				// The field name is the enum constant name or the string key itself.
				writer.writeTagAttribute(Attrib.name, key instanceof Enum ? ((Enum)key).name() : key.toString());
				// write content
				write(context, writer, value);
				writer.endTag();
			}
		} else if (claz.isEnum()) {
			// Enums write their class name as the type and the constant name as the value; parsing
			// uses Enum.valueOf.
			if (withType) writer.writeTagAttribute(Attrib.type, claz.getName());
			writer.writeTagAttribute(attribName, ((Enum)object).name());
		} else if (claz.isArray()) {
			// Strips the JVM object-array markers: "[Lcom.x.Foo;" becomes "[com.x.Foo", and
			// "[[Lcom.x.Foo;" becomes "[[Lcom.x.Foo". parseValue adds the markers back.
			String arrayType = claz.getName();
			if (arrayType.startsWith("[L")) {
				arrayType = "[" + arrayType.substring(2);
			}
			if (arrayType.endsWith(";")) {
				arrayType = arrayType.substring(0, arrayType.length() - 1);
			}

			// Enum arrays are written as one attribute instead of as per-element tags.
			if (Enum[].class.isAssignableFrom(claz)) {
				if (withType) writer.writeTagAttribute(Attrib.type, arrayType);
				writer.writeTagAttribute(attribName, ParserUtils.writeEnums((Enum[])object));
			} else {
				// Other arrays work like lists: the length goes in the value and each non-null
				// element gets a field tag named by its index. On parsing, the value sizes the new
				// array.
				if (attribName != Attrib.value) throw new IllegalArgumentException();

				int len = Array.getLength(object);
				if (withType) writer.writeTagAttribute(Attrib.type, arrayType);
				writer.writeTagAttribute(attribName, ParserUtils.writeInt(len));

				for (int i = 0; i < len; i++) {
					Object o = Array.get(object, i);
					if (o == null) continue;
					// write tag
					writer.writeTag("field");
					writer.writeTagAttribute(Attrib.name, ParserUtils.writeInt(i));
					// write content
					write(context, writer, o);
					writer.endTag();
				}
			}
		} else {
			// Other objects need the value attribute. A registered serializer is used if there is
			// one, then BeanExtractor if allowed; otherwise the exception is thrown. Fields become
			// nested tags through serialize.
			if (attribName != Attrib.value) throw new IllegalArgumentException();
			ISerializer ser = getSerializable(context, claz);
			if (ser == null && allowDefaultSerializer) ser = BeanExtractor.serializerOf(claz);
			if (ser == null) throw new UnsupportedOperationException("Class not registered: " + claz);
			serialize(context, writer, ser, object, withType);
		}
	}

	/**
	 * Always writes the type, which the parser needs for values that have no parent to infer from.
	 */
	public final void write (Context context, ITagWriter writer, Object object) throws IOException {
		write(context, writer, object, true);
	}

	/**
	 * Write the given object to the {@link ITagWriter}.
	 */
	public final void write (Context context, ITagWriter writer, Object object, boolean withType) throws IOException {
		write(context, writer, Attrib.value, object, withType);
	}

	/**
	 * Builds one value from a tag and links it into the parse state: it assigns the value to the
	 * parent access on top of the field stack, then pushes the new value's own access, or null for
	 * leaf values, so that child tags can fill it.
	 */
	private final Object parseValue (Context context, Object container, String fieldName, Class expectedType, String type,
		String value, TagAttributes xmlReader) throws IllegalAccessException, InstantiationException {
			IFieldAccess oldMember = null;
			if (!context.fieldStack.isEmpty()) {
				oldMember = (IFieldAccess)context.fieldStack.peek();
			}

				// Stays null for leaf values and enum arrays, so tags nested under them have no
				// container to assign into.
				IFieldAccess newMember = null;
				Object created = null;
			// The literal "null" skips all type resolution and assigns null to the parent.
			if (!"null".equals(value)) {
				Class claz = expectedType;

				ValueType valueType = null;
				if (type != null) {
					// Restores JVM array names from the written form: "[[Lcom.x.Foo" gets ";"
					// appended, and "[com.x.Foo" becomes "[Lcom.x.Foo;". Names of two characters
					// or fewer, such as "[D", are left as they are.
					if (type.startsWith("[[")) {
						if (type.indexOf('L') > 0 && !type.endsWith(";")) type += ";";
					} else if (type.startsWith("[") && type.length() > 2) {
						if (!type.startsWith("[L")) {
							type = "[L" + type.substring(1);
						}
						if (!type.endsWith(";")) {
						type += ";";
						}
					}
					// valueOf throws for anything that is not a ValueType name, such as a class
					// name, which then goes to class resolution.
					try {
						valueType = ValueType.valueOf(type);
					} catch (Exception ignored) {
						valueType = null;
					}

					if (valueType == null) {
						claz = resolveClass(context, type);
						// A bare "Map" resolves to the Map interface when no mapper, class or
						// serializer matches it.
						if (claz == null && type.equals("Map")) claz = Map.class;
					}
				}

				// Without a type, the class is inferred from the parent: an array parent gives its
				// component type, and otherwise, when defaults are allowed, the parent's
				// serializer gives the declared type of fieldName. This cast expects the parent
				// access to have been created by this class.
				if (claz == null && container != null) {
					Class containerClass = container.getClass();
					if (containerClass.isArray()) {
						claz = containerClass.getComponentType();
					} else if (allowDefaultSerializer && oldMember != null) {
						ISerializer ser = (ISerializer)((ContainerFieldAccess)oldMember).typeInfo;
						// -1 is passed on when the field name is not found
						int index = -1;
						for (int i = 0; i < ser.getNumFields(); i++) {
							if (fieldName.equals(ser.getFieldName(i))) {
								index = i;
								break;
							}
						}
						claz = ser.getFieldType(index);
					}
				}

				// The built-in kinds are decoded through the ordinal table; the case numbers here
				// must match getOrdinalMap.
				if (valueType != null) {
					switch (getOrdinalMap()[valueType.ordinal()]) {
					case 1:
						created = ParserUtils.parseBool(value);
						break;
					case 2:
						created = ParserUtils.parseBools(value);
						break;
					case 3:
						created = ParserUtils.parseInt(value);
						break;
					case 4:
						created = ParserUtils.parseInts(value);
						break;
					case 5:
						created = ParserUtils.parseFloat(value);
						break;
					case 6:
						created = ParserUtils.parseFloats(value);
						break;
					case 7:
						created = ParserUtils.parseVec2(value);
						break;
					case 8:
						created = ParserUtils.parseVec3i(value);
						break;
					case 9:
						created = ParserUtils.parseVec3(value);
						break;
					case 10:
						created = new Vec3Array(ParserUtils.parseFloats(value));
						break;
					case 11:
						created = ParserUtils.parseVec4(value);
						break;
					case 12:
						created = ParserUtils.parseColor3(value);
						break;
					case 13: // String
						created = value;
						break;
					default:
						created = null;
						break;
					}
				} else if (claz == null)
					throw new IllegalStateException();
				else if (claz == String.class)
					created = value;
				else if (claz == Boolean.TYPE || claz == Boolean.class)
					created = ParserUtils.parseBool(value);
				else if (claz == boolean[].class)
					created = ParserUtils.parseBools(value);
				else if (claz == Integer.TYPE || claz == Integer.class)
					created = ParserUtils.parseInt(value);
				else if (claz == int[].class)
					created = ParserUtils.parseInts(value);
				else if (claz == Float.TYPE || claz == Float.class)
					created = ParserUtils.parseFloat(value);
				else if (claz == float[].class)
					created = ParserUtils.parseFloats(value);
				else if (claz == Vec2.class)
					created = ParserUtils.parseVec2(value);
				else if (claz == Vec3.class)
					created = ParserUtils.parseVec3(value);
				else if (claz == Vec3i.class)
					created = ParserUtils.parseVec3i(value);
				else if (claz == Vec3Array.class)
					created = new Vec3Array(ParserUtils.parseFloats(value));
				else if (claz == Vec4.class)
					created = ParserUtils.parseVec4(value);
				else {
					// An existing list or map in the parent is reused and filled in place;
					// clearing oldMember then stops it from being reassigned to itself. Otherwise
					// the concrete class is instantiated.
					boolean isList = List.class.isAssignableFrom(claz);
					boolean isMap = Map.class.isAssignableFrom(claz);
					if (isList || isMap) {
						if (oldMember != null) {
							Object existingObject = oldMember.getField(fieldName);
							if (existingObject != null) oldMember = null;
							created = existingObject;
						}
						if (created == null) created = claz.newInstance();
						Class valueClass = null;
						// For maps, the value attribute names the enum key class; when it is
						// absent or unresolved, keys stay strings.
						if (isMap && value != null) {
							valueClass = resolveClass(context, value);
						}
						newMember = new ContainerFieldAccess(created, valueClass, isMap ? 2 : 1);
					} else if (claz.isEnum()) {
						// Throws IllegalArgumentException when the name is not a constant of the
						// enum.
						created = Enum.valueOf(claz, value);
					} else if (claz.isArray()) {
						Class componentType = claz.getComponentType();
						if (Enum[].class.isAssignableFrom(claz)) {
							created = ParserUtils.parseEnums(componentType, value);
						} else {
							// The value is the array length, for example "4" allocates four slots;
							// child field tags fill them by index through a kind 0 access.
							created = Array.newInstance(componentType, ParserUtils.parseInt(value));
							newMember = new ContainerFieldAccess(created, componentType, 0);
						}
					} else {
						// standard object
						ISerializer ser = getSerializable(context, claz);
						if (ser != null) {
							// copy attributes and replace value
							HashMap attributes = new HashMap();
							xmlReader.getAttributes(attributes);
							if (value != null)
								attributes.put(Attrib.value.name(), value);
							else
								attributes.remove(Attrib.value.name());
							attributes.remove(Attrib.name.name());
							attributes.remove(Attrib.type.name());
							created = ser.alloc(attributes, oldMember, fieldName);
						} else if (allowDefaultSerializer) {
							// The BeanExtractor serializer is kept as the access's type info, so
							// child field tags are set and typed through it.
							ser = BeanExtractor.serializerOf(claz);
							created = claz.newInstance();
						} else {
							throw new UnsupportedOperationException("Class not registered: " + claz);
						}
						newMember = new ContainerFieldAccess(created, ser, 3);
					}
				}

			}

			// The value is assigned to the parent even when it is null; this is skipped when an
			// existing collection was reused.
			if (oldMember != null) {
				oldMember.setField(fieldName, created);
			}

			// Exactly one entry, possibly null, is pushed on every successful call, matching the
			// object-stack push in parseField.
			context.fieldStack.push(newMember);

			return created;
	}

	/**
	 * Adapts an array (kind 0), list (1), map (2) or serializer-described object (3) to
	 * IFieldAccess. typeInfo holds the component class for arrays, the enum key class or null for
	 * maps and lists, and the ISerializer for objects.
	 */
	final static class ContainerFieldAccess implements IFieldAccess {
		private final Object container;
		private final int kind; // 0 = array, 1 = list, 2 = map, 3 = object
		private final Object typeInfo;

		ContainerFieldAccess (Object container, Object typeInfo, int kind) {
			this.container = container;
			this.kind = kind;
			this.typeInfo = typeInfo;
		}

		@Override
		public final Object getField (String fieldName) {
			if (fieldName == null) throw new IllegalArgumentException();
			switch (kind) {
			case 0:
				// For arrays and lists, field names are decimal indices.
				return Array.get(container, ParserUtils.parseInt(fieldName));
			case 1: {
				int index = ParserUtils.parseInt(fieldName);
				// An index past the end yields null instead of throwing, so parseValue creates a
				// new element.
				return index < ((List)container).size() ? ((List)container).get(index) : null;
			}
			case 2: {
				Class clazz = (Class)typeInfo;
				// With an enum key class, the field name is turned back into the constant;
				// otherwise the key is the raw string.
				Object key = clazz != null ? Enum.valueOf(clazz, fieldName) : fieldName;
				return ((Map)container).get(key);
			}
			case 3: {
				ISerializer serializer = (ISerializer)typeInfo;
				return serializer.getField(container, fieldName);
			}
			default:
				return null;
			}
		}

		@Override
		public final void setField (String fieldName, Object object) {
			switch (kind) {
			case 0:
				// The index must lie within the length allocated from the value attribute.
				Array.set(container, ParserUtils.parseInt(fieldName), object);
				break;
			case 1: {
				List list = (List)container;
				int index = ParserUtils.parseInt(fieldName);
				// Pads with nulls up to the index; for example, size 1 and index 3 adds three
				// nulls, then sets index 3.
				while (list.size() <= index)
					list.add(null);
				list.set(index, object);
				break;
			}
			case 2: {
				Class clazz = (Class)typeInfo;
				Object key = clazz != null ? Enum.valueOf(clazz, fieldName) : fieldName;
				((Map)container).put(key, object);
				break;
			}
			case 3: {
				ISerializer serializer = (ISerializer)typeInfo;
				try {
					serializer.setField(container, fieldName, object);
				} catch (Exception ex) {
					// A failure is logged unless its cause is UnsupportedOperationException;
					// either way parsing continues with the field left unset.
					if (!(ex.getCause() instanceof UnsupportedOperationException)) Log.printStack(ex);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Holds the object and field stacks used while parsing, plus serializers and class mappers registered for this context
	 * only.
	 */
	public static class Context {
		/**
		 * objectStack holds the parsed values and fieldStack holds the matching IFieldAccess or
		 * null; each parsed field tag adds one entry to both.
		 */
		private final com.ixledex.util.Array objectStack = new com.ixledex.util.Array();
		private final com.ixledex.util.Array fieldStack = new com.ixledex.util.Array();
		/**
		 * Serializers and class mappers here apply only to this context and are consulted before
		 * the global ones.
		 */
		private final HashMap serializersByClass = new HashMap();
		private final HashSet converters = new HashSet();

		/**
		 * Instances come only from createContext.
		 */
		private Context () {
		}

		public Object peekObject () {
			return objectStack.peek();
		}

		public void pop () {
			// Both stacks must be the same size, so any pushObject or pushField by callers must
			// come in pairs.
			if (objectStack.size() != fieldStack.size()) throw new IllegalStateException();
			objectStack.pop();
			fieldStack.pop();
		}

		public void pushField (IFieldAccess field) {
			fieldStack.push(field);
		}

		public void pushObject (Object object) {
			objectStack.push(object);
		}

		/**
		 * Mappers are tried first when resolveClass turns a type string into a class; iteration
		 * order among several mappers is not defined.
		 */
		public void registerClassMapper (IConverter converter) {
			converters.add(converter);
		}

		/**
		 * Register a Serializable instance to be used for this context.
		 */
		public void registerSerializable (ISerializer ser) {
			// Replaces any earlier context serializer for the same class, and overrides a global
			// one in getSerializable.
			serializersByClass.put(ser.getSerializeClass(), ser);
		}
	}
}
