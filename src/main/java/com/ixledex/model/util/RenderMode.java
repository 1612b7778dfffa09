/*
 * Render modes as bit flags, where a combined mode carries the sum of its parts; for example,
 * Solid_TBN is 4096 | 1 = 4097 and SolidOutlined is 16 | 1 = 17.
 */
package com.ixledex.model.util;

// Enum class which can be used as fast flag identifier
public enum RenderMode {
    Solid (1),
    SolidOutlined (17),
    Transparent (8),
    TransparentOutlined (24),
    SurfaceTransparent (0x10000),
    SurfaceTransparentOutlined (0x10010),
    Wire (2),
    Point (4),
    SolidBoundingVolume (256),
    WireBoundingVolume (512),
    TransparentBoundingVolume (1024),
    TransparentBoundingVolumeOutlined (1536),
    Solid_WireBoundingVolume (513),
    Solid_TransparentBoundingVolume (1025),
    Solid_TransparentBoundingVolumeOutlined (1537),
    TBN (4096),
    Solid_TBN (4097),
    SolidOutlined_TBN (4113);
    
    private RenderMode (final int renderMode) {
        mode = renderMode;
    }
    
    public final int mode;
    
    /**
     * Looks up by exact value only and returns null when no constant matches; a combination with
     * no named constant, such as 1 | 2 for Solid plus Wire, gives null.
     */
    public final static RenderMode valueOf (final int mode) {
        RenderMode[] values = RenderMode.values();
        
        for (int i = 0, len = values.length; i < len; i++) {
            if (values[i].mode == mode) return values[i];
        }
        
        return null;
    }
};
