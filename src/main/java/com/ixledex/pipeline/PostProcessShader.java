/*
 * Builds and caches the GPU shader for one post-process effect from either a path or inline GLSL
 * source. getShader first looks up internalId in the asset manager's shader registry, and on a
 * miss pairs a fixed full-screen vertex shader with a fragment shader. That fragment shader is
 * read through Stream when the code has no newline, or produced by translateDirectives from
 * "#using" source. A build failure sets loadFailed so later calls return null without retrying,
 * until destroy clears the cache and the flag.
 */
package com.ixledex.pipeline;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderIn;
import com.ixledex.util.Array;

import java.util.Iterator;

/** Wraps the functionalities of Shader and provides specific rules for compiling and processing GLSL code into post process
 * shaders, which are created and registered through an {@link AssetManager}.<br>
 * This wrapping allows to adopt a custom directive and define some simplification to the postprocess shaders GLSL code. <br>
 * In addition, it allows use of "N_DECOMPRESS" and "VZ_DECOMPRESS" definitions in post process shader code loaded from a file.<br>
 * */
public final class PostProcessShader {
	private final String id, internalId, code;
	private Shader shader;
	/**
	 * Set when building the sources throws; only destroy resets it.
	 */
	private boolean loadFailed;

	protected PostProcessShader (final String id, final String internalId, final String code) {
		if (id == null || internalId == null || code == null) throw new IllegalArgumentException();
		this.id = id;
		this.internalId = internalId;
		this.code = code;
	}

	/** Translates the "#using" directives of the given code into a complete fragment shader. */
	private static final String translateDirectives (final boolean useVersion, final String code) {
		final Array ins = new Array(), brutalCode = new Array();
		String out = null;
		// A CRLF pair splits into a line plus an empty one, which the isEmpty check below skips.
		final String[] lines = code.split("\\n|\\r");
		for (int i = 0; i < lines.length; ++i) {
			final String line = lines[i].trim();
			if (line.isEmpty()) continue;

			if (line.startsWith("#using ")) {
				// Every "#using" line must come before the first GLSL line, or translation throws.
				if (!brutalCode.isEmpty()) //
					throw new IllegalStateException("#using must be defined before any glsl code");

				// #using <def>
				final String def = line.substring(7).trim();
				// An out directive names the result variable (a later one replaces an earlier
				// one), "sampler..." becomes a uniform, and only the exact uv pair becomes a
				// varying. For example "#using sampler2D tex" yields "uniform sampler2D tex;".
				if (def.startsWith("out ")) {
					if (!def.startsWith("out vec4 "))
						throw new IllegalArgumentException("Wrong directive '#using " + def + "' [expected: #using out vec4 <variable>]");
					out = def.substring("out vec4 ".length()).trim();
					// The 1.30 header declares fragColor as the output and maps gl_FragColor onto
					// it, so reusing that name would clash.
					if (out.equals("fragColor"))
						throw new IllegalArgumentException("Wrong directive '#using out vec4 " + out + "' [fragColor forbidden]");
					if (out.contains(" ")) //
						throw new IllegalArgumentException(
							"Wrong directive '#using out vec4 " + out + "' [space not allowed]");
				} else if (def.startsWith("sampler")) {
					ins.add("uniform " + def);
				} else if (def.equals("vec2 " + ShaderIn.uv)) {
					ins.add("varying " + def);
				} else
					throw new IllegalArgumentException("Wrong directive '#using " + def + "' [input not supported]");
			} else {
				// Glsl Code
				brutalCode.add(line);
			}
		}

		if (out == null) throw new IllegalArgumentException("Missing directive '#using out vec4 <variable>'");

		String base = useVersion
			? //
			"#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n#line 0\n"
			: "";
		for (final Iterator i = ins.iterator(); i.hasNext();)
			base += "" + (String)i.next() + ";\n";
		// Code lines go into an inner block after the result declaration, so "#using out vec4 c"
		// with "c = vec4(1.0);" gives "vec4 c; { c = vec4(1.0); } gl_FragColor = c;".
		String main = base + "\n" + //
			"void main() {\n" + //
			"\tvec4 " + out + "; {\n";
		for (final Iterator i = brutalCode.iterator(); i.hasNext();)
			main += (String)i.next() + "\n";
		main += "\t}\n\tgl_FragColor = " + out + ";\n" + //
			"}\n";

		return main;
	}

	protected final void destroy () {
		if (this.shader != null) {
			this.shader.release();
			this.shader = null;
		}
		// Clearing the flag lets the next getShader call try the build again.
		this.loadFailed = false;
	}

	public final String getCode () {
		return this.code;
	}

	public final String getId () {
		return this.id;
	}

	protected final String getInternalId () {
		return this.internalId;
	}

	protected final Shader getShader (final AssetManager assets) {
		if (assets == null) throw new IllegalArgumentException();

		if (this.shader != null) return this.shader;

		// A shader already registered under this internal id is reused without building anything.
		this.shader = assets.shaders.use(this.internalId);
		if (this.shader == null && this.loadFailed == false) {
			final int glver = IxleDex.get().getGlslVersion();
			String vshader, fshader;
			try {
				final boolean use_version = glver >= 130;
				vshader = "" + //
					(use_version
						? //
						"#version 130\n#define attribute in\n#define varying out\n#line 0\n"
						: "")
					+ //
					"attribute vec3 " + ShaderIn.vertex + ";\n" + //
					"varying vec2 uv;\n" + //
					"void main() {\n" + //
					"\tgl_Position = vec4(" + ShaderIn.vertex + ", 1.0);\n" + //
					"uv = vertex.xy * 0.5 + 0.5;\n" + //
					"}\n\n";
				final String fcode = this.code;
				// Single-line code is treated as a path for Stream; multi-line code is directive
				// source.
				if (fcode.indexOf('\n') < 0) {
					// è un file
					String fsource = "#line 0\n" + Stream.streamToString(new Stream(fcode));
					boolean compress = fsource.contains("N_DECOMPRESS") || fsource.contains("VZ_DECOMPRESS");
					// The decompress defines are prepended only when either name appears in the
					// loaded text.
					if (compress) fsource = ShaderGenerator.N_DECOMPRESS_DEFINE + fsource;

					fshader = "" + //
						(use_version
							? "#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n#line 0\n"
							: "")
						+ fsource;
				} else {
					fshader = translateDirectives(use_version, fcode);
				}
			} catch (final Throwable t) {
				Log.printStack(t);
				this.loadFailed = true;
				return null;
			}

			this.shader = new Shader(this.internalId, vshader, fshader);
			// Registering the new shader lets later lookups by internalId find it.
			assets.shaders.use(this.shader);
		}
		return this.shader;
	}
}
