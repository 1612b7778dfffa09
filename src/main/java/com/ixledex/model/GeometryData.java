package com.ixledex.model;

import app.render.VisibilityVolumes;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.ByteInputStream;
import com.ixledex.material.IMaterial;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.Renderer;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;

/**
 * One drawable piece of a mesh: faces with their vertex data, the key of its material, and the
 * state the renderer and animation keep for it (renderer data, the current vertex key range, the
 * morph target weights, cached volumes).
 */
public final class GeometryData implements ICullable
{
	// Flag bits of dirtyFlags, laid out as the flags of Mesh
	private static final int FLAG_VISIBLE = 0x20;

	private static final int FLAG_CULLED = 0x40;

	private static final int FLAG_DRAW_BOUNDING_VOLUME = 0x80;

	private static final int FLAG_CHANGED_ANIM = 0x100;

	private static final int FLAG_CHANGED_VERTICES = 0x200;

	/**
	 * Set by Mesh.updateAnimation: the model and mesh this geometry was last updated in.
	 */
	public Model model;

	public Mesh mesh;

	/**
	 * Visibility bits and change bits: 0x200 vertices changed, 0x100 animation changed (Mesh clears
	 * both when it takes them).
	 */
	public int dirtyFlags = FLAG_VISIBLE | FLAG_CHANGED_ANIM | FLAG_CHANGED_VERTICES;

	public HwData rendererData;

	public KeyRange keyRange;

	public FaceData faceData;

	/**
	 * The vertex data the faces index, the same as faceData.vertices.
	 */
	public VertexData vertexData;

	/**
	 * The material key: a boxed index into the model's materials, a material name or an AssetKey.
	 */
	public Object userData;

	/**
	 * Per morph target: its name (null when its weight is 0) and weight.
	 */
	public String[] targetNames;

	public float[] targetWeights;

	/**
	 * The up to four targets of highest weight, for the hardware morph.
	 */
	public String[] activeTargetNames;

	public float[] activeTargetWeights;

	public Mat4x4[] skinningMatrices;

	public Vec3Array skinningVertices;

	public Vec3Array skinningNormals;

	public Vec3Array skinningTangents;

	/**
	 * The bind-pose volumes (of the first frame for morphed vertices), computed when first asked.
	 */
	public Box box;

	public Sphere sphere;

	public Cylinder cylinder;

	public Capsule capsule;

	public int[] physicData;

	private IMaterial material;

	private Model materialModel;

	public GeometryData(FaceData faceData, Object materialKey)
	{
		this.faceData = faceData;
		this.vertexData = faceData.vertices;
		this.userData = materialKey;
	}

	/**
	 * Reads the layout that Mesh.write writes for a geometry.
	 */
	static final GeometryData read(ByteInputStream in, String[] strings) throws IOException
	{
		in.readByte();
		in.readByte();
		in.readByte();
		int numFaces = in.readInt();
		if (numFaces < 0 || numFaces > Integer.MAX_VALUE / 3)
			throw new IOException("Invalid face count: " + numFaces);
		Faces faces = new Faces(numFaces);
		for (int i = 0; i < faces.indices.length; i++)
			faces.indices[i] = in.readInt();
		FaceData faceData = new FaceData(faces, VertexData.read(in, strings));
		faceData.tangentOrientation = (int) in.readFloat();

		Object materialKey;
		int keyType = in.readByte();
		switch (keyType)
		{
			case 0:
				materialKey = null;
				break;
			case 1:
				materialKey = in.readInt();
				break;
			case 2:
				materialKey = Model.readString(in, strings, true);
				break;
			case 3:
				materialKey = new AssetKey(Model.readString(in, strings, true));
				break;
			default:
				throw new IOException("Invalid material key type: " + keyType);
		}
		GeometryData geometry = new GeometryData(faceData, materialKey);
		geometry.dirtyFlags = in.readInt();
		if (Model.readBoolean(in))
			geometry.box = Model.readBox(in);
		if (Model.readBoolean(in))
			geometry.sphere = Model.readSphere(in);
		if (Model.readBoolean(in))
			geometry.cylinder = Model.readCylinder(in);
		if (Model.readBoolean(in))
			geometry.capsule = Model.readCapsule(in);
		return geometry;
	}

	public static final void destroyVertices(IGL gl, VertexData vertices)
	{
		if (vertices != null && vertices.rendererData != null)
		{
			vertices.rendererData.destroy(gl);
			vertices.rendererData = null;
		}
	}

	public static final void releaseVertices(VertexData vertices)
	{
		if (vertices != null)
			Renderer.onContextLost(vertices.rendererData);
	}

	/**
	 * A geometry with the same material key and visibility but state of its own; with
	 * duplicateData its vertex data is a copy, else the face data is shared.
	 */
	public final GeometryData duplicate(boolean duplicateData)
	{
		FaceData faceData = this.faceData;
		if (duplicateData)
		{
			faceData = new FaceData(faceData.faces, faceData.vertices.clone());
			faceData.tangentOrientation = this.faceData.tangentOrientation;
		}
		return with(faceData);
	}

	public final IMaterial getMaterial()
	{
		Model model = this.model;
		if (model == null)
			return null;
		if (this.materialModel != model)
		{
			this.material = model.getMaterial(this.userData);
			this.materialModel = model;
		}
		return this.material;
	}

	public final Object getMaterialKey()
	{
		return this.userData;
	}

	public final FaceData getFaceData()
	{
		return this.faceData;
	}

	/**
	 * The volume of the bind-pose vertices (of the first frame when they are morphed), cached.
	 */
	public final IVolume getBaseVolume(VolumeType type)
	{
		switch (type)
		{
			case SPHERE:
				if (this.sphere == null)
					this.sphere = (Sphere) computeBaseVolume(type);
				return this.sphere;
			case CYLINDER:
				if (this.cylinder == null)
					this.cylinder = (Cylinder) computeBaseVolume(type);
				return this.cylinder;
			case CAPSULE:
				if (this.capsule == null)
					this.capsule = (Capsule) computeBaseVolume(type);
				return this.capsule;
			default:
				if (this.box == null)
					this.box = (Box) computeBaseVolume(VolumeType.BOX);
				return this.box;
		}
	}

	private IVolume computeBaseVolume(VolumeType type)
	{
		VertexData vertices = this.vertexData.hasMorphing() ? this.vertexData.morph.getFrameVertexData(0) : this.vertexData;
		return VisibilityVolumes.computeGeometryVolume(type, this, vertices, null);
	}

	/**
	 * The vertex frames around the current animation time; both ends are the vertex data itself
	 * when it is not morphed.
	 */
	public final KeyRange getVertexDataRange()
	{
		if (this.keyRange == null)
			updateKeyRange();
		return this.keyRange;
	}

	public final VertexData getVertices()
	{
		return this.faceData.vertices;
	}

	/**
	 * The volume of the current pose: the frames of a morph blended at the current time, plus the
	 * active morph targets at their weights.
	 */
	@Override
	public final IVolume getVolume(int volumeOptions)
	{
		VolumeType type = VolumeOptions.getType(VolumeOptions.withDefaultType(volumeOptions, VolumeType.BOX));
		VertexData vertices = this.vertexData;
		IVolume volume;
		if (vertices.hasMorphing())
		{
			KeyRange range = getVertexDataRange();
			volume = vertices.morph.getVolume(this, type, range.getPreviousID());
			if (!range.isSingleValue() && volume != null)
			{
				IVolume next = vertices.morph.getVolume(this, type, range.getNextID());
				if (next != null)
					volume = volume.clone().interpolate(volume, next, range.getT());
			}
		}
		else
			volume = getBaseVolume(type);

		if (volume != null && vertices.hasMorphTargets() && this.activeTargetNames != null)
		{
			for (int i = 0; i < this.activeTargetNames.length; i++)
			{
				String target = this.activeTargetNames[i];
				if (target == null || this.activeTargetWeights[i] == 0)
					continue;
				IVolume offset = vertices.morphTargets.getVolume(type, this, target);
				if (offset != null)
					volume = volume.clone().addScale(volume, offset, this.activeTargetWeights[i]);
			}
		}
		return volume;
	}

	public final void invalidateMaterial()
	{
		this.material = null;
		this.materialModel = null;
	}

	public final boolean isDrawBoundingVolume()
	{
		return (this.dirtyFlags & FLAG_DRAW_BOUNDING_VOLUME) != 0;
	}

	@Override
	public final boolean isVisible()
	{
		return (this.dirtyFlags & FLAG_VISIBLE) != 0;
	}

	public final boolean isVisibleAndNotCulled()
	{
		return (this.dirtyFlags & (FLAG_VISIBLE | FLAG_CULLED)) == FLAG_VISIBLE;
	}

	/**
	 * Brings the vertex key range to the current animation time. Without current, a range already
	 * known is kept.
	 */
	public final void onVerticesAccess(boolean render, boolean current)
	{
		if (this.keyRange == null || current)
			updateKeyRange();
	}

	/**
	 * Marks the vertices as changed: cached volumes are dropped and the renderer uploads them again.
	 * A replaced vertex data (replaced) also drops the key range into it.
	 */
	public final void onVerticesChanged(boolean replaced)
	{
		this.dirtyFlags |= FLAG_CHANGED_VERTICES;
		this.box = null;
		this.sphere = null;
		this.cylinder = null;
		this.capsule = null;
		if (replaced)
			this.keyRange = null;
	}

	/**
	 * Has the next update take the animated vertex state (morph frames, target weights) again.
	 */
	public final void prepareSkinning()
	{
		this.dirtyFlags |= FLAG_CHANGED_ANIM;
	}

	/**
	 * Drops what this geometry holds for the renderer and the animation; the face and vertex data
	 * stay.
	 */
	public final void release()
	{
		Renderer.onContextLost(this.rendererData);
		this.rendererData = null;
		this.keyRange = null;
		this.skinningMatrices = null;
		this.skinningVertices = null;
		this.skinningNormals = null;
		this.skinningTangents = null;
		invalidateMaterial();
	}

	/**
	 * Marks everything as changed, so the next update recomputes it.
	 */
	public final void reset()
	{
		this.dirtyFlags |= FLAG_CHANGED_ANIM | FLAG_CHANGED_VERTICES;
		this.keyRange = null;
		invalidateMaterial();
	}

	@Override
	public final void setCulled(boolean culled)
	{
		setFlag(FLAG_CULLED, culled);
	}

	public final void setDrawBoundingVolume(boolean draw)
	{
		if (draw)
			this.dirtyFlags |= FLAG_DRAW_BOUNDING_VOLUME;
		else
			this.dirtyFlags &= ~FLAG_DRAW_BOUNDING_VOLUME;
	}

	/**
	 * Boxed int keys are indices into the model's materials, String keys material names.
	 */
	public final void setMaterialKey(Object key)
	{
		this.userData = key;
		invalidateMaterial();
	}

	public final void setVisible(boolean visible)
	{
		setFlag(FLAG_VISIBLE, visible);
	}

	/**
	 * A real change also marks the animation as changed, so the mesh drops its cached volumes.
	 */
	private void setFlag(int flag, boolean value)
	{
		if (((this.dirtyFlags & flag) != 0) != value)
			this.dirtyFlags = (this.dirtyFlags ^ flag) | FLAG_CHANGED_ANIM;
	}

	private void updateKeyRange()
	{
		KeyRange range = this.keyRange == null ? new KeyRange() : this.keyRange;
		AnimGraph graph = this.model == null ? null : this.model.getAnimationContext().getAnimGraph();
		this.vertexData.computeKeyRange(range, graph == null ? null : graph.getKeyFrameNode());
		this.keyRange = range;
	}

	/**
	 * A copy of this geometry over other faces.
	 */
	public final GeometryData with(FaceData faceData)
	{
		GeometryData copy = new GeometryData(faceData, this.userData);
		copy.dirtyFlags = this.dirtyFlags | FLAG_CHANGED_ANIM | FLAG_CHANGED_VERTICES;
		copy.physicData = this.physicData;
		return copy;
	}

	/**
	 * A copy of this geometry whose faces index other vertex data.
	 */
	public final GeometryData with(VertexData vertices)
	{
		FaceData faceData = new FaceData(this.faceData.faces, vertices);
		faceData.tangentOrientation = this.faceData.tangentOrientation;
		return with(faceData);
	}
}
