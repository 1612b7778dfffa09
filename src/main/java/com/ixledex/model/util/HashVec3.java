/*
 * Deduplicates vectors by giving each distinct value a dense index, then exports them as an array
 * laid out by those indices.
 */
package com.ixledex.model.util;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class HashVec3 {
    private final HashMap indexByVec;
    
    public HashVec3 (final int initialCapacity) {
        indexByVec = new HashMap (initialCapacity);
    }
    
    /**
     * Returns the index of an equal vector already stored; otherwise the next index is the current
     * count, so adding a, b, a yields 0, 1, 0.
     */
    public final int add (final Vec3 vec) {
        Integer id = (Integer) indexByVec.get (vec);
        
        if (id != null) return id.intValue();
        
        id = Integer.valueOf (indexByVec.size());
        indexByVec.put (vec.clone(), id);
        return id.intValue();
    }
    
    /**
     * Indices run from 0 to size - 1 with no gaps, so each entry fills exactly one slot of the
     * array.
     */
    public final Vec3Array get () {
        final Vec3Array copy = new Vec3Array (indexByVec.size());
        
        for (final Iterator iter = indexByVec.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry entry = (Map.Entry) iter.next();
            final Integer id = (Integer) entry.getValue();
            final Vec3 vec = (Vec3) entry.getKey();
            copy.set(id.intValue(), vec);
        }
        
        return copy;
    }
}
