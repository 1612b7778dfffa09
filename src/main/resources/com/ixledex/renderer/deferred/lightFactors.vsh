// One quad per light, placed over the light's screen rectangle (window: x, y, width, height in
// normalized device coordinates). The unit quad spans 0 to 1.
attribute vec3 vertex;
#ifdef INSTANCED
attribute vec4 lightPos;
attribute vec4 lightColor;
attribute vec4 lightSpot;
attribute vec4 window;
varying vec4 vLightPos;
varying vec4 vLightColor;
varying vec4 vLightSpot;
#else
uniform vec4 window;
#endif
varying vec2 ndc;

void main()
{
	ndc = window.xy + vertex.xy * window.zw;
#ifdef INSTANCED
	vLightPos = lightPos;
	vLightColor = lightColor;
	vLightSpot = lightSpot;
#endif
	gl_Position = vec4(ndc, 0.0, 1.0);
}
