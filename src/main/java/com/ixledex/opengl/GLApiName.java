package com.ixledex.opengl;

/**
 * The platform binding a scene target draws through.
 */
public enum GLApiName
{
	ANDROID
}
