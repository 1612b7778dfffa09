// Full-screen quad of the compositor: the quad spans -1 to 1, uv 0 to 1.
attribute vec3 vertex;
varying vec2 uv;

void main()
{
	gl_Position = vec4(vertex, 1.0);
	uv = vertex.xy * 0.5 + 0.5;
}
