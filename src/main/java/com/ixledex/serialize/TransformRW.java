/*
 * Writes a transform as a wrapper tag holding optional position, rotation and scale child tags,
 * and rebuilds a Transform from those tags. On write, an identity transform produces no output and
 * rotation is always stored as a quaternion; on read, parseRot also accepts Euler angles or
 * axis-angle in radians or degrees, chosen by the type attribute. parseTag creates the Transform
 * lazily on the first pos, rot or scl tag, so get returns null when none was seen.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.serialize.api.Serializer.Attrib;

import java.io.IOException;

/** Reads and writes a Transform .xml or .json element with optional position, rotation and scale values
 */
public class TransformRW implements ITagParser<TransformRW.Tag> {
    
    public enum Tag {
        transform, pos, rot, scl
        ;
        
        /**
         * Same lookup as valueOf, but yields null for unknown or null names.
         */
        public static Tag findTag(String name){
            Tag rv = null;
            try {
                rv = Tag.valueOf(name);
            } catch(Throwable t){}
            return rv;
        }
    }

    /**
     * Constant names are the literal type attribute values that parseRot accepts.
     */
    enum RotationType { quaternion, eulerangles_radian, eulerangles_degree, axisangle_radian, axisangle_degree }

    public static final Quat parseRot(final String value, final String typeStr) {
        Quat rv;
        // valueOf throws for a null or unknown type string, so the type attribute must match a
        // constant name exactly.
        final RotationType type = RotationType.valueOf(typeStr);
        switch(type) {
        default:
            Log.printf("Type not recognized: %s\n", typeStr);
            rv = null;
            break;
        case eulerangles_radian:
            {
                final Vec3 vec = ParserUtils.parseVec3(value);
                rv = new Quat().setAnglesXYZ( vec.x, vec.y, vec.z );
            }
            break;
        case eulerangles_degree:
            {
                final Vec3 vec = ParserUtils.parseVec3(value);
                // Each Euler component is converted separately, e.g. 90 degrees about X becomes
                // about 1.5708 radians before setAnglesXYZ.
                rv = new Quat().setAnglesXYZ( MathFunc.toRadians(vec.x), MathFunc.toRadians(vec.y), MathFunc.toRadians(vec.z) );
            }
            break;
        case axisangle_radian:
            {
                // The fourth component is the angle, and the vector itself supplies the axis.
                final Vec4 vec = ParserUtils.parseVec4(value);
                rv = new Quat().setAxisAngle( new Vec3().set(vec), vec.w);
            }
            break;
        case axisangle_degree:
            {
                final Vec4 vec = ParserUtils.parseVec4(value);
                // Converts the angle in place before the call, e.g. w = 180 becomes about 3.1416.
                vec.w = MathFunc.toRadians(vec.w);
                rv = new Quat().setAxisAngle( new Vec3().set(vec), vec.w);
            }
            break;
        case quaternion:
            rv = ParserUtils.parseQuat(value);
            break;
        }
        return rv;
    }
    
    public static final void writeTransform(ITagWriter out, Transform t) throws IOException {
        // An identity transform writes nothing, not even the wrapper, so a reader then sees no
        // pos, rot or scl tag and its get returns null.
        if( !t.isIdentity() ) {
            // vec3 is shared by position and scale; each value is formatted into its attribute
            // before the next getter overwrites it.
            final Vec3 vec3 = new Vec3();
            final Quat quat = new Quat();
            out.writeTag(Tag.transform);
            if( t.hasPosition() ) {
                out.writeTag(Tag.pos);
                t.getPosition(vec3);
                out.writeTagAttribute(Attrib.value, ParserUtils.writeVec3(vec3) );
                out.endTag();
            }
            if( t.hasRotation() ) {
                out.writeTag(Tag.rot);
                // The type is always quaternion, which matches the parseRot case that reads the
                // value unchanged.
                out.writeTagAttribute(Attrib.type, RotationType.quaternion.toString());
                t.getRotation(quat);
                out.writeTagAttribute(Attrib.value, ParserUtils.writeQuat(quat));
                out.endTag();
            }
            if( t.hasScale() ) {
                out.writeTag(Tag.scl);
                t.getScale(vec3);
                out.writeTagAttribute(Attrib.value, ParserUtils.writeVec3(vec3) );
                out.endTag();
            }
            out.endTag();
        }
    }
    
    /**
     * Stays null until a pos, rot or scl tag arrives.
     */
    private Transform transform;

    private final void ensureTransform() { if( null == transform ) { transform = new Transform(); } }
    
    /**
     * Returns the generated Transform
     * @return Transform
     */
    public final Transform get() { return transform; }

    @Override
    public Class[] getAttributeClasses() { return new Class[] { Attrib.class }; }
        
    @Override
    public Tag getTag(String name) { return Tag.findTag(name); }
    
    @Override
    public void parseTag(Tag tag, ITagParser.TagAttributes attrib) {
        // The transform wrapper tag has no case; only its child tags change state.
        switch(tag) {
        case pos:
            {
                ensureTransform();
                transform.setPosition( ParserUtils.parseVec3( attrib.getAttribValue(Attrib.value) ) );
            }
            break;
        case rot:
            {
                ensureTransform();
                final Quat rot = parseRot(attrib.getAttribValue(Attrib.value), attrib.getAttribValue(Attrib.type));
                transform.setRotation( rot );
            }
            break;
        case scl:
            {
                ensureTransform();
                transform.setScale( ParserUtils.parseVec3( attrib.getAttribValue(Attrib.value) ) );
            }
            break;
        }
    }

    @Override
    public void parseEnd() {
        // Nothing to do
    }

    @Override
    public void parseTagEnd(Tag tag, ITagParser.TagAttributes attrib) {
        // Nothing to do
    }

    @Override
    public void parseTagContains(Tag tag, ITagParser.TagContains entry) {
        // Nothing to do
    }
}
