/*
 * Gives callers one fixed box volume, centred at the origin with unit size, whatever options they
 * request.
 */
package app.render;

import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public final class DefaultBoundable implements IBoundable {
    private Box box = Box.empty().setCenterAndSize(Vec3.zero, Vec3.one);

    @Override
    public final IVolume getVolume(int options) {
        // BOX becomes the default type in the options, and the assertion checks that the resulting
        // request is for a box; the same box instance is returned each time.
        options = VolumeOptions.withDefaultType(options, VolumeType.BOX);
        assert VolumeOptions.isOfType(options, VolumeType.BOX);
        return box;
    }
}
