/*
 * Sets up and tears down a pixel-space orthographic projection on a GL context's matrix stacks,
 * and copies a screen region into a byte texture. beginOrtho and endOrtho must be called in pairs,
 * because each pushes or pops exactly one entry on both the projection stack and the modelview
 * stack.
 */
package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.math.Mat4x4;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

import java.nio.ByteBuffer;

/**
 * Helper functions for 3D scene views.
 */
public final class ViewHelper {
    private ViewHelper() {
    }

    public static void beginOrtho(IGLApi gl, Area viewport) {
        // Uses a default depth range of -1 to 1.
        beginOrtho(gl, viewport, -1.0f, 1.0f);
    }

    public static void beginOrtho(IGLApi gl, Area viewport, float zMin, float zMax) {
        GLc glc = gl.getGL().getGLc();
        int width = viewport.width;
        int height = viewport.height;

        MatrixStack projection = glc.getProjection();
        MatrixStack modelView = glc.getModelview();
        Mat4x4 mat = MemoryAllocator.allocMat();
        // Maps x from 0 to the viewport width and y from 0 to its height, so one unit equals one
        // pixel; the viewport's x and y are not used here.
        mat.setOrthographicProjection(0.0f, width, 0.0f, height, zMin, zMax);
        projection.push(mat);
        // The pooled matrix is handed back to the allocator once it has been pushed.
        MemoryAllocator.free(mat);
        // Puts a fresh identity on top of the modelview, so drawing between begin and end starts
        // from no model transform.
        modelView.push().setIdentity();
    }

    public static void endOrtho(IGLApi gl) {
        IGL igl = gl.getGL();
        // Pops the two entries that beginOrtho pushed; without a matching begin, this would remove
        // the caller's own matrices instead.
        igl.getGLc().getProjection().pop();
        igl.getGLc().getModelview().pop();
    }

    public static ITexture takeScreenshot(IGL gl, Area drawArea, boolean useAlpha) {
        int x = drawArea.x;
        int y = drawArea.y;
        int width = drawArea.width;
        int height = drawArea.height;
        int channels = useAlpha ? 4 : 3;

        // Opens a pool scope; the buffer taken below belongs to this scope, so the pixels are
        // copied into a heap array before the matching pop.
        BufferPool.push();

        ByteBuffer buffer = BufferPool.useByteBuffer(width * height * channels);
        // 6408 = GL_RGBA, 6407 = GL_RGB, 5121 = GL_UNSIGNED_BYTE
        gl.glReadPixels(x, y, width, height, useAlpha ? 6408 : 6407, 5121, buffer);

        // Example: a 100 by 50 area with alpha needs 100*50*4 = 20000 bytes, the same size that
        // was requested from the pool.
        byte[] data = new byte[width * height * channels];
        buffer.get(data);

        ITexture screenshot = new TextureByte(channels, width, height, 1, data);

        BufferPool.pop();

        return screenshot;
    }
}
