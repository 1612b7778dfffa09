package com.ixledex.opengl;

/**
 * OpenGL constants of the fixed-function pipeline, with their standard values.
 */
public interface GL
{
	int GL_FRONT_AND_BACK = 0x0408;
	int GL_LIGHT_MODEL_AMBIENT = 0x0B53;
	int GL_MODELVIEW_MATRIX = 0x0BA6;
	int GL_PROJECTION_MATRIX = 0x0BA7;
	int GL_AMBIENT = 0x1200;
	int GL_DIFFUSE = 0x1201;
	int GL_SPECULAR = 0x1202;
	int GL_POSITION = 0x1203;
	int GL_SPOT_DIRECTION = 0x1204;
	int GL_SPOT_EXPONENT = 0x1205;
	int GL_SPOT_CUTOFF = 0x1206;
	int GL_CONSTANT_ATTENUATION = 0x1207;
	int GL_LINEAR_ATTENUATION = 0x1208;
	int GL_QUADRATIC_ATTENUATION = 0x1209;
	int GL_EMISSION = 0x1600;
	int GL_SHININESS = 0x1601;
	int GL_LIGHT0 = 0x4000;
}
