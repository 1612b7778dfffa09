package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;

/**
 * The parts of a Quake 2 MD2 file (little-endian) that Md2Reader reads, and the mesh built from them:
 * frame 0 is the mesh, and with more than one frame every frame is a morph key, ten a second.
 */
public final class Md2Data {
	/** key frames per second of MD2 vertex animation */
	private static final float FRAMES_PER_SECOND = 10f;

	public Header header;
	public String[] skinNames;
	public TexCoords texCoords;
	public Triangles triangles;
	public Frame[] frames;

	/** The 68-byte file header after the "IDP2" tag. */
	public static final class Header {
		public final int version, skinWidth, skinHeight, frameSize, skinCount, texCoordCount,
			triangleCount, frameCount, skinsOffset, texCoordsOffset, trianglesOffset, framesOffset;

		public Header (ByteInputStream in) throws IOException {
			in.readInt(); // tag "IDP2"
			version = in.readInt();
			skinWidth = in.readInt();
			skinHeight = in.readInt();
			frameSize = in.readInt();
			skinCount = in.readInt();
			in.readInt(); // vertex count
			texCoordCount = in.readInt();
			triangleCount = in.readInt();
			in.readInt(); // GL command count
			frameCount = in.readInt();
			skinsOffset = in.readInt();
			texCoordsOffset = in.readInt();
			trianglesOffset = in.readInt();
			framesOffset = in.readInt();
		}
	}

	/** Texture coordinates, stored in skin pixels and kept divided by the skin size. */
	public static final class TexCoords {
		public final Vec2Array coords;

		public TexCoords (ByteInputStream in, Header header) throws IOException {
			coords = new Vec2Array(header.texCoordCount);
			final Vec2 st = new Vec2();
			for (int i = 0; i < header.texCoordCount; i++) {
				st.x = in.readShort() / (float)header.skinWidth;
				st.y = in.readShort() / (float)header.skinHeight;
				coords.set(i, st);
			}
		}
	}

	/** Triangle corners: three position indices and three texture coordinate indices each, winding reversed. */
	public static final class Triangles {
		public final int[] positions, texCoords;

		public Triangles (ByteInputStream in, int count) throws IOException {
			positions = new int[count * 3];
			texCoords = new int[count * 3];
			// stored as corners 0, 2, 1: the file's front faces wind the other way
			final int[] corner = {0, 2, 1};
			for (int i = 0; i < count; i++) {
				for (int c = 0; c < 3; c++)
					positions[i * 3 + corner[c]] = in.readShort() & 0xffff;
				for (int c = 0; c < 3; c++)
					texCoords[i * 3 + corner[c]] = in.readShort() & 0xffff;
			}
		}
	}

	/** One frame: scale and offset, a name, then one byte-packed position (and normal index) per vertex. */
	public static final class Frame {
		public final String name;
		public final Vec3Array positions;

		public Frame (ByteInputStream in, int frameSize) throws IOException {
			final float[] scale = new float[3], offset = new float[3];
			in.readFloats(scale, 0, 3);
			in.readFloats(offset, 0, 3);
			name = in.readStringNullTerminatedFixedLength(16);
			final int count = (frameSize - 40) / 4;
			positions = new Vec3Array(count);
			final Vec3 v = new Vec3();
			for (int i = 0; i < count; i++) {
				v.x = (in.readByte() & 0xff) * scale[0] + offset[0];
				v.y = (in.readByte() & 0xff) * scale[1] + offset[1];
				v.z = (in.readByte() & 0xff) * scale[2] + offset[2];
				in.readByte(); // normal index: normals are made from the faces
				positions.set(i, v);
			}
		}
	}

	private VertexData frameVertices (int frame) {
		final VertexData data = new VertexData();
		data.positions = frames[frame].positions;
		data.texCoords = texCoords.coords;
		return data;
	}

	/**
	 * Adds one mesh to the model; with several frames each geometry gets a morph key per frame, and the
	 * model an animation over them.
	 */
	public void buildModel (Model model, ModelReaderSettings settings) {
		LightingMode lighting = settings.lighting;
		if (lighting == LightingMode.Default)
			lighting = settings.lightingSmoothAngle > 0 ? LightingMode.SmoothAngle : LightingMode.PerVertex;
		final GeometryIndexed geometry = new GeometryIndexed(lighting, false);
		geometry.setFaces(triangles.positions, triangles.texCoords, null, null, true, 0);
		if (lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle)
			geometry.setSmoothAngle(settings.lightingSmoothAngle);

		final Mesh mesh = new Mesh();
		mesh.name = frames[0].name;
		final boolean animated = frames.length > 1;
		geometry.fillGeometry(mesh, frameVertices(0), !animated);
		if (animated) {
			final Array geometries = mesh.getGeometries();
			for (int f = 0; f < frames.length; f++) {
				final Mesh frameMesh = new Mesh();
				geometry.fillGeometry(frameMesh, frameVertices(f), f == frames.length - 1);
				for (int g = 0; g < geometries.size(); g++) {
					final VertexData vertices = ((GeometryData)geometries.get(g)).getVertices();
					if (vertices.morph == null)
						vertices.morph = new MorphData();
					vertices.morph.addFrame(f / FRAMES_PER_SECOND, ((GeometryData)frameMesh.getGeometries().get(g)).getVertices());
				}
			}
			final Animation animation = new Animation();
			animation.name = ModelReaderSettings.DEFAULT_ANIM_NAME;
			animation.end = (frames.length - 1) / FRAMES_PER_SECOND;
			model.addAnimation(animation);
			model.getAnimationContext().setAnimation(animation);
		}
		model.getMeshes().add(mesh);
	}
}
