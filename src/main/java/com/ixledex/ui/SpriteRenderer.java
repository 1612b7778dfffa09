/*
 * Collects UI drawing requests (textured sprites, nine-patch sprites, solid rectangles and text)
 * and draws them in as few GL batches as it can. start binds the GL objects, empties the scissor
 * and opacity stacks and enters an orthographic projection; the render methods clip each request
 * on the CPU against the scissor stack, apply the opacity stack, fill a pooled item and queue it.
 * enqueue and renderText call flush whenever the texture, blend mode or font changes; flush sizes
 * the shared Batch, writes and recycles the items, draws them, then draws queued text. end
 * flushes, restores GL state and drops the GL references, so start must come before any render
 * call, and scissor and opacity calls are used in begin/end pairs.
 */
package com.ixledex.ui;

import com.ixledex.IxleDex;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureParam;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.StackGarbager;

public class SpriteRenderer {

    /**
     * A queued draw request; the count getters let flush reserve room for a whole batch before any
     * item writes into it.
     */
    interface RenderItem {
        /**
         * Number of vertices addToBatch appends; flush sums these to size the batch.
         */
        int getVertexCount();

        /**
         * The item class is used to return the item to its matching pool after flushing.
         */
        Class getItemClass();

        /**
         * Writes the item's vertices and triangles into the batch.
         */
        void addToBatch(Batch batch);

        /**
         * Summed by flush; a total of zero means the batch is allocated without texture
         * coordinates.
         */
        int getTexCoordCount();

        /**
         * Summed by flush; a total of zero means the batch is allocated without vertex colors.
         */
        int getColorCount();

        /**
         * flush multiplies the sum by 3 to reserve index space.
         */
        int getNumTriangles();
    }

    /**
     * One textured quad with a single color for all four vertices, recycled through texQuadPool.
     */
    static final class TexturedQuadItem implements RenderItem {

        /**
         * Set by the first instance constructed and returned by getItemClass; flush compares it
         * with TexturedQuadItem.class to pick the pool the item goes back to.
         */
        private static Class itemClass;
        /**
         * Scratch arrays shared by every instance and refilled on each addToBatch call: 4 vertices
         * of 3 floats, 2 floats and 4 bytes each.
         */
        private static final float[] positions = new float[12];
        private static final float[] texCoords = new float[8];
        private static final byte[] colors = new byte[16];

        public TexturedQuadItem() {
            if (itemClass == null) {
                itemClass = this.getClass();
            }
        }

        int left;
        int right;
        int top;
        int bottom;
        float u0;
        float u1;
        float v0;
        float v1;
        byte red;
        byte green;
        byte blue;
        byte alpha;

        @Override
        public final int getVertexCount() {
            return 4;
        }

        @Override
        public final Class getItemClass() {
            return itemClass;
        }

        @Override
        public final void addToBatch(Batch batch) {
            // Index the first new vertex will get, read before putVertex appends the four vertices
            // so the triangle indices point at them.
            int i = batch.getNumVerticesWritten();
            // Vertex order is (left,bottom), (left,top), (right,top), (right,bottom), all with z =
            // 0; NinePatchItem passes its cell corners in this same order.
            positions[0] = left;
            positions[1] = bottom;
            positions[2] = 0;
            positions[3] = left;
            positions[4] = top;
            positions[5] = 0;
            positions[6] = right;
            positions[7] = top;
            positions[8] = 0;
            positions[9] = right;
            positions[10] = bottom;
            positions[11] = 0;
            // Texture coordinates follow the same vertex order, pairing u0 with left, u1 with
            // right, v0 with top and v1 with bottom.
            texCoords[0] = u0;
            texCoords[1] = v1;
            texCoords[2] = u0;
            texCoords[3] = v0;
            texCoords[4] = u1;
            texCoords[5] = v0;
            texCoords[6] = u1;
            texCoords[7] = v1;
            colors[0] = red;
            colors[1] = green;
            colors[2] = blue;
            colors[3] = alpha;
            colors[4] = red;
            colors[5] = green;
            colors[6] = blue;
            colors[7] = alpha;
            colors[8] = red;
            colors[9] = green;
            colors[10] = blue;
            colors[11] = alpha;
            colors[12] = red;
            colors[13] = green;
            colors[14] = blue;
            colors[15] = alpha;
            batch.putVertex(4, positions, texCoords, null, colors);
            // Java evaluates arguments left to right, so this passes i, i+1, i+2 and i+3.
            batch.putQuadAsTriangles(i, ++i, ++i, ++i);
        }

        @Override
        public final int getTexCoordCount() {
            return 4;
        }

        @Override
        public final int getColorCount() {
            return 4;
        }

        @Override
        public final int getNumTriangles() {
            return 2;
        }
    }

    /**
     * A nine-patch drawn as a 4x4 grid of 16 shared vertices, where each of the nine cells between
     * neighbouring grid lines is an optional quad, recycled through ninePatchPool.
     */
    static final class NinePatchItem implements RenderItem {

        private static Class itemClass;
        /**
         * Shared scratch arrays for 16 vertices: 3 floats, 2 floats and 4 bytes per vertex.
         */
        private static final float[] positions = new float[48];
        private static final float[] texCoords = new float[32];
        private static final byte[] colors = new byte[64];

        public NinePatchItem() {
            if (itemClass == null) {
                itemClass = this.getClass();
            }
        }

        /**
         * Grid lines: x0..x3 are column edges and y0..y3 row edges, with u0..u3 and v0..v3 as the
         * matching texture coordinates; the edges are already clamped to the scissor by addSprite.
         */
        int x0, x1, x2, x3;
        int y0, y1, y2, y3;
        float u0, u1, u2, u3;
        float v0, v1, v2, v3;
        /**
         * Cell k lies in column k % 3 and row k / 3, where row 0 spans y0 to y1; a false flag
         * leaves that cell out because it lies outside the scissor.
         */
        boolean cell0Drawn;
        boolean cell1Drawn;
        boolean cell2Drawn;
        boolean cell3Drawn;
        boolean cell4Drawn;
        boolean cell5Drawn;
        boolean cell6Drawn;
        boolean cell7Drawn;
        boolean cell8Drawn;
        byte red;
        byte green;
        byte blue;
        byte alpha;

        @Override
        public final int getVertexCount() {
            return 16;
        }

        @Override
        public final Class getItemClass() {
            return itemClass;
        }

        @Override
        public final void addToBatch(Batch batch) {
            int i = batch.getNumVerticesWritten();
            // Vertex index is row * 4 + column, so vertex n starts at positions[3n] and
            // texCoords[2n]; rows therefore begin at position offsets 0, 12, 24, 36 and texture
            // offsets 0, 8, 16, 24.
            texCoords[0] = u0;
            texCoords[1] = v0;
            positions[0] = x0;
            positions[1] = y0;
            positions[2] = 0;
            texCoords[2] = u1;
            texCoords[3] = v0;
            positions[3] = x1;
            positions[4] = y0;
            positions[5] = 0;
            texCoords[4] = u2;
            texCoords[5] = v0;
            positions[6] = x2;
            positions[7] = y0;
            positions[8] = 0;
            texCoords[6] = u3;
            texCoords[7] = v0;
            positions[9] = x3;
            positions[10] = y0;
            positions[11] = 0;
            texCoords[0 + 8] = u0;
            texCoords[1 + 8] = v1;
            positions[0 + 12] = x0;
            positions[1 + 12] = y1;
            positions[2 + 12] = 0;
            texCoords[2 + 8] = u1;
            texCoords[3 + 8] = v1;
            positions[3 + 12] = x1;
            positions[4 + 12] = y1;
            positions[5 + 12] = 0;
            texCoords[4 + 8] = u2;
            texCoords[5 + 8] = v1;
            positions[6 + 12] = x2;
            positions[7 + 12] = y1;
            positions[8 + 12] = 0;
            texCoords[6 + 8] = u3;
            texCoords[7 + 8] = v1;
            positions[9 + 12] = x3;
            positions[10 + 12] = y1;
            positions[11 + 12] = 0;
            texCoords[0 + 16] = u0;
            texCoords[1 + 16] = v2;
            positions[0 + 24] = x0;
            positions[1 + 24] = y2;
            positions[2 + 24] = 0;
            texCoords[2 + 16] = u1;
            texCoords[3 + 16] = v2;
            positions[3 + 24] = x1;
            positions[4 + 24] = y2;
            positions[5 + 24] = 0;
            texCoords[4 + 16] = u2;
            texCoords[5 + 16] = v2;
            positions[6 + 24] = x2;
            positions[7 + 24] = y2;
            positions[8 + 24] = 0;
            texCoords[6 + 16] = u3;
            texCoords[7 + 16] = v2;
            positions[9 + 24] = x3;
            positions[10 + 24] = y2;
            positions[11 + 24] = 0;
            texCoords[0 + 24] = u0;
            texCoords[1 + 24] = v3;
            positions[0 + 36] = x0;
            positions[1 + 36] = y3;
            positions[2 + 36] = 0;
            texCoords[2 + 24] = u1;
            texCoords[3 + 24] = v3;
            positions[3 + 36] = x1;
            positions[4 + 36] = y3;
            positions[5 + 36] = 0;
            texCoords[4 + 24] = u2;
            texCoords[5 + 24] = v3;
            positions[6 + 36] = x2;
            positions[7 + 36] = y3;
            positions[8 + 36] = 0;
            texCoords[6 + 24] = u3;
            texCoords[7 + 24] = v3;
            positions[9 + 36] = x3;
            positions[10 + 36] = y3;
            positions[11 + 36] = 0;
            {
                // Writes one RGBA group per vertex, 16 groups in the 64-byte array.
                int j = 0;
                do {
                    colors[j] = red;
                    colors[j + 1] = green;
                    colors[j + 2] = blue;
                    colors[j + 3] = alpha;
                } while ((j += 4) < colors.length);
            }
            batch.putVertex(16, positions, texCoords, null, colors);
            // tN is the batch index of grid vertex N, i.e. i + row * 4 + column.
            int t0 = i + 0;
            int t1 = i + 1;
            int t2 = i + 2;
            int t3 = i + 3;
            int t4 = i + 4;
            int t5 = i + 5;
            int t6 = i + 6;
            int t7 = i + 7;
            int t8 = i + 8;
            int t9 = i + 9;
            int t10 = i + 10;
            int t11 = i + 11;
            int t12 = i + 12;
            int t13 = i + 13;
            int t14 = i + 14;
            int t15 = i + 15;
            // Each cell passes its corners as (row+1,col), (row,col), (row,col+1), (row+1,col+1);
            // for cell 0 that is t4, t0, t1, t5.
            if (cell0Drawn)
                batch.putQuadAsTriangles(t4, t0, t1, t5);
            if (cell1Drawn)
                batch.putQuadAsTriangles(t5, t1, t2, t6);
            if (cell2Drawn)
                batch.putQuadAsTriangles(t6, t2, t3, t7);
            if (cell3Drawn)
                batch.putQuadAsTriangles(t8, t4, t5, t9);
            if (cell4Drawn)
                batch.putQuadAsTriangles(t9, t5, t6, t10);
            if (cell5Drawn)
                batch.putQuadAsTriangles(t10, t6, t7, t11);
            if (cell6Drawn)
                batch.putQuadAsTriangles(t12, t8, t9, t13);
            if (cell7Drawn)
                batch.putQuadAsTriangles(t13, t9, t10, t14);
            if (cell8Drawn)
                batch.putQuadAsTriangles(t14, t10, t11, t15);
        }

        @Override
        public final int getTexCoordCount() {
            return 16;
        }

        @Override
        public final int getColorCount() {
            return 16;
        }

        @Override
        public final int getNumTriangles() {
            // Nine cells of two triangles each, counted even when some cells are skipped, so flush
            // may reserve more indices than get written.
            return 18;
        }
    }

    /**
     * A solid-color quad with no texture, queued by renderRect with a null texture and recycled
     * through rectPool.
     */
    static final class RectItem implements RenderItem {

        private static Class itemClass;
        private static final float[] positions = new float[12];
        private static final float[] texCoords = new float[8];
        /**
         * texCoords is never written, so when the batch carries texture coordinates each rect
         * vertex gets the array's default zeros.
         */
        private static final byte[] colors = new byte[16];

        public RectItem() {
            if (itemClass == null) {
                itemClass = this.getClass();
            }
        }

        int left;
        int right;
        int top;
        int bottom;
        byte red;
        byte green;
        byte blue;
        byte alpha;

        @Override
        public final int getVertexCount() {
            return 4;
        }

        @Override
        public final Class getItemClass() {
            return itemClass;
        }

        @Override
        public final void addToBatch(Batch batch) {
            int i = batch.getNumVerticesWritten();
            positions[0] = left;
            positions[1] = bottom;
            positions[2] = 0;
            positions[3] = left;
            positions[4] = top;
            positions[5] = 0;
            positions[6] = right;
            positions[7] = top;
            positions[8] = 0;
            positions[9] = right;
            positions[10] = bottom;
            positions[11] = 0;
            colors[0] = red;
            colors[1] = green;
            colors[2] = blue;
            colors[3] = alpha;
            colors[4] = red;
            colors[5] = green;
            colors[6] = blue;
            colors[7] = alpha;
            colors[8] = red;
            colors[9] = green;
            colors[10] = blue;
            colors[11] = alpha;
            colors[12] = red;
            colors[13] = green;
            colors[14] = blue;
            colors[15] = alpha;
            batch.putVertex(4, positions, batch.hasTexCoords() ? texCoords : null, null, colors);
            batch.putQuadAsTriangles(i, ++i, ++i, ++i);
        }

        @Override
        public final int getTexCoordCount() {
            // Zero, so a batch holding only rects is allocated without texture coordinates.
            return 0;
        }

        @Override
        public final int getColorCount() {
            return 4;
        }

        @Override
        public final int getNumTriangles() {
            return 2;
        }
    }

    /**
     * Color multiplier used by renderSprite so a sprite keeps its own texel colors.
     */
    private static final float[] WHITE = {1, 1, 1, 1};
    private final UI ui;
    /**
     * Viewport given to start and cleared by end; used as the bound for culling and text when no
     * scissor is pushed.
     */
    private Area uiArea;
    private IGLApi glApi;
    private IGL gl;
    private GLc glc;
    /**
     * Theme sprite looked up again on each start; renderRect draws through it so rects can share a
     * textured batch.
     */
    private Sprite whiteSprite;
    /**
     * Scratch RGBA filled by addSprite and renderRect just before they build an item.
     */
    private final float[] color = {1, 1, 1, 1};
    private final TextureParam nearestTextureParam;
    /**
     * current scissor
     */
    private final Area clipRect;
    /**
     * scissor stack
     */
    private final StackGarbager clipStack;
    /**
     * opacity stack
     */
    private final StackGarbager opacityStack;
    /**
     * These pools are built with a null class; callers treat a null from alloc as an empty pool
     * and construct a new item.
     */
    private final StackGarbager fontPacketPool;
    private final StackGarbager rectPool;
    private final StackGarbager texQuadPool;
    private final StackGarbager ninePatchPool;
    private IFont font;
    /**
     * Texture shared by every item in pendingItems; null means an untextured (rect) batch.
     */
    private TextureID currentTexture;
    /**
     * Whether the pending batch is drawn with alpha blending.
     */
    private boolean blend;
    /**
     * Whether the pending text is drawn as translucent; paired with font.
     */
    private boolean fontTranslucent;
    /**
     * Items waiting for flush, all sharing currentTexture and blend.
     */
    private final Array pendingItems;
    /**
     * FontPacket entries waiting to be drawn with font.
     */
    private final Array pendingFonts;
    /**
     * True between start and end; getGLApi resets color and texturing only while it is set.
     */
    private boolean active;
    /**
     * Read from the GL in start; gates GL_TEXTURE_2D and alpha-test calls, which only apply to the
     * fixed pipeline.
     */
    private boolean fixedPipeline;
    protected final BatchProfile profile;
    /**
     * Tracks the depth test so flush disables it only after getGLApi or end turned it back on.
     */
    private boolean depthEnabled;
    /**
     * Clamp-to-edge parameters used when addSprite asks the asset manager to load a sprite's
     * texture.
     */
    private final TextureParam assetTextureParam;
    /**
     * Reused by intersectClip and isCulled; the area intersectClip returns may be this object, so
     * it is only valid until the next call to either method.
     */
    private final Area scratchArea;
    /**
     * Reused for each nine-patch cell test in addSprite.
     */
    private final Area scratchArea2;
    /**
     * Result of the last intersectClip call, read by isVisible and renderText.
     */
    private boolean clipVisible;

    /**
     * The base 100% opacity entry pushed here stays at the bottom of the stack; start pops back
     * down to it, so peek always has an entry.
     */
    protected SpriteRenderer(final UI ui) {
        this.ui = ui;
        nearestTextureParam = new TextureParam();
        nearestTextureParam.setMipmap(false);
        nearestTextureParam.setMinFilter(GLc.GL_NEAREST);
        nearestTextureParam.setMagFilter(GLc.GL_NEAREST);
        nearestTextureParam.setWrapS(GLc.GL_CLAMP_TO_EDGE);
        nearestTextureParam.setWrapT(GLc.GL_CLAMP_TO_EDGE);
        clipRect = new Area();
        clipStack = new StackGarbager(Area.class);
        opacityStack = new StackGarbager(Percent.class);
        fontPacketPool = new StackGarbager(null);
        rectPool = new StackGarbager(null);
        texQuadPool = new StackGarbager(null);
        ninePatchPool = new StackGarbager(null);
        currentTexture = null;
        pendingItems = new Array();
        pendingFonts = new Array();
        profile = new BatchProfile();
        assetTextureParam = new TextureParam();
        assetTextureParam.setWrapS(GLc.GL_CLAMP_TO_EDGE);
        assetTextureParam.setWrapT(GLc.GL_CLAMP_TO_EDGE);
        scratchArea = new Area();
        scratchArea2 = new Area();
        opacityStack.push(new Percent(1.0f));
    }

    /**
     * Null when no scissor is pushed, otherwise clipRect, which updateClipRect keeps as the
     * intersection of the whole stack.
     */
    private Area currentClip() {
        return clipStack.isEmpty() ? null : clipRect;
    }

    /**
     * Returns area cut to the current scissor, the scissor itself when area is null, or area
     * unchanged when there is no scissor; the intersection is done on a copy in scratchArea so the
     * caller's area is not modified, and clipVisible becomes false only when the two do not
     * overlap.
     */
    private Area intersectClip(Area area) {
        clipVisible = true;
        Area clip = currentClip();
        if (clip != null) {
            if (area != null) {
                scratchArea.set(area);
                clipVisible = scratchArea.intersection(clip);
                area = scratchArea;
            } else {
                area = clip;
            }
        }
        return area;
    }

    /**
     * Folds the stack into clipRect: the first entry is copied and each later one intersected in;
     * with an empty stack clipRect is left as is and currentClip ignores it.
     */
    private void updateClipRect() {
        for (int i = 0; i < clipStack.size(); i++) {
            if (i == 0)
                clipRect.set(((Area) clipStack.peek(i)));
            else
                clipRect.intersection(((Area) clipStack.peek(i)));
        }
    }

    /**
     * Builds a TexturedQuadItem, or a NinePatchItem when the sprite has a scale-9 border, with
     * geometry clamped to the scissor and texture coordinates cut to match, then queues it.
     */
    private void addSprite(final int x, final int y, final int w, final int h,
                           final Sprite sprite, final float[] color, final float alphaMult) {

        TextureID texture = sprite.getTextureID();
        // A sprite whose texture is not loaded yet starts an asynchronous read and is skipped this
        // frame; the size and cull checks only run once a texture exists.
        if (texture != null) {
            if (w <= 0 || h <= 0)
                return;
            if (isCulled(x, y, w, h))
                return;
        } else {
            AssetManager am = ui.getAssets();
            if (am != null)
                am.readTextureAsync(sprite.texture, assetTextureParam);
            return;
        }

        // Alpha is the top of the opacity stack times the color's alpha, while RGB is scaled by
        // alphaMult; renderSprite with alpha 0.5 under a 1.0 stack gives (0.5, 0.5, 0.5, 1).
        float opacity = ((Percent) opacityStack.peek()).get() * color[3];
        if (opacity <= 0) {
            return;
        }
        this.color[0] = color[0] * alphaMult;
        this.color[1] = color[1] * alphaMult;
        this.color[2] = color[2] * alphaMult;
        this.color[3] = opacity;

        if (sprite.hasScale9Border()) {

            float[] rgba = this.color;

            final int l = sprite.getScale9Left();
            final int r = sprite.getScale9Right();
            final int t = sprite.getScale9Top();
            final int b = sprite.getScale9Bottom();

            int x0, x1, x2, x3;
            int y0, y1, y2, y3;
            float u0, u1, u2, u3;
            float v0, v1, v2, v3;

            // Border widths move the inner grid lines in from each side; x = 10, w = 100, l = 8, r
            // = 12 gives columns 10, 18, 98, 110, and the bottom border b is measured up from y.
            x0 = x;
            x1 = x + l;
            x2 = x + w - r;
            x3 = x + w;
            y0 = y;
            y1 = y + b;
            y2 = y + h - t;
            y3 = y + h;
            u0 = sprite.uStart;
            u1 = sprite.getScale9UStart();
            u2 = sprite.getScale9UEnd();
            u3 = sprite.uEnd;
            v0 = sprite.vStart;
            v1 = sprite.getScale9VStart();
            v2 = sprite.getScale9VEnd();
            v3 = sprite.vEnd;

            boolean cell0Drawn = true;
            boolean cell1Drawn = true;
            boolean cell2Drawn = true;
            boolean cell3Drawn = true;
            boolean cell4Drawn = true;
            boolean cell5Drawn = true;
            boolean cell6Drawn = true;
            boolean cell7Drawn = true;
            boolean cell8Drawn = true;

            // With a scissor, the grid lines are clamped to it and each texture coordinate is
            // recomputed by interpolating inside the cell the clamped line now falls in.
            Area clip = currentClip();
            if (clip != null) {
                int clipL = clip.x;
                int clipR = clip.x + clip.width;
                int clipT = clip.y;
                int clipB = clip.y + clip.height;

                int lw = x1 - x0;
                int rw = x3 - x2;
                int cw = x2 - x1;
                int bh = y1 - y0;
                int ch = y2 - y1;
                int th = y3 - y2;

                int cx0 = MathFunc.clamp(x0, clipL, clipR);
                int cx1 = MathFunc.clamp(x1, clipL, clipR);
                int cx2 = MathFunc.clamp(x2, clipL, clipR);
                int cx3 = MathFunc.clamp(x3, clipL, clipR);
                int cy0 = MathFunc.clamp(y0, clipT, clipB);
                int cy1 = MathFunc.clamp(y1, clipT, clipB);
                int cy2 = MathFunc.clamp(y2, clipT, clipB);
                int cy3 = MathFunc.clamp(y3, clipT, clipB);

                // cell visibility is tested on the unclamped cell bounds
                cell0Drawn = scratchArea2.setPoints(x0, x1, y0, y1).intersectWith(clip);
                cell1Drawn = scratchArea2.setPoints(x1, x2, y0, y1).intersectWith(clip);
                cell2Drawn = scratchArea2.setPoints(x2, x3, y0, y1).intersectWith(clip);
                cell3Drawn = scratchArea2.setPoints(x0, x1, y1, y2).intersectWith(clip);
                cell4Drawn = scratchArea2.setPoints(x1, x2, y1, y2).intersectWith(clip);
                cell5Drawn = scratchArea2.setPoints(x2, x3, y1, y2).intersectWith(clip);
                cell6Drawn = scratchArea2.setPoints(x0, x1, y2, y3).intersectWith(clip);
                cell7Drawn = scratchArea2.setPoints(x1, x2, y2, y3).intersectWith(clip);
                cell8Drawn = scratchArea2.setPoints(x2, x3, y2, y3).intersectWith(clip);

                // Interpolates within the left column: with x0 = 10, x1 = 18, u0 = 0, u1 = 0.1 and
                // clip left 14, cx0 = 14 and cu0 = 0 + 4 / 8 * 0.1 = 0.05.
                float cu0 = u0 + (float) (cx0 - x0) / lw * (u1 - u0);
                // When the whole left column is clipped away, the clamped x1 may have moved into
                // the center column, so it is interpolated across the center span instead of the
                // left border.
                float cu1 = !cell0Drawn && !cell3Drawn && !cell6Drawn
                    ? u1 + (float) (cx1 - x1) / cw * (u2 - u1)
                    : u0 + (float) (cx1 - x0) / lw * (u1 - u0);
                // Same choice for x2: if the right column is hidden, interpolate across the center
                // span.
                float cu2 = !cell2Drawn && !cell5Drawn && !cell8Drawn
                    ? u1 + (float) (cx2 - x1) / cw * (u2 - u1)
                    : u2 + (float) (cx2 - x2) / rw * (u3 - u2);
                float cu3 = u2 + (float) (cx3 - x2) / rw * (u3 - u2);
                float cv0 = v0 + (float) (cy0 - y0) / bh * (v1 - v0);
                // Row counterpart of cu1: if the whole bottom row is hidden, y1 is interpolated
                // across the middle row.
                float cv1 = !cell0Drawn && !cell1Drawn && !cell2Drawn
                    ? v1 + (float) (cy1 - y1) / ch * (v2 - v1)
                    : v0 + (float) (cy1 - y0) / bh * (v1 - v0);
                float cv2 = !cell6Drawn && !cell7Drawn && !cell8Drawn
                    ? v1 + (float) (cy2 - y1) / ch * (v2 - v1)
                    : v2 + (float) (cy2 - y2) / th * (v3 - v2);
                float cv3 = v2 + (float) (cy3 - y2) / th * (v3 - v2);

                x0 = cx0;
                x1 = cx1;
                x2 = cx2;
                x3 = cx3;
                y0 = cy0;
                y1 = cy1;
                y2 = cy2;
                y3 = cy3;
                u0 = cu0;
                u1 = cu1;
                u2 = cu2;
                u3 = cu3;
                v0 = cv0;
                v1 = cv1;
                v2 = cv2;
                v3 = cv3;
            }

            // Only true when a scissor exists and none of the nine cells touch it; nothing is
            // queued then.
            boolean culled = !cell0Drawn && !cell1Drawn && !cell2Drawn &&
                !cell3Drawn && !cell4Drawn && !cell5Drawn &&
                !cell6Drawn && !cell7Drawn && !cell8Drawn;
            if (!culled) {
                NinePatchItem item = (NinePatchItem) ninePatchPool.alloc();
                if (item == null) {
                    item = new NinePatchItem();
                }
                item.x0 = x0;
                item.x1 = x1;
                item.x2 = x2;
                item.x3 = x3;
                item.y0 = y0;
                item.y1 = y1;
                item.y2 = y2;
                item.y3 = y3;
                item.u0 = u0;
                item.u1 = u1;
                item.u2 = u2;
                item.u3 = u3;
                item.v0 = v0;
                item.v1 = v1;
                item.v2 = v2;
                item.v3 = v3;
                item.cell0Drawn = cell0Drawn;
                item.cell1Drawn = cell1Drawn;
                item.cell2Drawn = cell2Drawn;
                item.cell3Drawn = cell3Drawn;
                item.cell4Drawn = cell4Drawn;
                item.cell5Drawn = cell5Drawn;
                item.cell6Drawn = cell6Drawn;
                item.cell7Drawn = cell7Drawn;
                item.cell8Drawn = cell8Drawn;
                item.red = Color4.floatToByte(rgba[0]);
                item.green = Color4.floatToByte(rgba[1]);
                item.blue = Color4.floatToByte(rgba[2]);
                item.alpha = Color4.floatToByte(rgba[3]);
                // The item is queued as translucent whenever its final alpha is not exactly 1.
                enqueue(item, texture, rgba[3] != 1);
            }
        } else {

            float[] rgba = this.color;

            // Plain sprite: one quad covering the full sprite texture range.
            int x0 = x, x1 = x + w;
            int y0 = y, y1 = y + h;
            float u0 = sprite.uStart, u1 = sprite.uEnd;
            float v0 = sprite.vStart, v1 = sprite.vEnd;

            Area clip = currentClip();
            if (clip != null) {
                int clipL = clip.x;
                int clipR = clip.x + clip.width;
                int clipT = clip.y;
                int clipB = clip.y + clip.height;

                int nw = x1 - x0;
                int nh = y1 - y0;
                float nu = u1 - u0;
                float nv = v1 - v0;

                x0 = MathFunc.clamp(x0, clipL, clipR);
                x1 = MathFunc.clamp(x1, clipL, clipR);
                y0 = MathFunc.clamp(y0, clipT, clipB);
                y1 = MathFunc.clamp(y1, clipT, clipB);

                // u0 is overwritten here, so the next line starts from sprite.uStart rather than
                // u0; with x = 0, w = 100, u 0..1 and clip right 60, x1 becomes 60 and u1 becomes
                // 0.6.
                u0 = u0 + ((float) (x0 - x) / nw) * nu;
                u1 = sprite.uStart + ((float) (x1 - x) / nw) * nu;
                v0 = v0 + ((float) (y0 - y) / nh) * nv;
                v1 = sprite.vStart + ((float) (y1 - y) / nh) * nv;
            }

            // Clamping can collapse the quad to zero width or height, in which case nothing is
            // queued.
            if ((x1 - x0) > 0 && (y1 - y0) > 0) {
                TexturedQuadItem quadItem = (TexturedQuadItem) texQuadPool.alloc();
                if (quadItem == null) {
                    quadItem = new TexturedQuadItem();
                }
                quadItem.left = x0;
                quadItem.right = x1;
                quadItem.top = y0;
                quadItem.bottom = y1;
                quadItem.u0 = u0;
                quadItem.u1 = u1;
                quadItem.v0 = v0;
                quadItem.v1 = v1;
                quadItem.red = Color4.floatToByte(rgba[0]);
                quadItem.green = Color4.floatToByte(rgba[1]);
                quadItem.blue = Color4.floatToByte(rgba[2]);
                quadItem.alpha = Color4.floatToByte(rgba[3]);
                enqueue(quadItem, texture, rgba[3] != 1);
            }
        }
    }

    /**
     * The first item in an empty queue sets currentTexture and blend without a flush; textures are
     * compared by identity.
     */
    private void enqueue(final RenderItem uniqueItem, final TextureID newTexture, final boolean isTranslucent) {
        final boolean initialBatch = pendingItems.isEmpty();
        final boolean sameBatch = !initialBatch && currentTexture == newTexture && blend == isTranslucent;
        // Items sharing texture and blend state are batched together; otherwise the pending batch is flushed first.
        if (sameBatch)
            pendingItems.add(uniqueItem);
        else {
            if (!initialBatch)
                flush();
            currentTexture = newTexture;
            blend = isTranslucent;
            pendingItems.add(uniqueItem);
        }
    }

    /**
     * Tests against the scissor, or against the whole UI area when no scissor is pushed.
     */
    private boolean isCulled(int x, int y, int w, int h) {
        Area clip = currentClip();
        scratchArea.set(x, y, w, h);
        return !scratchArea.intersection(clip == null ? uiArea : clip);
    }

    /**
     * Nested opacities multiply: beginOpacity(0.5) inside another beginOpacity(0.5) leaves 0.25 on
     * top.
     */
    public final void beginOpacity(final float alpha) {
        Percent opacity = (Percent) opacityStack.alloc();
        opacity.set(((Percent) opacityStack.peek()).get() * alpha);
        opacityStack.push(opacity);
    }

    /**
     * Draws what is queued, then restores white color, texturing off, depth test on and the
     * previous projection; the GL references are dropped, so rendering again needs a new start.
     */
    public final void end() {
        flush();
        glc.setColor(1, 1, 1, 1);
        if (fixedPipeline )
            gl.glDisable(GLc.GL_TEXTURE_2D);
        gl.glEnable(GLc.GL_DEPTH_TEST);
        depthEnabled = true;
        ViewHelper.endOrtho(glApi);
        active = false;
        whiteSprite = null;
        glApi = null;
        gl = null;
        glc = null;
        uiArea = null;
    }

    /**
     * Pops the top opacity and returns it to the stack's pool; pairs with beginOpacity.
     */
    public final void endOpacity() {
        opacityStack.free((Percent) opacityStack.pop());
    }

    /**
     * Draws the queued items as one batch, recycles them, then draws the queued text, so within
     * one flush text always ends up over the sprites.
     */
    protected final void flush() {
        if (depthEnabled) {
            gl.glDisable(GLc.GL_DEPTH_TEST); // depth test may have been re-enabled by getGLApi()
            depthEnabled = false;
        }

        if (!pendingItems.isEmpty()) {

            final boolean blend = this.blend;

            // Untextured batches (rects) turn fixed-pipeline texturing off.
            final boolean textured = currentTexture != null;
            if (textured) {
                if (fixedPipeline )
                    gl.glEnable(GLc.GL_TEXTURE_2D);
                currentTexture.bind(gl);
            } else {
                if (fixedPipeline )
                    gl.glDisable(GLc.GL_TEXTURE_2D);
            }

            // Set when the texture uses alpha testing and the batch is not blended; passed on to
            // batch.render.
            boolean alphaTestVirgin = false;

            if (blend) {
                gl.glBlendFunc(GLc.GL_SRC_ALPHA, GLc.GL_ONE_MINUS_SRC_ALPHA);
                gl.glEnable(GLc.GL_BLEND);
            } else {
                // An opaque batch still follows the texture's alpha mode: alpha test at a 0.5
                // threshold, alpha blending, or neither.
                if (textured) {
                    switch (currentTexture.getAlphaChannelMode()) {
                        case AlphaTest:
                            if (fixedPipeline ) {
                                gl.glEnable(GLc.GL_ALPHA_TEST);
                                gl.glAlphaFunc(GLc.GL_GEQUAL, 0.5f);
                            }
                            alphaTestVirgin = true;
                            break;
                        case AlphaBlend:
                            gl.glBlendFunc(GLc.GL_SRC_ALPHA, GLc.GL_ONE_MINUS_SRC_ALPHA);
                            gl.glEnable(GLc.GL_BLEND);
                            break;
                        case No:
                            break;
                    }
                }
            }

            // One quad plus one nine-patch sums to 20 vertices and 20 triangles, so 60 indices are
            // reserved below.
            int numItemTriangles = 0;
            int numColors = 0;
            int numTexCoords = 0;
            int numVertices = 0;
            for (int i = 0; i < pendingItems.size(); ++i) {
                RenderItem item = (RenderItem) pendingItems.get(i);
                numVertices += item.getVertexCount();
                numTexCoords += item.getTexCoordCount();
                numColors += item.getColorCount();
                numItemTriangles += item.getNumTriangles();
            }

            final Batch batch = IxleDex.get().getRenderer().getBatch();
            batch.reserve(numVertices, numItemTriangles * 3, 4);

            // Texture coordinates and colors are allocated only if some item supplies them.
            batch.alloc(numTexCoords != 0, false, numColors != 0);
            for (int i = 0; i < pendingItems.size(); ++i) {
                RenderItem item = (RenderItem) pendingItems.get(i);
                item.addToBatch(batch);
                // Each item goes back to its pool right after writing its vertices; it is not read
                // again.
                Class itemClass = item.getItemClass();
                if (itemClass == NinePatchItem.class) {
                    ninePatchPool.free((NinePatchItem) item);
                } else if (itemClass == TexturedQuadItem.class) {
                    texQuadPool.free((TexturedQuadItem) item);
                } else if (itemClass == RectItem.class) {
                    rectPool.free((RectItem) item);
                }
            }
            batch.rewind();

            batch.render(gl, currentTexture !=null, alphaTestVirgin);

            batch.free();

            profile.newBatch(numItemTriangles * 3, numVertices, blend);

            // Undo the blend and alpha-test state set above, following the same branches.
            if (blend)
                gl.glDisable(GLc.GL_BLEND);
            else {
                if (textured) {
                    switch (currentTexture.getAlphaChannelMode()) {
                        case AlphaTest:
                            if (fixedPipeline )
                                gl.glDisable(GLc.GL_ALPHA_TEST);
                            break;
                        case AlphaBlend:
                            gl.glDisable(GLc.GL_BLEND);
                            break;
                        case No:
                            break;
                    }
                }
            }

            pendingItems.clear();
        }

        // Draw the pending text with the current font
        if (font != null && !pendingFonts.isEmpty()) {
            font.render(gl, pendingFonts, fontTranslucent);
            profile.newBatch(0, 0, fontTranslucent);

            for (int i = 0, n = pendingFonts.size(); i < n; ++i) {
                FontPacket packet = (FontPacket) pendingFonts.get(i);
                fontPacketPool.free(packet);
            }
            pendingFonts.clear();
        }
        // Cleared even when no text was pending, so the next renderText starts a new text batch
        // with its own font and translucency.
        font = null;
        fontTranslucent = false;
    }

    /**
     * Draws everything queued and hands out the raw GL API with white color, texturing off and
     * depth test on; depthEnabled makes the next flush switch depth testing off again.
     */
    @Deprecated
    public final IGLApi getGLApi() {
        flush();
        if (active) {
            glc.setColor(1, 1, 1, 1);
            if (fixedPipeline )
                gl.glDisable(GLc.GL_TEXTURE_2D);
        }
        gl.glEnable(GLc.GL_DEPTH_TEST);
        depthEnabled = true;
        return glApi;
    }

    public final Area getUiArea() {
        return uiArea;
    }

    /**
     * A widget is visible when its viewport overlaps the current scissor, or always when no
     * scissor is pushed.
     */
    public final boolean isVisible(final Widget widget) {
        intersectClip(widget.getViewport());
        return clipVisible;
    }

    /**
     * Forces everything queued so far to be drawn now, so later requests start a new batch.
     */
    public final void onOverlap() {
        flush();
    }

    /**
     * Draws a solid rectangle, through the white sprite when that can join the pending batch, or
     * as an untextured RectItem otherwise.
     */
    public final void renderRect(final int x, final int y, final int w, final int h,
                                 final float[] color, final float alphaMult) {
        if (w <= 0 || h <= 0)
            return;
        if (color == null)
            return;
        if (isCulled(x, y, w, h))
            return;
        float opacity = ((Percent) opacityStack.peek()).get() * color[3];
        if (opacity <= 0)
            return;
        this.color[0] = color[0] * alphaMult;
        this.color[1] = color[1] * alphaMult;
        this.color[2] = color[2] * alphaMult;
        this.color[3] = opacity;

        TextureID texture = currentTexture;
        if (whiteSprite != null) {
            // True when the queue is empty or the pending batch already uses the white sprite's
            // texture; addSprite then repeats the cull and color work on the same inputs.
            boolean noSurfaceBoundOrWhiteSurfaceBound = pendingItems.isEmpty()
                || texture == whiteSprite.getTextureID();
            if (noSurfaceBoundOrWhiteSurfaceBound) {
                addSprite(x, y, w, h, whiteSprite, color, alphaMult);
                return;
                // if a background texture is already bound, however is not white, we do not bind white.
                // instead, we follow through to using a solid rectangle.
            }
        }

        // Solid untextured rectangle, used when the white sprite cannot join the pending batch
        // or no white sprite is available.

        float[] rgba = this.color;

        // Only positions are clamped here, since a RectItem carries no texture coordinates.
        int x0 = x, x1 = x + w;
        int y0 = y, y1 = y + h;

        Area clip = currentClip();
        if (clip != null) {
            int clipL = clip.x;
            int clipR = clip.x + clip.width;
            int clipT = clip.y;
            int clipB = clip.y + clip.height;

            x0 = MathFunc.clamp(x0, clipL, clipR);
            x1 = MathFunc.clamp(x1, clipL, clipR);
            y0 = MathFunc.clamp(y0, clipT, clipB);
            y1 = MathFunc.clamp(y1, clipT, clipB);
        }

        if (x1 - x0 > 0 && y1 - y0 > 0) {
            RectItem rect = (RectItem) rectPool.alloc();
            if (rect == null) {
                rect = new RectItem();
            }
            rect.left = x0;
            rect.right = x1;
            rect.top = y0;
            rect.bottom = y1;
            rect.red = Color4.floatToByte(rgba[0]);
            rect.green = Color4.floatToByte(rgba[1]);
            rect.blue = Color4.floatToByte(rgba[2]);
            rect.alpha = Color4.floatToByte(rgba[3]);
            // A null texture means rects batch only with other untextured items.
            enqueue(rect, null, rgba[3] != 1);
        }
    }

    /**
     * Draws a sprite in its own colors, passing alpha to addSprite as its RGB multiplier.
     */
    public final void renderSprite(final int x, final int y, final int w, final int h,
                                   final Sprite sprite, final float alpha) {
        addSprite(x, y, w, h, sprite, WHITE, alpha);
    }

    /**
     * Queues one text packet for font; packets are batched per font and translucency and drawn at
     * the end of the next flush.
     */
    public final void renderText(final IFont font, final int width, final boolean align, final boolean wordwrap,
                                 final String text, final Anchor anchor, final int x, final int y,
                                 final Area clipIntersection, final float[] color, final float alpha) {

        // Final text alpha is color alpha times stack opacity times alpha, but translucent depends
        // only on stack opacity times alpha, so a color alpha below 1 alone does not set it.
        float opacity = ((Percent) opacityStack.peek()).get() * alpha;
        float textAlpha = color[3] * opacity;

        if (textAlpha <= 0) {
            return;
        }

        boolean translucent = opacity != 1;

        // The returned area may be scratchArea, so it is copied into the packet below before
        // anything else can overwrite it.
        Area clip = intersectClip(clipIntersection);

        if (!clipVisible)
            return;

        // A newly created packet gets its own position, clip area and color array, which are then
        // reused each time it comes back from the pool.
        FontPacket packet = (FontPacket) fontPacketPool.alloc();
        if (packet == null) {
            packet = new FontPacket();
            packet.set(null, null, new Vec3(), new Area(), -1, new float[4], align, false);
        }

        Vec3 position = packet.getPos();
        position.set(x, y, 0);
        Area area = packet.getClipArea();
        if (clip != null)
            area.set(clip);
        else
            area.set(uiArea);
        float[] textColor = packet.getColor();
        textColor[0] = color[0];
        textColor[1] = color[1];
        textColor[2] = color[2];
        textColor[3] = textAlpha;
        packet.set(text, anchor, position, area, width, textColor, align, wordwrap);

        // Text joins the pending batch when no font is pending or the font and translucency match;
        // otherwise flush draws the queued sprites and text first.
        if (this.font == null || (this.font == font && fontTranslucent == translucent)) {
            this.font = font;
            fontTranslucent = translucent;
            pendingFonts.add(packet);
        } else {
            flush();

            this.font = font;
            fontTranslucent = translucent;
            pendingFonts.add(packet);
        }
    }

    /**
     * Intersects the caller's area in place with the current scissor and reports whether they
     * overlap; with no scissor the area is left as is and the result is true.
     */
    public final boolean scissorArea(final Area area) {
        Area clip = currentClip();
        return clip == null || area.intersection(clip);
    }

    /**
     * Copies area into a pooled Area so the caller may reuse it; clipping is done by clamping
     * geometry on the CPU, so queued items need no flush when the scissor changes.
     */
    public final void scissorBegin(final Area area) {
        Area clip = (Area) clipStack.alloc();
        clip.set(area);
        clipStack.push(clip);
        updateClipRect();
    }

    /**
     * Pops the top scissor and recomputes clipRect from what remains.
     */
    public final void scissorEnd() {
        clipStack.free((Area) clipStack.pop());
        updateClipRect();
    }

    /**
     * Must be called before any render call: binds the GL objects, resets the profile, drains
     * leftover scissors and opacities down to the base entry, enters the ortho projection and
     * turns depth testing off.
     */
    public final void start(final IGLApi glApi, final Area viewport) {
        this.glApi = glApi;
        this.gl = glApi.getGL();
        this.glc = this.gl.getGLc();
        uiArea = viewport;
        profile.reset();
        fixedPipeline = gl .isSupported( GLApiExt.fixedPipeline );
        whiteSprite = ui.getTheme().getSprite("white-default");
        while (!clipStack.isEmpty())
            clipStack.free((Area) clipStack.pop());
        while (opacityStack.size() > 1)
            opacityStack.free((Percent) opacityStack.pop());
        ViewHelper.beginOrtho(glApi, viewport);
        gl.glDisable(GLc.GL_DEPTH_TEST);
        depthEnabled = false;
        active = true;
    }
}
