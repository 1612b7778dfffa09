package app.render;

import com.ixledex.animation.KeyData;
import com.ixledex.model.VertexData;
import com.ixledex.util.IConverter;

/**
 * Unwraps the value of a KeyData; any other input, or a value that is not VertexData, throws
 * ClassCastException.
 */
public final class VertexDataConverter implements IConverter
{
  @Override
  public Object convert(Object keyData) {
      return (VertexData)((KeyData)keyData).value;
  }
}
