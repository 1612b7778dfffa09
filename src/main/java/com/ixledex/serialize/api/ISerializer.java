/*
 * Contract for serializing one class by field name: allocating an instance from an input map,
 * reading and writing fields, checking defaults, and switching individual fields active or
 * inactive. Field names, types and count are also exposed by index.
 */
package com.ixledex.serialize.api;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public interface ISerializer {

  public Object alloc(Map input, Serializer.IFieldAccess serializer, String resID) 
  throws IllegalAccessException, InstantiationException;

  public Map getAttributes(Object object);

  public Object getField(Object object, String fieldName);

  public String getFieldName(int i);

  public Class getFieldType(int i);

  public int getNumFields();

  public Class getSerializeClass();

  public String getSerializeType();

  public boolean isDefaultValue(String fieldName, Object value);

  public boolean isFieldActive(String fieldName);

  public boolean setField (Object object, String fieldName, Object value)
  throws IllegalAccessException, InvocationTargetException;

  public void setFieldActive (String fieldName, boolean active);

}
