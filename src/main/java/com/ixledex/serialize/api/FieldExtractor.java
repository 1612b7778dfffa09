/*
 * Exposes a class's public fields, except one called name, as indexed fields for a
 * FieldSerializer. The constructor collects them once via getFields, sorted alphabetically, into
 * parallel name and Field arrays sharing one index. Reads, writes and type lookups then go
 * straight through the Field objects, and default checks compare against the field in a freshly
 * constructed instance.
 */
package com.ixledex.serialize.api;

import com.ixledex.util.Array;

import app.render.FieldSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

public final class FieldExtractor implements IExtractor, Comparator {
  
  private final Field[] fields;

  private final String[] fieldNames;

  private final Class type;

  public FieldExtractor(Class type_) {
    type = type_;

    Array fieldNames = new Array();
    Array fields = new Array();

    Field[] fd = type_.getFields();
    // Sorting by field name makes indices alphabetical rather than dependent on reflection order.
    Arrays.sort(fd, this);
    for (Field field: fd) {
      boolean isPublic = ((field.getModifiers() & Modifier.PUBLIC) != 0);
      if (isPublic) {
        String name = field.getName();
        if (!name.equals("name")) {
          fieldNames.add(name);
          fields.add(field);
        }
      }
    }

    int length = fieldNames.size();
    String []namesArray = new String[length];
    Field []fieldsArray = new Field[length];
    // Copies element by element, casting each entry from the Array lists into the typed arrays.
    for (int i = 0; i < length; i++) {
      namesArray[i] = (String)fieldNames.get(i);
      fieldsArray[i] = (Field)fields.get(i);
    }

    this.fields = fieldsArray;
    this.fieldNames = namesArray;
  }
  
  public static ISerializer serializerOf(Class classIn) {
    FieldExtractor extractor = new FieldExtractor(classIn);
    return extractor.getSerializer();
  }

  @Override
  public final int compare (Object a, Object b) {
    return compare((Field) a, (Field) b);
  }
  
  public final int compare (Field a, Field b) {
    String nameA = a.getName();
    String nameB = b.getName();
    return nameA.compareTo(nameB);
  }

  public final Field getField (int i) {
    return fields[i];
  }

  @Override
  public final int getFieldIndex (String fieldName) {
    // Linear search; returns -1 when no field has that name.
    for (int i = 0; i < fieldNames.length; i++) {
      if (fieldNames[i].equals(fieldName)) {
        return i;
      }
    }

    return -1;
  }

  @Override
  public final String getFieldName(int index) {
    return fieldNames[index];
  }

  @Override
  public final Class getFieldType(int i) {
    return fields[i].getType();
  }

  @Override
  public final Object getFieldValue(Object object, int i) {
    Field field = fields[i];
    Object value = null;
    // Failures such as an object of the wrong type return null, the same as a null field value.
    try {value = field.get(object);}
    catch (Throwable error_) {}
    return value;
  }

  @Override
  public final int getNumFields() {
    return fieldNames.length;
  }


  @Override
  public final ISerializer getSerializer() {
    return new FieldSerializer(this);
  }

  @Override
  public final Class getType() {
    return type;
  }

  @Override
  public final boolean isDefaultFieldValue(int i, Object value_) {
    boolean result = false;

    try {
      // A new instance per call via the no-argument constructor; any failure makes the result
      // false.
      Object instance = type.newInstance();
      Object value = getFieldValue(instance, i);
      result = Objects.equals(value_, value);
    } 
    catch (Throwable error_) {}

    return result;
  }

  @Override
  public final boolean setFieldValue(Object object, int i, Object value) 
  throws IllegalAccessException 
  {
    Field field = fields[i];
    // Access or type errors propagate; true is returned whenever set completes.
    field.set(object, value);
    return true;
  }
}
