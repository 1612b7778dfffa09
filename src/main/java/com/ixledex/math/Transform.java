package com.ixledex.math;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

import mathutil.MatrixDecomposer;

import java.io.IOException;

/**
 * (Transform as affine transformation)
 *
 * Composed of:
 *  - a translation vector {@link #posX},{@link #posY},{@link #posZ};<br>
 *  - a rotation quaternion {@link #rotX},{@link #rotY},{@link #rotZ},{@link #rotW};<br>
 *  - a rotation of the scaling axes {@link #srX},{@link #srY},{@link #srZ},{@link #srW};<br>
 *  - a scaling along axes {@link #sclX},{@link #sclY},{@link #sclZ}.<br>
 *
 * Points are scaled according to the scaling axes rotation and magnitude along axes, then rotated with standard rotation,
 * then translated with translation.
 */

public final class Transform implements ITransformable, IData {
    /**
     * A false flag means the section is skipped where the code checks it. getMatrix still reads
     * position and rotation, so the setters and reset methods store identity values for any unset
     * section.
     */
    protected boolean positionValid;
    protected boolean rotationValid;
    protected boolean scaleValid;
    protected float posX, posY, posZ;
    protected float rotX, rotY, rotZ, rotW;
    protected float sclX, sclY, sclZ;
    protected float srX, srY, srZ, srW;
    /**
     * When set, all three axes are negated after scaling and rotation.
     */
    protected boolean inverseAxis;

    /** Create new identity transform. */
    public Transform() {
    	setIdentity();
    }

    /**
     * Multiply source by transform into result.
     * @return result, or null if source is null and transform is null or identity.
     */
    public static final Mat4x4 multiply(Mat4x4 result, Mat4x4 source, Transform transform) {
        if (transform != null && !transform.isIdentity()) {
            if (source != null) {
                Mat4x4 transformMat = MemoryAllocator.allocMat();
                transform.getMatrix(transformMat);
                // source is the left operand; the temporary matrix goes back to the allocator
                // afterwards.
                result.multiply3x4(source, transformMat);
                MemoryAllocator.free(transformMat);
            } else {
                transform.getMatrix(result);
            }
        } else if (source == null) {
            // With no transform to apply and no source, null is returned instead of result.
            result = null;
        } else if (result != source) {
            // When result is source there is nothing to copy.
            result.set(source);
        }
        return result;
    }

    /** Create copy of this transform. */
    @Override public final Transform clone() {
        Transform t = new Transform();
        // Sections are copied only when valid. An invalid section in the copy keeps the identity
        // values set by the constructor, not the stored values.
        if (positionValid) { t.posX = posX; t.posY = posY; t.posZ = posZ; }
        t.positionValid = positionValid;
        t.inverseAxis   = inverseAxis;
        if (rotationValid) { t.rotX = rotX; t.rotY = rotY; t.rotZ = rotZ; t.rotW = rotW; }
        t.rotationValid = rotationValid;
        if (scaleValid) { t.srX = srX; t.srY = srY; t.srZ = srZ; t.srW = srW; t.sclX = sclX; t.sclY = sclY; t.sclZ = sclZ; }
        t.scaleValid    = scaleValid;
        return t;
    }

    @Override
    public final void transform(Transform transform){
    	// this = this * transform; the product reads every field of this before overwriting it.
    	this.multiply(this, transform);	
    }
    
    /**
     * Read all layout from stream into new Transform object.
     * @param stream to read and create Transform from.
     * @return new Transform instance filled with stream data.
     * @throws IOException
     */
    public final static Transform read(ByteInputStream stream) throws IOException {
        // Field order must stay identical to write: position, rotation, scaling-axes rotation,
        // scale.
        float posX = stream.readFloat(), posY = stream.readFloat(), posZ = stream.readFloat(),
              rotX = stream.readFloat(), rotY = stream.readFloat(), rotZ = stream.readFloat(), rotW = stream.readFloat(),
              srX  = stream.readFloat(), srY  = stream.readFloat(), srZ  = stream.readFloat(), srW  = stream.readFloat(),
              sclX = stream.readFloat(), sclY = stream.readFloat(), sclZ = stream.readFloat();
        int flags = stream.readByte();
        // Flag bits must match write: 1 inverse axis, 2 position, 4 rotation, 8 scale. Higher bits
        // are ignored.
        boolean inverseAxis = (flags & 1) != 0, positionValid = (flags & 2) != 0, rotationValid = (flags & 4) != 0, scaleValid = (flags & 8) != 0;
        Transform t = new Transform();
        t.set(posX, posY, posZ, rotX, rotY, rotZ, rotW, srX, srY, srZ, srW, sclX, sclY, sclZ, inverseAxis, positionValid, rotationValid, scaleValid);
        return t;
    }

    /**
     * Elementwise slerp two transform arrays.
     * @param transforms array whose elements are interpolated in place toward the elements of fromArray
     * @param fromArray transforms to interpolate toward
     * @param fraction requested interpolation coefficient.
     */
    public final static void slerp(Transform[] transforms, Transform[] fromArray, float fraction){
        int count = transforms.length;
        for(int i=0; i<count; i++){
            Transform t = transforms[i];
            // fromArray must be at least as long as transforms. Each element is both the from side
            // and the result, so fraction 0 leaves it unchanged and 1 takes fromArray[i].
            t.interpolate(t, fromArray[i], fraction);
        }
    }

    /**
     * Sum positions, multiply rotations and multiply scales of both transforms into this.
     * @param transform
     * @param other
     * @return this
     */
    public final Transform add(Transform transform, Transform other){
		
		this.posX = transform.posX + other.posX; this.posY = transform.posY + other.posY; this.posZ = transform.posZ + other.posZ;
		this.positionValid  = transform.positionValid  || other.positionValid;
		
		Quat quat = new Quat(transform.rotX, transform.rotY, transform.rotZ, transform.rotW);
		quat.multiply(quat, new Quat(other.rotX, other.rotY, other.rotZ, other.rotW));
		this.rotX = quat.x; this.rotY = quat.y; this.rotZ = quat.z; this.rotW = quat.w;
		this.rotationValid  = transform.rotationValid  || other.rotationValid;
		
		// The sum never mirrors, even if an input does.
		this.inverseAxis = false;
		
		// Scales multiply per axis, e.g. (2,1,1) and (3,1,1) give (6,1,1); neither input's
		// scaling-axes rotation is used.
		this.sclX = transform.sclX * other.sclX; this.sclY = transform.sclY * other.sclY; this.sclZ = transform.sclZ * other.sclZ;
		this.scaleValid = transform.scaleValid || other.scaleValid;
		
		this.srW  = 1f;
		this.srX  = 0f; this.srY  = 0f; this.srZ  = 0f;
		
		return this;
	}

    @Override
    public final Transform getTransform(Transform transform) {
    	// Copies this into the given transform, which is also returned.
    	transform.set(this);
    	return transform;
    }

    @Override
    public final boolean equals(Object o){
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        Transform o2 = (Transform) o;
        // Validity flags are not compared. Floats are compared with ==, so a NaN field never
        // matches and 0f equals -0f.
        return posX == o2.posX && posY == o2.posY && posZ == o2.posZ && inverseAxis == o2.inverseAxis &&
                rotX == o2.rotX && rotY == o2.rotY && rotZ == o2.rotZ && rotW == o2.rotW &&
                srX  == o2.srX  && srY  == o2.srY  && srZ  == o2.srZ  && srW  == o2.srW  &&
                sclX == o2.sclX && sclY == o2.sclY && sclZ == o2.sclZ;
    }

    public final Vec3 getLookAtForward(Vec3 vec) {
        // Look-at queries use only the rotation quaternion, so scale or mirroring is refused with
        // an IllegalArgumentException rather than ignored.
        checkNoScaleOrInversion();
        Quat quat = MemoryAllocator.allocQuat();
        quat.set(rotX, rotY, rotZ, rotW);
        quat.getLookAtForward(vec);
        MemoryAllocator.free(quat);
        return vec;
    }

    public final Vec3 getLookAtLeft(Vec3 vec) {
        checkNoScaleOrInversion();
        Quat quat = MemoryAllocator.allocQuat();
        quat.set(rotX, rotY, rotZ, rotW);
        quat.getLookAtLeft(vec);
        MemoryAllocator.free(quat);
        return vec;
    }

    public final Mat4x4 getLookAtMatrix(Mat4x4 result) {
        checkNoScaleOrInversion();
        Vec3 vec = MemoryAllocator.allocVec3();
        Quat  quat  = MemoryAllocator.allocQuat();
        vec.set(posX, posY, posZ);
        quat.set(rotX, rotY, rotZ, rotW);
        result.lookAt(quat, vec);
        MemoryAllocator.free(vec);
        MemoryAllocator.free(quat);
        return result;
    }

    public final Vec3 getLookAtUp(Vec3 vec) {
        checkNoScaleOrInversion();
        Quat quat = MemoryAllocator.allocQuat();
        quat.set(rotX, rotY, rotZ, rotW);
        quat.getLookAtUp(vec);
        MemoryAllocator.free(quat);
        return vec;
    }

    /**
     * Copy full TRS matrix into <code>matrix</code>
     * @param matrix result receiver.
     * @return matrix
     */
    public final Mat4x4 getMatrix(Mat4x4 matrix) {
        Vec3 t = MemoryAllocator.allocVec3();
        Quat quat  = MemoryAllocator.allocQuat();
        t.set(posX, posY, posZ);
        matrix.setTranslationWorld(t);

        // Rotation is written even when rotationValid is false, so an unset rotation must hold the
        // identity quaternion.
        quat.set(rotX, rotY, rotZ, rotW);
        // inverted axes: mirror before rotating
        if(inverseAxis) {
            matrix.setIdentity3x3();
            matrix.scale3x3(Vec3.minus_one);
            matrix.rotate(quat);
        }
        else {
            matrix.setRotation(quat);
        }

        // Entries 3, 7, 11 and 15 are forced to 0, 0, 0, 1 so the result stays affine whatever the
        // rotation calls left there.
        matrix.m[3] = matrix.m[7] = matrix.m[11] = 0f;
        matrix.m[15] = 1f;

        if(scaleValid){
            // scale along the rotated scaling axes
            t.set(sclX, sclY, sclZ);
            quat.set(srX, srY, srZ, srW);
            matrix.rotate(quat);
            matrix.scale3x3(t);
            // The conjugate undoes the scaling-axes rotation; with an identity scaling-axes
            // quaternion this reduces to a plain per-axis scale.
            matrix.rotate(quat.conjugate()); }

        MemoryAllocator.free(t);
        MemoryAllocator.free(quat);

        return matrix;
    }

    /** Copy associated offset vector into position */
    public final Vec3 getPosition(Vec3 position) {
    	position.set(posX, posY, posZ);
    	return position;
    }

    /** Copy associated rotation quaternion into rotation */
    public final Quat  getRotation(Quat rotation) {
    	return rotation.set(rotX, rotY, rotZ, rotW);
    }

    /** Copy associated scale vector into scale */
    public final Vec3  getScale(Vec3 scale)    {
    	scale.set(sclX, sclY, sclZ);
    	return scale;
    }

    /** Copy associated scaling rotation quaternion into scaleRotate */
    public final Quat  getScaleRotate(Quat scaleRotate) {
    	return scaleRotate.set(srX, srY, srZ, srW);
    }

    /** @return true if any positioning data has been set */
    public final boolean hasPosition() { return positionValid; }

    /** @return true if any rotation data has been set */
    public final boolean hasRotation() { return rotationValid; }

    /** @return true if any scaling data has been set */
    public final boolean hasScale() { return scaleValid; }

    /** Interpolate between from and to using fract. Position is linear interpolated, rotation is spherical interpolated */
    public final Transform interpolate(Transform from, Transform to, float fract) {
    	// A section is interpolated when either side has it set. The side without it contributes
    	// its stored values, which are identity values (zero position, identity quaternion, unit
    	// scale) when they came from the setters or reset methods.
    	boolean sclPos      =  from.positionValid  || to.positionValid;
        boolean sclRot      =  from.rotationValid || to.rotationValid;
        boolean sclScale    =  from.scaleValid    || to.scaleValid;
        Quat fromRot        = MemoryAllocator.allocQuat();
        Quat toRot          = MemoryAllocator.allocQuat();

        // position
        if(sclPos) { posX = MathFunc.interpolate(from.posX, to.posX, fract); posY = MathFunc.interpolate(from.posY, to.posY, fract); posZ = MathFunc.interpolate(from.posZ, to.posZ, fract); positionValid  = true; }
        else if(positionValid) resetPosition();

        // axis inversion switches at half way
        this.inverseAxis = (fract <= 0.5f) ? from.inverseAxis : to.inverseAxis;

        // rotation
        if(sclRot){
            // Both quaternions are copied before any field is written, so this may be from or to;
            // slerp relies on that with this == from.
            Quat quat2 = fromRot.set(from.rotX, from.rotY, from.rotZ, from.rotW);
            quat2.slerp(quat2, toRot.set(to.rotX, to.rotY, to.rotZ, to.rotW), fract);
            this.rotX = quat2.x; this.rotY = quat2.y; this.rotZ = quat2.z; this.rotW = quat2.w;
            rotationValid = true;
        }
        else if(rotationValid) resetRotation();

        // scale
        if(sclScale) {
            // fromRot and toRot are reused for the scaling-axes rotation; the rotation result was
            // already copied out above.
            Quat quat = fromRot.set(from.srX, from.srY, from.srZ, from.srW);
            quat.slerp(quat, toRot.set(to.srX, to.srY, to.srZ, to.srW), fract);
            srX = quat.x; srY = quat.y; srZ = quat.z; srW = quat.w;
            sclX = MathFunc.interpolate(from.sclX, to.sclX, fract); sclY = MathFunc.interpolate(from.sclY, to.sclY, fract); sclZ = MathFunc.interpolate(from.sclZ, to.sclZ, fract);
            scaleValid = true;
        }
        else if(scaleValid) resetScale();

        MemoryAllocator.free(fromRot);
        MemoryAllocator.free(toRot);
        return this;
    }
    
    @Override
    public final IData interpolate(IData from, IData to, float fract){
    	return interpolate((Transform)from, (Transform)to, fract);
	}

    @Override
    public final Object interpolate(Object from, Object to, float fract){
    	return interpolate((Transform)from, (Transform)to, fract);
	}
    
    /// this = a^-1 * b
    /// Without axis inversion and without scale on a, the scale is taken from b.
    public final Transform inverseMultiply(Transform a, Transform b){
        // As in multiply, the fast path needs a free of scale and both sides free of mirroring;
        // b's scale is carried over unchanged.
        if (a.inverseAxis || a.scaleValid || b.inverseAxis){
            Mat4x4 ma = MemoryAllocator.allocMat();
            Mat4x4 mb = MemoryAllocator.allocMat();
            a.getMatrix(ma); b.getMatrix(mb);

            ma.inverse(ma);
            ma.multiply3x4(ma, mb);
            setMatrix(ma);

            MemoryAllocator.free(ma);
            MemoryAllocator.free(mb);
            return this;
        }

        Quat quat  = MemoryAllocator.allocQuat();
        Quat quat2 = MemoryAllocator.allocQuat();
        Vec3 vec   = MemoryAllocator.allocVec3();
        Vec3 vec2  = MemoryAllocator.allocVec3();

        quat.set(a.rotX, a.rotY, a.rotZ, a.rotW);
        vec.set(-a.posX, -a.posY, -a.posZ);
        quat.invert();

        quat2.set(b.rotX, b.rotY, b.rotZ, b.rotW);
        vec2.set(b.posX, b.posY, b.posZ);

        // Position is a.rot^-1 * (b.pos - a.pos). Example: a at (1,0,0) with no rotation and b at
        // (3,2,0) give (2,2,0).
        vec.add(vec, vec2);
        quat.rotate(vec, vec);

        posX = vec.x; posY = vec.y; posZ = vec.z;
        positionValid  = a.positionValid || b.positionValid;

        quat.multiply(quat, quat2);

        this.rotX = quat.x; this.rotY = quat.y; this.rotZ = quat.z; this.rotW = quat.w;
        rotationValid  = a.rotationValid || b.rotationValid;

        inverseAxis = false;

        sclX = b.sclX; sclY = b.sclY; sclZ = b.sclZ;
        srX  = b.srX;  srY  = b.srY;  srZ  = b.srZ;  srW  = b.srW;
        scaleValid = b.scaleValid;

        MemoryAllocator.free(quat);
        MemoryAllocator.free(quat2);
        MemoryAllocator.free(vec);
        MemoryAllocator.free(vec2);

        return this;
    }

    /** @return true if no TRS data has been set */
    public final boolean isIdentity() {
    	// Only the flags are checked; the stored numbers are not inspected.
    	return !positionValid && !rotationValid && !scaleValid && !inverseAxis;
    }

    /** @return true if rotation will induce a mirroring effect */
    public final boolean isInverseAxis() {
    	return inverseAxis;
    }

    /** this = m * parent */
    public final Transform multiply(Mat4x4 m, Transform parent) {
        Mat4x4 parentmat = MemoryAllocator.allocMat();
        parent.getMatrix(parentmat);
        // parentmat is both operand and destination; the product is then decomposed back into
        // this.
        parentmat.multiply3x4(m, parentmat);
        setMatrix(parentmat);
        MemoryAllocator.free(parentmat);
        return this;
    }

    public final Transform multiply(Transform a, Mat4x4 b) {
        Mat4x4 ma = MemoryAllocator.allocMat();

        a.getMatrix(ma);
        ma.multiply3x4(ma, b);
        setMatrix(ma);

        MemoryAllocator.free(ma);

        return this;
    }

    public final Transform multiply(Transform a, Transform b){
        // The component-wise path is exact only when a has no scale and neither side mirrors. b's
        // scale may stay because it acts first, in b's own frame, before any rotation of a. Every
        // other case goes through a full matrix product and a decomposition.
        if (a.inverseAxis || a.scaleValid || b.inverseAxis){
            Mat4x4 ma = MemoryAllocator.allocMat();
            ma.setIdentity();
            b.getMatrix(ma);
            // The product of a and b's matrix is decomposed into this by the matrix overload.
            multiply(a,ma);
            MemoryAllocator.free(ma);
            return this;
        }

        Quat quat  = MemoryAllocator.allocQuat();
        Quat quat2 = MemoryAllocator.allocQuat();
        Vec3 vec   = MemoryAllocator.allocVec3();

        quat.set(a.rotX, a.rotY, a.rotZ, a.rotW);
        quat2.set(b.rotX, b.rotY, b.rotZ, b.rotW);
        vec.set(b.posX, b.posY, b.posZ);

        // Position is a.pos + a.rot * b.pos. Example: a at (1,0,0) with a quarter turn taking X to
        // Y, and b at (1,0,0). b's offset becomes (0,1,0), so the result is (1,1,0).
        quat.rotate(vec, vec);

        posX = a.posX + vec.x; posY = a.posY + vec.y; posZ = a.posZ + vec.z;
        positionValid  = a.positionValid || b.positionValid;

        quat.multiply(quat, quat2);

        this.rotX = quat.x; this.rotY = quat.y; this.rotZ = quat.z; this.rotW = quat.w;
        rotationValid  = a.rotationValid  || b.rotationValid;

        inverseAxis = false;

        sclX = b.sclX; sclY = b.sclY; sclZ = b.sclZ;
        srX = b.srX; srY = b.srY; srZ = b.srZ; srW = b.srW;
        scaleValid = b.scaleValid;

        MemoryAllocator.free(quat);
        MemoryAllocator.free(quat2);
        MemoryAllocator.free(vec);

        return this;
    }

    /** Apply this transform to in and store the result into out. */
    public final Vec3 multiply(Vec3 out, Vec3 in) {
        rotate(out, in);
        // Translation is added only when position is valid.
        if(positionValid) { out.x += posX; out.y += posY; out.z += posZ; }
        return out;
    }

    /** this = a * b^-1 */
    public final Transform multiplyInverse(Transform a, Transform b) {
        // Unlike the other products, scale on b also forces the matrix path, because inverting b
        // moves its scale after the rotations. The fast path therefore always ends with no scale.
        if (a.inverseAxis || a.scaleValid || b.inverseAxis || b.scaleValid){
            Mat4x4 ma = MemoryAllocator.allocMat();
            Mat4x4 mb = MemoryAllocator.allocMat();
            a.getMatrix(ma); b.getMatrix(mb);

            mb.inverse(mb);
            ma.multiply3x4(ma, mb);
            setMatrix(ma);

            MemoryAllocator.free(ma);
            MemoryAllocator.free(mb);
            return this;
        }

        Quat quat  = MemoryAllocator.allocQuat();
        Quat quat2  = MemoryAllocator.allocQuat();
        Vec3 vec   = MemoryAllocator.allocVec3();

        quat.set(a.rotX, a.rotY, a.rotZ, a.rotW);
        quat2.set(b.rotX, b.rotY, b.rotZ, b.rotW);
        vec.set(-b.posX, -b.posY, -b.posZ);

        quat2.invert();

        // Order matters: b's negated offset is first rotated by b's inverse rotation, then by a's
        // rotation.
        quat2.rotate(vec, vec);
        quat.rotate(vec, vec);

        posX = a.posX + vec.x; posY = a.posY + vec.y; posZ = a.posZ + vec.z;
        positionValid = a.positionValid || b.positionValid;

        quat.multiply(quat, quat2);
        rotX = quat.x; rotY = quat.y; rotZ = quat.z; rotW = quat.w;
        rotationValid = a.rotationValid || b.rotationValid;

        inverseAxis = false;

        resetScale();

        MemoryAllocator.free(quat);
        MemoryAllocator.free(quat2);
        MemoryAllocator.free(vec);

        return this;
    }

    /** Apply scale, rotation and axis inversion to in and store the result into out; out can be the same as in */
    public final Vec3 rotate(Vec3 out, Vec3 in) {
    	// out is filled first so that out and in may be the same vector.
    	out.set(in);
        if(scaleValid){
            Quat  quat4 = new Quat(srX, srY, srZ, srW);
            Vec3  vec3  = new Vec3(sclX, sclY, sclZ);
            quat4.rotateTransposed(out, out);
            out.multiply(vec3);
            quat4.rotate(out, out);
        }

        if(rotationValid) {Quat quat5 = new Quat(rotX, rotY, rotZ, rotW);quat5.rotate(out, out);}
        // Negating all three axes commutes with any rotation, so negating after the rotation gives
        // the same point as the mirror-before-rotate order used in getMatrix.
        if(inverseAxis) {out.multiply(-1.0f);}

        return out;
    }

    /** Copy all transform TRS transform datas from r into this object */
    public final Transform set(Transform r) {
        posX = r.posX; posY = r.posY; posZ = r.posZ;
        positionValid = r.positionValid;

        inverseAxis = r.inverseAxis;

        rotX = r.rotX; rotY = r.rotY; rotZ = r.rotZ; rotW = r.rotW;
        rotationValid = r.rotationValid;

        srX  = r.srX;  srY  = r.srY;  srZ  = r.srZ;  srW  = r.srW;
        sclX = r.sclX; sclY = r.sclY; sclZ = r.sclZ;
        scaleValid = r.scaleValid;
        return this;
    }
    
    @Override
    public final IValueCopy set(IValueCopy from){
    	return set((Transform)from);
	}

    /**
     * Directly set this transform values, no checking on each argument.
     *
     * @param positionX
     * @param positionY
     * @param positionZ
     * @param rotationX
     * @param rotationY
     * @param rotationZ
     * @param rotationW
     * @param scaleRotationX
     * @param scaleRotationY
     * @param scaleRotationZ
     * @param scaleRotationW
     * @param scaleX
     * @param scaleY
     * @param scaleZ
     * @param inverseAxis
     * @param positionValid
     * @param rotationValid
     * @param scaleValid
     */
    protected final void set(float positionX, float positionY, float positionZ, float rotationX, float rotationY, float rotationZ, float rotationW,
                            float scaleRotationX, float scaleRotationY, float scaleRotationZ, float scaleRotationW, float scaleX, float scaleY, float scaleZ,
                            boolean inverseAxis, boolean positionValid, boolean rotationValid, boolean scaleValid) {
        this.posX = positionX; this.posY = positionY; this.posZ = positionZ;
        this.rotX = rotationX; this.rotY = rotationY; this.rotZ = rotationZ; this.rotW = rotationW;
        this.srX = scaleRotationX; this.srY = scaleRotationY; this.srZ = scaleRotationZ; this.srW  = scaleRotationW;
        this.sclX = scaleX; this.sclY = scaleY; this.sclZ = scaleZ;
        this.inverseAxis = inverseAxis;
        this.positionValid  = positionValid;
        this.rotationValid  = rotationValid;
        this.scaleValid     = scaleValid;
    }

    /** Decompose matrix into this transform */
    public final Transform setMatrix(Mat4x4 matrix) {
    	// The decomposer writes straight into this object's fields. A scale that is one on every
    	// axis is then dropped, so hasScale stays false for pure rotations.
    	MatrixDecomposer.decompose(matrix, this);
        clearScaleIfUnit();
        return this;
    }

    /** Extract translation, rotation and scale from a matrix */
    public final Transform setMatrixTRS(Mat4x4 matrix) {
        Vec3 vec   = MemoryAllocator.allocVec3();
        Quat quat  = MemoryAllocator.allocQuat();
        matrix.getTranslationWorld(vec);
        posX = vec.x; posY = vec.y; posZ = vec.z;
        // Each section counts as set only when it differs from identity: non-zero position,
        // non-identity rotation, non-unit scale.
        positionValid = !vec.isZeroVector();

        matrix.getRotationAndScale(quat, vec);
        rotX = quat.x; rotY = quat.y; rotZ = quat.z; rotW = quat.w;
        rotationValid  = !quat.isIdentity();

        // Mirroring is never produced here.
        inverseAxis = false;

        srX = 0f; srY = 0f; srZ = 0f; srW = 1f;
        sclX = vec.x; sclY = vec.y; sclZ = vec.z;
        scaleValid = !vec.isUnitVector();

        clearScaleIfUnit();
        MemoryAllocator.free(vec);
        MemoryAllocator.free(quat);
        return this;
    }

    public final Transform setIdentity() {
        // resetRotation also clears inverseAxis, which isIdentity needs in order to return true.
        resetPosition();
        resetRotation();
        resetScale();
        return this;
    }

    /** Set whether the axes are inverted */
    public final Transform setInverseAxis(boolean inverseAxis)        {
    	this.inverseAxis = inverseAxis;
    	return this;
    }

    /**
     * Set position and rotation from a look-at matrix. Axis inversion and scale are cleared.
     */
    public final Transform setLookAtMatrix(Mat4x4 matrix) {
        Vec3 vec = MemoryAllocator.allocVec3();
        Quat quat = MemoryAllocator.allocQuat();

        matrix.getLookAtRotation(quat);
        matrix.getLookAtPosition(vec);
        posX = vec.x;   posY = vec.y;   posZ = vec.z;   positionValid = !vec.isZeroVector();
        inverseAxis = false;
        rotX = quat.x;  rotY = quat.y;  rotZ = quat.z;  rotW = quat.w;  rotationValid = !quat.isIdentity();

        resetScale();

        MemoryAllocator.free(vec);
        MemoryAllocator.free(quat);

        return this;
    }

    /**
     * Set a rotation of angle around pivotLocal as axis, pivoting around pivotWorld expressed in the frame of rotation.
     */
    @Deprecated
    public final Transform setRotationAroundPivot(Mat4x4 rotation, Vec3 pivotWorld, Vec3 pivotLocal, float angle) {
        Vec3 offset = MemoryAllocator.allocVec3(), shift = MemoryAllocator.allocVec3();
        Quat quat = MemoryAllocator.allocQuat();
        quat.setAxisAngle(pivotLocal, angle);
        rotX = quat.x; rotY = quat.y; rotZ = quat.z; rotW = quat.w; rotationValid = !quat.isIdentity();
        inverseAxis = false;
        // bring pivot into the local frame, offset it by the rotated pivot, then back
        rotation.transformTransposed(shift, pivotWorld);
        quat.rotate(offset, shift);
        shift.subtract(offset);
        rotation.transform(shift, shift);
        posX = shift.x; posY = shift.y; posZ = shift.z; positionValid = !shift.isZeroVector();
        resetScale();
        MemoryAllocator.free(offset);
        MemoryAllocator.free(shift);
        MemoryAllocator.free(quat);
        return this;
    }

    /** Set a rotation of angle around pivotLocal as axis, pivoting around pivotWorld expressed in the frame of in */
    @Deprecated
    public final Transform setRotationAroundPivot(Quat in, Vec3 pivotWorld, Vec3 pivotLocal, float angle){
        Vec3 offset = MemoryAllocator.allocVec3();
        Vec3 shift  = MemoryAllocator.allocVec3();
        Quat quat  = MemoryAllocator.allocQuat();

        quat.setAxisAngle(pivotLocal, angle);
        rotX = quat.x; rotY = quat.y; rotZ = quat.z; rotW = quat.w; rotationValid = !quat.isIdentity();
        inverseAxis = false;

        // bring pivot into the local frame, offset it by the rotated pivot, then back
        in.rotateTransposed(shift, pivotWorld);
        quat.rotate(offset, shift);
        shift.subtract(offset);
        in.rotate(shift, shift);
        posX = shift.x; posY = shift.y; posZ = shift.z; positionValid = !shift.isZeroVector();
        resetScale();
        MemoryAllocator.free(offset);
        MemoryAllocator.free(shift);
        MemoryAllocator.free(quat);
        return this;
    }

    /** Compute rotation pivot transform */
    @Deprecated
    public final Transform setRotationAroundPivot(Vec3 pivot, Vec3 axis, float angle){
        Vec3 shift = MemoryAllocator.allocVec3();
        Quat quat  = MemoryAllocator.allocQuat();

        quat.setAxisAngle(axis, angle);
        this.rotX = quat.x; this.rotY = quat.y; this.rotZ = quat.z; this.rotW = quat.w; rotationValid = !quat.isIdentity();
        inverseAxis = false;

        // The position is pivot - R*pivot, so the pivot maps onto itself. Example: pivot (1,0,0)
        // with a half turn about Z gives R*pivot = (-1,0,0) and position (2,0,0).
        quat.rotate(shift, pivot);
        shift.subtract(pivot, shift);
        posX = shift.x; posY = shift.y; posZ = shift.z; positionValid = !shift.isZeroVector();
        resetScale();

        MemoryAllocator.free(shift);
        MemoryAllocator.free(quat);

        return this;
    }

    /** Set only the position part of the transform */
    public final Transform setPosition(Vec3 in) {
        // Null or the zero vector marks the position unset and stores zero.
        positionValid = in != null && !in.equals(Vec3.zero);
        if(positionValid) { posX = in.x; posY = in.y; posZ = in.z; }
        else posX = posY = posZ = 0f;
        return this;
    }

    public final Transform setRotation(Quat quat) {
        // Null or the identity quaternion marks the rotation unset and stores identity.
        rotationValid = quat != null && !quat.isIdentity();
        if(rotationValid) { this.rotX = quat.x; this.rotY = quat.y; this.rotZ = quat.z; this.rotW = quat.w; }
        else { this.rotX = this.rotY = this.rotZ = 0f; this.rotW = 1f; }
        return this;
    }

    public final Transform setScale(Vec3 in) {
        // Null or unit scale resets the scale and also the scaling-axes rotation. A non-unit scale
        // keeps the current scaling-axes rotation.
        scaleValid = in != null && !in.equals(Vec3.one);
        if(scaleValid) { sclX = in.x; sclY = in.y; sclZ = in.z; }
        else resetScale();
        return this;
    }

    /** Set only the scaling axes rotation of the transform */
    public final Transform setScaleRotate(Quat scaleRotation) {
        // scaleValid is left as is; the scaling-axes rotation only affects results while a scale
        // is set.
        if(scaleRotation != null){ this.srX = scaleRotation.x; this.srY = scaleRotation.y; this.srZ = scaleRotation.z; this.srW = scaleRotation.w; }
        else { srX = srY = srZ = 0f; srW = 1f; }
        return this;
    }

    @Override
    public final void setTransform(Transform transform) {
        set(transform);
    }

    @Override
    public final String toString() {
        // String.format without a Locale uses the default locale, so the decimal separator can
        // differ between machines.
        return String.format(
            "Transform(\n" + "\t%.4f\t%.4f\t%.4f" + "\n\t%s\n" + "\t%.4f\t%.4f\t%.4f\t%.4f\n" + "\t%.4f\t%.4f\t%.4f\t%.4f\n" + "\t%.4f\t%.4f\t%.4f\n" + ")",
            Float.valueOf(posX), Float.valueOf(posY), Float.valueOf(posZ),
            Boolean.toString(inverseAxis),
            Float.valueOf(rotX), Float.valueOf(rotY), Float.valueOf(rotZ), Float.valueOf(rotW),
            Float.valueOf(srX), Float.valueOf(srY), Float.valueOf(srZ), Float.valueOf(srW),
            Float.valueOf(sclX), Float.valueOf(sclY), Float.valueOf(sclZ)
        );
    }

    /** Write all values followed by a byte of flags (1 inverse axis, 2 position, 4 rotation, 8 scale) */
    public final void write(ByteOutputStream stream) throws IOException {
        stream.writeFloat(posX); stream.writeFloat(posY); stream.writeFloat(posZ);
        stream.writeFloat(rotX); stream.writeFloat(rotY); stream.writeFloat(rotZ); stream.writeFloat(rotW);
        stream.writeFloat(srX);  stream.writeFloat(srY);  stream.writeFloat(srZ);  stream.writeFloat(srW);
        stream.writeFloat(sclX); stream.writeFloat(sclY); stream.writeFloat(sclZ);
        // This bit layout is what read decodes; both must change together.
        int flags = (isInverseAxis() ? 1 : 0) | (hasPosition() ? 2 : 0) | (hasRotation() ? 4 : 0) | (hasScale() ? 8 : 0);
        stream.writeByte((byte) flags);
    }

    private final void checkNoScaleOrInversion(){
        if(inverseAxis || scaleValid) { throw new IllegalArgumentException("Look at don't support scaling or axis inversion"); }
    }
    
    /// drop the scale when it is one on every axis
    private final void clearScaleIfUnit(){
        // Resetting also returns the scaling-axes rotation to identity, which has no effect once
        // the scale is one on every axis.
        if(MathFunc.isOneScale(sclX) && MathFunc.isOneScale(sclY) && MathFunc.isOneScale(sclZ)) resetScale();
    }

    /// setup identity rotation, also clears axis inversion
    private final void resetRotation(){ rotX = rotY = rotZ = 0f; rotW = 1f; rotationValid = false; inverseAxis = false; }

    /// setup zero position
    private final void resetPosition(){ posX = posY = posZ = 0f; positionValid  = false; }

    /// setup identity scaling axes rotation and unit scale
    private final void resetScale()   { 
    	// The net result is identity scaling axes (0,0,0,1) and unit scale (1,1,1).
    	srX = srY = srZ = sclX = sclY = sclZ = 0f; 
    	srW = sclX = sclY = sclZ = 1f; 
    	scaleValid  = false; }
}
