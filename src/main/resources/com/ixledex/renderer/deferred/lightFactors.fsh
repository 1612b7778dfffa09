// Light factors of one light from the G-buffer (encoded view-space normal in xy, view-space depth
// in z): rgb is the diffuse color that reaches the pixel, a the specular factor. The pass blends
// them additively.
#ifdef GL_ES
precision highp float;
#endif
uniform sampler2D normalPosTex;
uniform mat4 projInv;
#ifdef INSTANCED
varying vec4 vLightPos;
varying vec4 vLightColor;
varying vec4 vLightSpot;
#define lightPos vLightPos
#define lightColor vLightColor
#define lightSpot vLightSpot
#else
uniform vec4 lightPos;   // view-space position, linear attenuation (1 / radius)
uniform vec4 lightColor; // color, shininess
uniform vec4 lightSpot;  // view-space direction, cosine of the cutoff
#endif
varying vec2 ndc;

void main()
{
	vec4 g = texture2D(normalPosTex, ndc * 0.5 + 0.5);
	vec3 normal;
	N_DECOMPRESS(normal, g);
	float viewZ = VZ_DECOMPRESS(g);
	// the eye ray through this pixel, scaled to the stored depth
	vec4 far = projInv * vec4(ndc, 1.0, 1.0);
	vec3 ray = far.xyz / far.w;
	vec3 position = ray * (viewZ / ray.z);
	vec3 toLight = lightPos.xyz - position;
	float dist = length(toLight);
	toLight /= dist;
	float attenuation = clamp(1.0 - dist * lightPos.w, 0.0, 1.0);
#ifdef SPOT
	if (lightSpot.w > -1.0 && dot(-toLight, normalize(lightSpot.xyz)) < lightSpot.w)
		attenuation = 0.0;
#endif
	float diffuse = max(dot(normal, toLight), 0.0);
	vec3 halfway = normalize(toLight - normalize(position));
	float specular = lightColor.w > 0.0 ? pow(max(dot(normal, halfway), 0.0), lightColor.w) : 0.0;
	gl_FragColor = vec4(lightColor.rgb * diffuse * attenuation, specular * attenuation);
}
