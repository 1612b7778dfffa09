/*
 * Converts a RenderTarget to and from three string attributes holding the constant names of its
 * type, format and dataType enums. alloc builds the whole object from those attributes, and
 * getAttributes writes all three back, so a written target reads back with equal enum values. The
 * field-by-field half of the serializer interface reports zero fields, so every value passes
 * through the attributes.
 */
package app.render;

import com.ixledex.opengl.GLEnums;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.serialize.PipelineRW;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a {@link RenderTarget} of a pipeline file as the attributes of its renderTarget tag
 * (storage, format and data), and makes one back from them. An attribute left out keeps the
 * target's default.
 */
public final class SerializableConverter implements ISerializer
{
	@Override
	public final Object alloc(Map attributes, Serializer.IFieldAccess access, String name)
	{
		// Starts from the constructor's defaults, so each absent attribute leaves that field
		// untouched.
		final RenderTarget target = new RenderTarget();
		final String storage = (String) attributes.get(PipelineRW.PipelineAttrib.storage.name());
		final String format = (String) attributes.get(PipelineRW.PipelineAttrib.format.name());
		final String data = (String) attributes.get(PipelineRW.PipelineAttrib.data.name());
		if (storage != null)
		{
			// valueOf needs the exact constant name and throws IllegalArgumentException for any
			// other string.
			target.type = RenderTarget.Type.valueOf(storage);
		}
		if (format != null)
		{
			target.format = GLEnums.Format.valueOf(format);
		}
		if (data != null)
		{
			target.dataType = GLEnums.DataType.valueOf(data);
		}
		return target;
	}

	@Override
	public final Map getAttributes(Object object)
	{
		final RenderTarget target = (RenderTarget) object;
		final HashMap attributes = new HashMap();
		// Each attribute holds an enum constant name, which is the form the valueOf calls in alloc
		// read back.
		attributes.put(PipelineRW.PipelineAttrib.storage.name(), target.type.name());
		attributes.put(PipelineRW.PipelineAttrib.format.name(), target.format.name());
		attributes.put(PipelineRW.PipelineAttrib.data.name(), target.dataType.name());
		return attributes;
	}

	@Override
	public final Object getField(Object object, String fieldName)
	{
		return null;
	}

	@Override
	public final String getFieldName(int i)
	{
		throw new IllegalStateException();
	}

	@Override
	public final Class getFieldType(int i)
	{
		throw new IllegalStateException();
	}

	@Override
	public final int getNumFields()
	{
		// With zero fields, nothing should call the index-based getters below, and they throw if
		// it does.
		return 0;
	}

	@Override
	public final Class getSerializeClass()
	{
		return RenderTarget.class;
	}

	@Override
	public final String getSerializeType()
	{
		return RenderTarget.class.getName();
	}

	@Override
	public final boolean isDefaultValue(String fieldName, Object value)
	{
		return false;
	}

	@Override
	public final boolean isFieldActive(String fieldName)
	{
		return true;
	}

	@Override
	public final boolean setField(Object object, String fieldName, Object value)
	{
		return false;
	}

	@Override
	public final void setFieldActive(String fieldName, boolean active)
	{
	}
}
