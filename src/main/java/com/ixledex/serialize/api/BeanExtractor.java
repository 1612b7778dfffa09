/*
 * Exposes a class's read/write bean properties as indexed fields for a FieldSerializer, found once
 * by reflection in the constructor. A property exists where a public one-argument setX method
 * pairs with a public no-argument getX or isX method returning exactly the setter's parameter
 * type. Names, types, getters and setters are kept in four parallel arrays that share one index.
 * The serializer then reads and writes values by index, and tests defaults against a freshly
 * constructed instance.
 */
package com.ixledex.serialize.api;

import com.ixledex.util.Array;

import app.render.FieldSerializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

public final class BeanExtractor implements IExtractor, Comparator {

  private final Class type;

  private final Method[] setters;

  private final Method[] getters;

  private final String[] propertyNames;

  private final Class[] propertyTypes;

  public BeanExtractor(Class type_) {
    type = type_;
    
    Array propertyNames = new Array();
    Array propertyTypes = new Array();
    Array getters = new Array();
    Array setters = new Array();

    Method[] methods = type_.getMethods();
    // Sorting by method name through compare makes property indices follow the alphabetical order
    // of the setter names rather than the order getMethods returns.
    Arrays.sort(methods, this);
    for (Method method: methods) {
      Class[] params = method.getParameterTypes();
      String name = method.getName();

      if (name.startsWith("set") && params.length == 1) {
        // Try to find getter and see its return type is same as param type
        Method getter = null;
        // A missing getter throws and is swallowed, leaving getter null so the isX form is tried
        // next.
        try {getter = type_.getMethod("get" + name.substring(3));}
        catch (Throwable error_) {}

        if (getter == null) {
          try {getter = type_.getMethod("is" + name.substring(3));}
          catch (Throwable error_) {}
        }

        if (getter != null) {
          Class propertyType = params[0];

          // Identity comparison: a setter taking int paired with a getter returning Integer is
          // rejected, as is any subtype mismatch.
          if (getter.getReturnType() == propertyType) {
            StringBuilder builder = new StringBuilder();
            // Lowercases the first character after set: setWidth gives width, setURL gives uRL.
            builder.append(Character.toLowerCase(name.charAt(3)));
            builder.append(name.substring(4));
            String propertyname = builder.toString();

            // A property named name is never exposed.
            if (!propertyname.equals("name")) {
              propertyNames.add(propertyname);
              propertyTypes.add(propertyType);
              getters.add(getter);
              setters.add(method);
            }
          }
        }
      }
    }

    // Reduce to array
    int length = propertyNames.size();
    String[] fieldNamesArray = new String[length];
    Class[] fieldTypesArray = new Class[length];
    Method[] fieldGettersArray = new Method[length];
    Method[] fieldSettersArray = new Method[length];

    propertyNames.toArray(fieldNamesArray);
    propertyTypes.toArray(fieldTypesArray);
    getters.toArray(fieldGettersArray);
    setters.toArray(fieldSettersArray);

    this.setters = fieldSettersArray;
    this.getters = fieldGettersArray;
    this.propertyNames = fieldNamesArray;
    this.propertyTypes = fieldTypesArray;
  }
  
  public static ISerializer serializerOf(Class classIn) {
    BeanExtractor extractor = new BeanExtractor(classIn);
    return extractor.getSerializer();
  }

  @Override
  public final int compare (Object a, Object b) {
    return compare((Method) a, (Method) b);
  }
  
  public final int compare (Method a, Method b) {
    String nameA = a.getName();
    String nameB = b.getName();
    return nameA.compareTo(nameB);
  }
  
  @Override
  public final int getFieldIndex (String fieldName) {
    // Linear search; returns -1 when no property has that name.
    for (int i = 0; i < propertyNames.length; i++) {
      if (propertyNames[i].equals(fieldName)) {
        return i;
      }
    }

    return -1;
  }

  @Override
  public final String getFieldName(int index) {
    return propertyNames[index];
  }

  @Override
  public final Class getFieldType(int i) {
    return propertyTypes[i];
  }

  @Override
  public final Object getFieldValue(Object object, int i) {
    Method getter = getters[i];
    Object value = null;
    // Any failure, including an object of the wrong type, is swallowed and reported as null,
    // indistinguishable from a null property.
    try {value = getter.invoke(object);}
    catch (Throwable error_) {}
    return value;
  }

  @Override
  public final int getNumFields() {
    return propertyNames.length;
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
  public final boolean isDefaultFieldValue (int i, Object value_) {
    boolean result = false;

    try {
      // Builds a new instance on every call through the no-argument constructor; if that or the
      // getter fails, the value counts as non-default.
      Object instance = type.newInstance();
      Object value = getFieldValue(instance, i);
      result = Objects.equals(value_, value);
    } 
    catch (Throwable error_) {}

    return result;
  }

  @Override
  public final boolean setFieldValue(Object object, int i, Object value) 
    throws IllegalAccessException, InvocationTargetException
  {
    Method setter = setters[i];
    // Unlike reads, failures propagate to the caller; true is returned whenever invoke completes.
    setter.invoke(object, value);
    return true;
  }
}
