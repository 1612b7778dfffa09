package com.ixledex.opengl;

import com.ixledex.opengl.android.AndroidGL;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * An IGL that writes each call, with its number arguments, into a list and hands it on to the
 * Android binding (AndroidGL) on Robolectric's GLES. glGenVertexArray answers the given name,
 * which Robolectric's GLES doesn't give.
 */
public final class RecordingGL
{
	public final List<String> calls = new ArrayList<String>();
	public final IGL gl;
	
	public RecordingGL(final int glEsVersion, final int vertexArrayName)
	{
		final AndroidGL target = new AndroidGL(glEsVersion);
		gl = (IGL)Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] { IGL.class }, (proxy, method, args) ->
		{
			final Object result = method.invoke(target, args);
			final String name = method.getName();
			if ( name.equals("getGLc") || name.equals("isSupported") )
			{
				return result;
			}
			final StringBuilder call = new StringBuilder(name).append('(');
			for (int i = 0; args != null && i < args.length; i++)
			{
				call.append(i > 0 ? "," : "").append(args[i] instanceof Number || args[i] instanceof Boolean ? args[i] : "buf");
			}
			calls.add(call.append(')').toString());
			return name.equals("glGenVertexArray") ? vertexArrayName : result;
		});
	}
	
	/** @return the calls since the last take. */
	public List<String> take()
	{
		final List<String> taken = new ArrayList<String>(calls);
		calls.clear();
		return taken;
	}
}
