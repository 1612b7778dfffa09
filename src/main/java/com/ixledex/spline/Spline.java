package com.ixledex.spline;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * A Spline is a set of connected control points (ControlPoint) that creates
 * a curve on which an object can travel.
 */
public final class Spline implements IBoundable {

	/**
	 * Specifies the various types of Splines.
	 */
	public static enum SplineType {
		Linear /* use a linearly interpolated blend between control points */,
		Hermite /* use position cubic Hermite curves between control point positions */,
		Bezier /* use cubic Bezier curves between control point positions */
	}
	
	/**
	 * Points are stored as KeyFrame values keyed by time. The indices used by getControlPoint,
	 * computeOrientation and indexOf follow the KeyFrame's own ordering of those keys.
	 */
	private final KeyFrame	controlPoints;
	private SplineType		type;
	/**
	 * The weight scales the tangents in Hermite and Bezier modes. Linear never reads it.
	 */
	private float			weight;

	/**
	 * Constructs a Linear Spline.
	 */
	public Spline() {
		this(SplineType.Linear);
	}
	
	/**
	 * Constructs a Spline.
	 * 
	 * @param type Specifies the type of spline to use when moving between control points.
	 */
	public Spline(SplineType type) {
		this.type = type;
		this.controlPoints = new KeyFrame();
		this.weight = 1;
	}

	/**
	 * Adds a ControlPoint to this Spline.
	 * 
	 * @param point The ControlPoint to add.
	 * @param time The ControlPoint's relative time value for position along the spline.
	 */
	public final Spline add(final ControlPoint point, final float time) {
		this.controlPoints.insert(time, point);
		return this;
	}

	/**
	 * {@inheritDoc}<p>
	 * Creates a new Spline with a copy of this Spline's type, weight and ControlPoint key data.
	 */
	@Override
	public final Spline clone() {
		Spline result = new Spline();
		result.type = this.type;
		result.weight = this.weight;
		
		for(KeyData keyData : (Iterable<KeyData>)this.controlPoints) {
			result.controlPoints.insert(keyData.clone());
		}
		
		return result;
	}

	/**
	 * Computes the world transforms for all of this Spline's control points from their position and the resulting direction required to reach the next control point.
	 */
	public final void computeOrientation() {
		Vec3 direction = new Vec3(); /* direction vector from control point to next control point */
		Quat rotation = new Quat(); /* computed control point rotation from direction vector */
		Mat4x4 mat4x = new Mat4x4();
		Vec3 position = new Vec3();
		Vec3 nextPos = new Vec3();
		boolean adjustedLast = false;
		
		// Each point is aimed at its successor, so the loop stops one short. The last point takes
		// the rotation computed on the final pass, and its tangent is never changed here.
		for(int i = 0; i < (this.controlPoints.size() - 1); ++i) {
			ControlPoint current = (ControlPoint)this.controlPoints.getValueAt(i);
			ControlPoint next = (ControlPoint)this.controlPoints.getValueAt(i + 1);

			current.transform.getPosition(position);
			next.transform.getPosition(nextPos);
			mat4x.lookAt(position, nextPos, Vec3.axisY);
			mat4x.getLookAtRotation(rotation);
			
			/* set world orientation of current control point & compute its tangent */
			current.transform.setInverseAxis(false);
			current.transform.setRotation(rotation);
			current.transform.setScale(null); /* this is done so that Spline control point scaling does not affect result */

			// For example, a point at (0,0,0) followed by one at (3,4,0) gets the tangent
			// (0.6,0.8,0).
			direction.subtract(nextPos, position);
			direction.normalize();
			current.setTangent(direction);
			
			/* set world orientation of last control point */
			if(i == (this.controlPoints.size() - 2)) {
				ControlPoint lastPoint = (ControlPoint)this.controlPoints.getValueAt(this.controlPoints.size() - 1);
				lastPoint.transform.setInverseAxis(false);
				lastPoint.transform.setRotation(rotation);
				lastPoint.transform.setScale(null); /* this is done so that Spline control point scaling does not affect result */
				adjustedLast = true;
			}
		}
		
		/* we need to adjust the orientation of the last control point outside of the loop if there is only one control point */
		if(!adjustedLast) {
			ControlPoint lastPoint = (ControlPoint)this.controlPoints.getValueAt(this.controlPoints.size() - 1);
			lastPoint.transform.setInverseAxis(false);
			lastPoint.transform.setRotation(rotation);
			lastPoint.transform.setScale(null); /* this is done so that Spline control point scaling does not affect result */
		}
	}

	/**
	 * Gets a ControlPoint from this Spline by index value.
	 * 
	 * @param index The ControlPoint's index value.
	 */
	public final ControlPoint getControlPoint(final int index) {
		return (ControlPoint)this.controlPoints.getValueAt(index);
	}

	/**
	 * Gets the KeyFrame used to store the ControlPoints of this Spline.
	 */
	public final KeyFrame getControlPoints() {
		return this.controlPoints;
	}

	/**
	 * Gets the number of ControlPoints in this Spline.
	 */
	public final int getNumControlPoints() {
		return this.controlPoints.size();
	}

	/**
	 * Gets the world transform for the specified time value along this spline.
	 * 
	 * @param buffer The Transform object to receive the result.
	 * @param time The relative time value for position along this spline.
	 */
	public final Transform getTransform(final Transform buffer, final float time) {
		KeyRange keyRange = new KeyRange();
		this.controlPoints.getKeyRange(keyRange, time);
		
		// When the range resolves to one key, nextID is passed as -1. This is harmless because t =
		// 0 takes the first branch, which reads only prevID.
		if(keyRange.isSingleValue()) {
			this.getTransform(buffer, keyRange.getSingleValueID(), -1, 0);
		} else {
			this.getTransform(buffer, keyRange.getPreviousID(), keyRange.getNextID(), keyRange.getT());
		}
		
		return buffer;
	}

	/**
	 * Calculates the world transform along a section of this Spline between two control points at the specified 0-1 normalized interpolation value.
	 * 
	 * @param buffer The Transform object to receive the result.
	 * @param prevID The control point ID (or array index) of the previous control point.
	 * @param nextID The control point ID (or array index) of the next control point.
	 * @param t The normalized interpolation value, which must be within the range of [0-1].
	 */
	public final Transform getTransform(final Transform buffer, final int prevID, final int nextID, final float t) {
		buffer.setIdentity();
		
		// The exact endpoints copy the whole control point transform and skip every blend.
		if(t == 0) {
			buffer.set(this.getControlPoint(prevID).transform);
		} else if(t == 1) {
			buffer.set(this.getControlPoint(nextID).transform);
		} else {
			ControlPoint control_a = this.getControlPoint(prevID);
			ControlPoint control_b = this.getControlPoint(nextID);
			
			Transform t_a = control_a.transform;
			Transform t_b = control_b.transform;
			
			// Rotation, scale and position are blended first. Hermite and Bezier then replace only
			// the position, so rotation and scale always come from this blend.
			buffer.interpolate(t_a, t_b, t);
			
			switch(this.type) {
			case Linear:
				break;
			case Hermite:
				/* position Hermite spline: 
				 * 
				 * 	h1 = ( 2t^3 - 3t^2 + 1 )
				 * 	h2 = (-2t^3 + 3t^2     )
				 * 	h3 = (  t^3 - 2t^2 + t )
				 * 	h4 = (  t^3 -  t^2     )
				 * 
				 * 	P(t) = ( p1 * h1 ) + ( p2 * h2 ) + ( m1 * h3 ) + ( m2 * h4 )
				 */
				Vec3 m_a = control_a.tangent;
				Vec3 m_b = control_b.tangent;
				// These vectors come from MemoryAllocator and are freed at the end of the case.
				// pos_a is reused to hold the result, and buffer.setPosition runs before it is
				// freed.
				Vec3 pos_a = MemoryAllocator.allocVec3();
				Vec3 pos_b = MemoryAllocator.allocVec3();
				control_a.transform.getPosition(pos_a);
				control_b.transform.getPosition(pos_b);
				
				// Both tangents are scaled by the same weight. At t = 0.5 the basis is h1 = 0.5,
				// h2 = 0.5, h3 = 0.125, h4 = -0.125.
				float factorA = this.weight;
				float factorB = this.weight;
				
				float tSquared = t * t;
				float tCubed = tSquared * t;
				
				float h1 = (2 * tCubed) - (3 * tSquared) + 1;
				float h2 = (-2 * tCubed) + (3 * tSquared);
				float h3 = (tCubed) - (2 * tSquared) + t;
				float h4 = tCubed - tSquared;
				
				float pointX = (h1 * pos_a.x) +
								(h2 * pos_b.x) +
								(h3 * factorA * m_a.x) +
								(h4 * factorB * m_b.x);
				
				float pointY = (h1 * pos_a.y) +
								(h2 * pos_b.y) +
								(h3 * factorA * m_a.y) +
								(h4 * factorB * m_b.y);
				
				float pointZ = (h1 * pos_a.z) +
								(h2 * pos_b.z) +
								(h3 * factorA * m_a.z) +
								(h4 * factorB * m_b.z);
				
				pos_a.set(pointX, pointY, pointZ);
				
				buffer.setPosition(pos_a);
				MemoryAllocator.free(pos_a);
				MemoryAllocator.free(pos_b);
				break;
			case Bezier:
				/* position Bezier spline:
				 * 
				 * 	B(t) = ((1-t)^3)P0 + 3t*((1-t)^2)P1 + 3(t^2)*(1-t)P2 + (t^3)P3
				 * 	or
				 * 	B(t) = ((-t^3) + (3t^2) + (-3t) + 1)P0 + ((3t^3) + (-6t^2) + (3t))P1 + ((-3t^3) + (3t^2))P2 + (t^3)P3
				 */
				m_a = control_a.tangent;
				m_b = control_b.tangent;
				pos_a = MemoryAllocator.allocVec3();
				pos_b = MemoryAllocator.allocVec3();
				control_a.transform.getPosition(pos_a);
				control_b.transform.getPosition(pos_b);
				
				factorA = this.weight;
				// The inner Bezier points are pos_a + weight*m_a and pos_b - weight*m_b, so the
				// curve leaves a along its tangent and reaches b along b's tangent. For example, a
				// at (0,0,0) with m_a (1,0,0) and weight 2 gives (2,0,0). At t = 0.5 the basis is
				// 0.125, 0.375, 0.375, 0.125.
				factorB = -this.weight;
				
				tSquared = t * t;
				tCubed = tSquared * t;
				
				h1 = (-tCubed) + (3 * tSquared) + (-3 * t) + 1;
				h2 = (3 * tCubed) + (-6 * tSquared) + (3 * t);
				h3 = (-3 * tCubed) + (3 * tSquared);
				h4 = tCubed;
				
				pointX = (h1 * pos_a.x) +
							(h2 * (pos_a.x + (m_a.x * factorA))) +
							(h3 * (pos_b.x + (m_b.x * factorB))) +
							(h4 * pos_b.x);
				
				pointY = (h1 * pos_a.y) +
							(h2 * (pos_a.y + (m_a.y * factorA))) +
							(h3 * (pos_b.y + (m_b.y * factorB))) +
							(h4 * pos_b.y);
				
				pointZ = (h1 * pos_a.z) +
							(h2 * (pos_a.z + (m_a.z * factorA))) +
							(h3 * (pos_b.z + (m_b.z * factorB))) +
							(h4 * pos_b.z);
				
				pos_a.set(pointX, pointY, pointZ);
				
				buffer.setPosition(pos_a);
				MemoryAllocator.free(pos_a);
				MemoryAllocator.free(pos_b);
				break;
			}
		}
		
		return buffer;
	}

	/**
	 * Gets this Spline's type value.
	 */
	public final SplineType getType() {
		return this.type;
	}

	/**
	 * Gets the world-space axis-aligned bounding volume containing this spline's control points, null if the control point set is empty.
	 * 
	 * @param allowedTypes specifies the allowed types of the Volume to return (if multiple types specified, the first specified type of the following order is returned: SPHERE, CYLINDER, CAPSULE, BOX)
	 * 
	 * @return an instance of the allowed BOX, SPHERE, CYLINDER or CAPSULE type, null otherwise.<br>
	 * The BOX entity type is the default.
	 * 
	 * @see VolumeType
	 */
	@Override
	public final IVolume getVolume(final int allowedTypes) {
		IVolume result = null;
		int splineControlLength = this.controlPoints.size();
		
		// An empty spline yields null whatever types are allowed.
		if(splineControlLength != 0) {
			int types = VolumeOptions.withDefaultType(allowedTypes, VolumeType.BOX);
			boolean boxAllowed = VolumeOptions.isOfType(types, VolumeType.BOX);
			boolean sphereAllowed = VolumeOptions.isOfType(types, VolumeType.SPHERE);
			boolean cylinderAllowed = VolumeOptions.isOfType(types, VolumeType.CYLINDER);
			boolean capsuleAllowed = VolumeOptions.isOfType(types, VolumeType.CAPSULE);
			
			/* first calculate world-space Box that bounds all control points */
			Vec3 point = new Vec3();
			Box box = Box.notInitialized();
			Vec3 cpMin = box.getMin();
			Vec3 cpMax = box.getMax();

			// Only positions are read; the rotation and scale of each point do not affect the
			// bounds.
			for(int index = 0; index < splineControlLength; ++index) {
				ControlPoint cp = (ControlPoint)this.controlPoints.getValueAt(index);
				cp.transform.getPosition(point);
				cpMin.min(cpMin, point);
				cpMax.max(cpMax, point);
			}
			
			/* then build bounding volume based on allowed volume types
			 * NOTE: Only position values are used from the control point world Transforms when creating the volumes.
			 */
			if(boxAllowed) {
				// The Box is returned only if no other allowed type follows. Sphere, cylinder and
				// capsule each overwrite it, in that order of precedence.
				result = box;
			}
			
			if(sphereAllowed) {
				/* radius is half the diagonal of the world-space Box */
				box.getSize(point);
				// For example, a box of size (2,2,1) has diagonal 3, giving radius 1.5.
				float radius = point.magnitude() / 2f;
				
				box.getCenter(point);
				result = new Sphere(point, radius);
			} else if(cylinderAllowed) {
				/* project world-space Box onto XZ plane to get its radius, and Y axis to get its height */
				box.getSize(point);
				float height = point.y;
				point.y = 0;
				// For example, a box of size (6,10,8) gives height 10 and an XZ diagonal of 10, so
				// the radius is 5. The center is then moved down by 5 to the base.
				float radius = point.magnitude() / 2f;
				
				box.getCenter(point);
				point.y -= height / 2f; /* move center to base along y axis */
				
				result = new Cylinder(point, radius, height);
			} else if(capsuleAllowed) {
				/* project world-space Box onto XZ plane to get its radius, and Y axis to get its height */
				box.getSize(point);
				float height = point.y;
				point.y = 0;
				float radius = point.magnitude() / 2f;
				
				box.getCenter(point);
				point.y -= height / 2f; /* move center to base along y axis */
				
				// The capsule height excludes both end caps and is clamped at zero. With height 10
				// and radius 5 it becomes 0.
				height = MathFunc.max(height - (radius * 2f), 0f);
				result = new Capsule(point, radius, height);
			}
		}
		
		return result;
	}

	/**
	 * Gets this Spline's weight value.
	 */
	public final float getWeight() {
		return this.weight;
	}

	/**
	 * Gets the index value of the specified ControlPoint.
	 * 
	 * @param point The ControlPoint object reference to lookup.
	 */
	public final int indexOf(final ControlPoint point) {
		for(int i = 0; i < this.controlPoints.size(); ++i) {
			// Matches by reference, not equals. A value-equal copy of a point is not found, and
			// the method returns -1.
			if(((ControlPoint)this.controlPoints.getValueAt(i)) == point) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Sets this Spline's type value.
	 */
	public final void setType(final SplineType type) {
		this.type = type;
	}

	/**
	 * Sets this Spline's weight value.
	 */
	public final void setWeight(final float weight) {
		this.weight = weight;
	}

	/**
	 * Gets the number of ControlPoints in this Spline.
	 */
	public final int size() {
		return this.controlPoints.size();
	}

}
