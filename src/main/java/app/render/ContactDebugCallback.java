/*
 * Draws each physics contact reported to it as a line that is rendered once, starting at the
 * contact point and pointing along the contact impulse.
 */
package app.render;

import com.ixledex.math.Vec3;
import com.ixledex.physics.ContactPoints;
import com.ixledex.physics.IContactPointCallback;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;

public final class ContactDebugCallback implements IContactPointCallback {
    private final Renderer renderer;
    private final Vec3 endPoint;

    public ContactDebugCallback(Renderer renderer) {
        this.renderer = renderer;
        endPoint = new Vec3();
    }

    @Override
    public final void contact(ContactPoints contactPoints) {
        for (int n = 0; n < contactPoints.getNumContacts(); n++) {
            final Vec3 contactPoint = contactPoints.getContactPoint(n);
            final Vec3 contactImpulse = contactPoints.getContactImpulse(n);
            // The line ends at point + 0.2 × impulse; for example, an impulse of (10,0,0) at
            // (1,2,3) ends at (3,2,3). One endPoint vector is reused for every contact and every
            // call.
            endPoint.multiply(contactImpulse, 0.2f);
            endPoint.add(contactPoint, endPoint);
            Shapes.renderOnce(renderer, Shapes.createLine(null, contactPoint, endPoint));
        }
    }
}
