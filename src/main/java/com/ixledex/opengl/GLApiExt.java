package com.ixledex.opengl;

/**
 * Optional features of a GL context, asked with {@link IGL#isSupported(GLApiExt)}.
 */
public enum GLApiExt
{
	/** Blend equations (glBlendEquation). */
	blendEq,
	/** Fixed-function matrices, lights and materials (OpenGL ES 1.x). */
	fixedPipeline,
	/** Instanced drawing and attribute divisors. */
	instancing,
	/** More than one texture unit. */
	multiTexturing,
	/** Vertex and fragment shaders. */
	shader,
	/** Compute shaders. */
	shaderCompute,
	/** GL_SAMPLE_ALPHA_TO_COVERAGE. */
	textureAlphaToCoverage,
	textureCompressed3dc,
	textureCompressedEtc1,
	textureCompressedLatc,
	textureCompressedRgtc,
	textureCompressedS3tc,
	textureFloat,
	textureLuminanceAlpha,
	/** Vertex array objects. */
	va,
	/** Vertex buffer objects. */
	vbo,
	/** Mapping a vertex buffer into memory. */
	vboMap
}
