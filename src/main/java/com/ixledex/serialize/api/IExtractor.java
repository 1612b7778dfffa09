/*
 * Index-based view of a class's serializable fields: names, types, values and defaults looked up
 * by position, with getFieldIndex mapping a name to that position, and a serializer built over it.
 */
package com.ixledex.serialize.api;

import java.lang.reflect.InvocationTargetException;

public interface IExtractor {

  public int getFieldIndex (String fieldName);

  public String getFieldName(int i);

  public Class getFieldType(int i);

  public Object getFieldValue(Object object, int i);

  public int getNumFields();

  public ISerializer getSerializer();

  public Class getType();

  public boolean isDefaultFieldValue(int i, Object value);

  public boolean setFieldValue(Object object, int i, Object value) 
  throws IllegalAccessException, InvocationTargetException;

}
