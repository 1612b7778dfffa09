package app.render;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.LightModel;

/**
 * Position and direction each come as a Vec3 and a float array, of four floats (with w) for the
 * position and three for the direction; flag is a nullable Boolean, so it has three states.
 */
public final class LightState {
    public final Mat4x4 transform = new Mat4x4();

    public final Vec3 position = new Vec3();
    public final float[] positionBuffer = new float[4];
    public final Vec3 direction = new Vec3();
    public final float[] directionBuffer = new float[3];

    public boolean enabled;
    public Boolean flag;

    public final LightModel primaryLight = new LightModel();
    public final LightModel secondaryLight = new LightModel();
}
