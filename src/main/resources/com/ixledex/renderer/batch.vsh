uniform mat4 modelviewProjMatrix;
attribute vec3 vertex;
#ifdef TEXTURE
attribute vec2 uv;
varying vec2 vUv;
#endif
#ifdef COLOR
attribute vec4 color;
varying vec4 vColor;
#endif

void main()
{
#ifdef TEXTURE
	vUv = uv;
#endif
#ifdef COLOR
	vColor = color;
#endif
	gl_Position = modelviewProjMatrix * vec4(vertex, 1.0);
}
