package com.ixledex.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.View;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

import org.junit.Test;

public class FrustumTest
	{
	
	/** The default view (45 degrees, near 1, far 1000) from (0, 0, 5) toward the origin. */
	private static View view()
		{
		final View view = new View();
		view.modelview.getMatrix().lookAt( new Vec3( 0, 0, 5 ), Vec3.zero, Vec3.axisY );
		return view;
		}
	
	private static Box box( float x, float y, float z, float size )
		{
		return Box.empty().setCenterAndSize( new Vec3( x, y, z ), new Vec3( size, size, size ) );
		}
	
	@Test
	public void boxesAgainstTheViewFrustum()
		{
		final Frustum frustum = new Frustum();
		frustum.update( view() );
		assertEquals( IntersectTest.Inside, box( 0, 0, 0, 1 ).intersectTest( frustum ) );
		assertEquals( IntersectTest.Intersect, box( 0, 0, 0, 100 ).intersectTest( frustum ) );
		// behind the camera, to the side, and beyond the far plane
		assertEquals( IntersectTest.Outside, box( 0, 0, 10, 1 ).intersectTest( frustum ) );
		assertEquals( IntersectTest.Outside, box( 50, 0, 0, 1 ).intersectTest( frustum ) );
		assertEquals( IntersectTest.Outside, box( 0, 0, -1200, 1 ).intersectTest( frustum ) );
		assertTrue( box( 0, 0, 0, 1 ).insideFrustum( frustum ) );
		assertFalse( box( 50, 0, 0, 1 ).insideFrustum( frustum ) );
		}
	
	/** A node with one box of the given size at its origin, placed by a translation. */
	private static final class Node implements ICullableNode
		{
		final Mat4x4 matrix = new Mat4x4();
		final Array<ICullable> children = new Array<ICullable>();
		final float size;
		boolean culled;
		
		Node( float x, float size )
			{
			matrix.translateLocal( new Vec3( x, 0, 0 ) );
			this.size = size;
			}
		
		public Mat4x4 getMatrix( Mat4x4 dest )
			{
			return dest.set( matrix );
			}
		
		public Iterable getCullableNodes()
			{
			return children;
			}
		
		public boolean isVisible()
			{
			return true;
			}
		
		public void setCulled( boolean culled )
			{
			this.culled = culled;
			}
		
		public boolean isCulled()
			{
			return culled;
			}
		
		public IVolume getVolume( int volumeOptions )
			{
			return box( 0, 0, 0, size );
			}
		}
	
	@Test
	public void childrenAreCulledInTheirParentsSpace()
		{
		final Visibility visibility = new Visibility();
		visibility.getFrustum().update( view() );
		// a large parent 30 to the right: its child 30 back is at the origin and seen, its child at
		// the parent's origin is culled, and the culled child's own child is not visited
		final Node parent = new Node( 30, 100 ), back = new Node( -30, 1 ), there = new Node( 0, 1 ), below = new Node( -30, 1 );
		parent.children.add( back );
		parent.children.add( there );
		there.children.add( below );
		visibility.cull( parent );
		assertFalse( parent.culled );
		assertFalse( back.culled );
		assertTrue( there.culled );
		assertFalse( below.culled );
		assertEquals( 2, visibility.getNodeInsideFrustum() );
		assertEquals( 1, visibility.getNodesCulled() );
		}
	
	@Test
	public void capsuleStraddlingASidePlaneIsNotCulled()
		{
		final Frustum frustum = new Frustum();
		frustum.update( view() );
		// center (3, 0, 0) lies about 0.86 beyond the right plane, within the radius of 1
		final Capsule capsule = new Capsule( new Vec3( 3, -2, 0 ), 1, 2 );
		assertEquals( IntersectTest.Intersect, capsule.intersectTest( frustum ) );
		assertTrue( capsule.insideFrustum( frustum ) );
		}
	
	}
