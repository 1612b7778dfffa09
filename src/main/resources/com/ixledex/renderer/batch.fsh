#ifdef GL_ES
precision mediump float;
#endif
uniform vec3 uniformColor;
uniform float materialAlpha;
#ifdef TEXTURE
uniform sampler2D diffuseMap;
varying vec2 vUv;
#endif
#ifdef COLOR
varying vec4 vColor;
#endif

void main()
{
	vec4 color = vec4(uniformColor, materialAlpha);
#ifdef COLOR
	color *= vColor;
#endif
#ifdef TEXTURE
	color *= texture2D(diffuseMap, vUv);
#endif
#ifdef ALPHA_TEST
	if (color.a < 0.5)
		discard;
#endif
	gl_FragColor = color;
}
