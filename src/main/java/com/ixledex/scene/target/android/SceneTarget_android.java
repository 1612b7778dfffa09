/*
 * Hosts the engine on an Android GLSurfaceView, serving as the surface's renderer and, when
 * multisampling is requested, as its EGL config chooser. init must run first: it stores the scene
 * and capabilities, builds the AndroidApi, picks how configs are chosen, installs the renderer and
 * creates the component with its AndroidEvents. The GL thread then calls onSurfaceCreated, which
 * initializes the scene and starts the render loop, then onSurfaceChanged, which records the size
 * and reshapes the scene, then onDrawFrame, which renders while the loop runs.
 */
package com.ixledex.scene.target.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.ixledex.IxleDex;
import com.ixledex.app.IApplication;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.opengl.android.AndroidApi;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;

import app.render.AndroidComponent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class SceneTarget_android implements GLSurfaceView.EGLConfigChooser, GLSurfaceView.Renderer, IApplication,
        ISceneTarget {
    
    static {
        // Runs once when the class loads, so these engine-wide statics hold before any instance
        // exists and for all code that reads them.
        GLc.android = true;
        IxleDex.MAX_NUM_HW_MATRICES = 24;
    }
    
    /**
     * Width and height come from the latest onSurfaceChanged; both are 0 until its first call, and
     * getAppSize reports them as they stand.
     */
    private int width;
    
    /**
     * Set by init; chooseConfig reads it, and this object is installed as the chooser only when
     * the capabilities are non-null and ask for more than one sample.
     */
    private DisplayCapabilities capabilities;

    private AndroidApi glApi;
    
    private IComponent component;
    
    private IScene scene;
    
    private AndroidEvents events;

    private final GLSurfaceView glSurface;
    
    private int height;

    private final RenderLoop renderLoop;

    /**
     * True until the first onSurfaceCreated; any later call means the surface was created again.
     */
    private boolean firstSurface = true;
    
    public SceneTarget_android(Context context) {
        this(new GLSurfaceView(context));
    }
    
    public SceneTarget_android(GLSurfaceView glSurfaceView_) {
        this.glSurface = glSurfaceView_;
        
        this.renderLoop = new RenderLoop();
    }
    
    public static AndroidEvents eventsOf(SceneTarget_android target) {
        // Returns null until init has run on that target.
        return target.events;
    }

    /**
     * Builds the caller's attribute pairs plus an optional renderable-type pair and the EGL_NONE
     * terminator, then asks EGL for at most one match. E.g. 12 caller entries with a version of 20
     * or more give a 15-slot array: slots 12 and 13 hold the renderable-type pair and slot 14
     * holds EGL_NONE; below 20 it is 13 slots. Returns null when nothing matches.
     */
    private final EGLConfig chooseEglConfig(EGL10 egl, EGLDisplay display, int[] attributes) {
        final boolean mayUseEs3Api = this.glApi.getGLEsVersion() >= 20;
        
        final int[] numericAttributes = new int[(mayUseEs3Api ? 3 : 1) + attributes.length];
        System.arraycopy(attributes, 0, numericAttributes, 0, attributes.length);
        if (mayUseEs3Api) {
            // Require an OpenGL ES 2.0 renderable config
            numericAttributes[numericAttributes.length - 3] = EGL10.EGL_RENDERABLE_TYPE;
            numericAttributes[numericAttributes.length - 2] = 4;
        }
        numericAttributes[numericAttributes.length - 1] = EGL10.EGL_NONE;
        
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] numConfigs = new int[1];
        egl.eglChooseConfig(display, numericAttributes, configs, 1, numConfigs);
        return numConfigs[0] == 0 ? null : configs[0];
    }

    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig eglConfig = null;
        // Tries configs from most to least demanding: full attributes with multisampling, then
        // with coverage sampling, then with no samples, then 16-bit colour, then anything at all;
        // each step runs only if every earlier one returned null.
        if (this.capabilities.getNumSamples() > 1) {
            //For devices with EGL Multisampling support: //
            eglConfig = chooseEglConfig(egl, display, new int[] {
                    EGL10.EGL_RED_SIZE, capabilities.getNumRedBits(),
                    EGL10.EGL_GREEN_SIZE, capabilities.getNumGreenBits(),
                    EGL10.EGL_BLUE_SIZE, capabilities.getNumBlueBits(),
                    EGL10.EGL_ALPHA_SIZE, capabilities.getNumAlphaBits(),
                    EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits(),
                    EGL10.EGL_STENCIL_SIZE, capabilities.getNumStencilBits(),
                    12338, 1,
                    12337, capabilities.getNumSamples()
            });
            //For devices supporting NVIDIA coverage sampling (CSAA): //
            final boolean mayUseEs3Api = this.glApi.getGLEsVersion() >= 20;
            if (eglConfig == null && mayUseEs3Api) {
                eglConfig = chooseEglConfig(egl, display, new int[] {
                        EGL10.EGL_RED_SIZE, capabilities.getNumRedBits(),
                        EGL10.EGL_GREEN_SIZE, capabilities.getNumGreenBits(),
                        EGL10.EGL_BLUE_SIZE, capabilities.getNumBlueBits(),
                        EGL10.EGL_ALPHA_SIZE, capabilities.getNumAlphaBits(),
                        EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits(),
                        EGL10.EGL_STENCIL_SIZE, capabilities.getNumStencilBits(),
                        12512, 1,
                        12513, capabilities.getNumSamples()
                });
                if (eglConfig != null) {
                    // Records on the shared capabilities that coverage sampling, not standard
                    // multisampling, was granted.
                    this.capabilities.useNvCsaa();
                }
            }
        }
        
        //No Samples or no Multisampling is supported:/
        if (eglConfig == null) {
            eglConfig = chooseEglConfig(egl, display, new int[] {
                    EGL10.EGL_RED_SIZE, capabilities.getNumRedBits(),
                    EGL10.EGL_GREEN_SIZE, capabilities.getNumGreenBits(),
                    EGL10.EGL_BLUE_SIZE, capabilities.getNumBlueBits(),
                    EGL10.EGL_ALPHA_SIZE, capabilities.getNumAlphaBits(),
                    EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits(),
                    EGL10.EGL_STENCIL_SIZE, capabilities.getNumStencilBits()});
        }
        if (eglConfig == null) {
            // Drops alpha and stencil and asks for 5-6-5 colour; depth is 16 when any depth was
            // requested, else 0.
            eglConfig = chooseEglConfig(egl, display, new int[] {
                    EGL10.EGL_RED_SIZE, 5,
                    EGL10.EGL_GREEN_SIZE, 6,
                    EGL10.EGL_BLUE_SIZE, 5,
                    EGL10.EGL_DEPTH_SIZE, capabilities.getNumDepthBits() > 0 ? 16 : 0});
        }
        if (eglConfig == null) {
            // An empty list still gets the terminator, plus the renderable-type pair when it
            // applies, so this takes the first config EGL offers; null is returned if even that
            // finds none.
            eglConfig = chooseEglConfig(egl, display, new int[0]);
        }
        return eglConfig;
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final void exit() {
    }
    
    @Override
    public Point getAppLocation() {
        // The surface is reported at the origin of its own view.
        return new Point(0, 0);
    }

    @Override
    public Size getAppSize() {
        return new Size(this.width, this.height);
    }
    
    @Override
    public final IApplication getApplication() {
        return this;
    }

    /**
     * Get display capabilities
     * 
     * @return display capabilities
     */
    @Override
    public final DisplayCapabilities getCapabilities() {
        return this.capabilities;
    }
    
    @Override
    public final IComponent getComponent() {
        return this.component;
    }

    /**
     * Get input events manager
     * 
     * @return manager
     */
    public final AndroidEvents getEvents() {
        return this.events;
    }

    @Override
    public final IGLApi getGLApi() {
        return this.glApi;
    }

    @Override
    public final GLApiName getGLApiName() {
        return GLApiName.ANDROID;
    }

    /**
     * Get OpenGL drawable.
     * 
     * @return OpenGL drawable
     */
    public final GLSurfaceView getGLSurface() {
        return this.glSurface;
    }

    @Override
    public final RenderLoop getRenderLoop() {
        return this.renderLoop;
    }

    @Override
    public final IScene getScene() {
        return this.scene;
    }

    @Override
    public final ISceneTarget getSceneTarget() {
        return this;
    }

    /**
     * Initialize target.
     * 
     * @param scene_ scene
     * @param capabilities_ capabilities
     * @param shared GL api
     */
    @Override
    public final void init(IScene scene_, DisplayCapabilities capabilities_, IGLApi shared) {
        this.scene = scene_;
        this.capabilities = capabilities_;
        
        //Make the GL surface focusable:
        this.glSurface.setFocusable(true);
        this.glSurface.setFocusableInTouchMode(true);
        
        // Created before the client version and chooser are set because both
        // setEGLContextClientVersion and chooseConfig read its ES version.
        this.glApi = new AndroidApi(this, this.glSurface);
        // The context (and the configs chosen below) for the ES major version that AndroidGL is
        // made for; 0 when the device reports none leaves GLSurfaceView's default.
        this.glSurface.setEGLContextClientVersion(this.glApi.getGLEsVersion() / 10);

        //Choose a configuration that matches the requested capabilities:
        if (capabilities_ == null) { //No capabilities given: default config with a depth buffer.
            this.glSurface.setEGLConfigChooser(true);
        } else if (capabilities_.getNumSamples() > 1) { //Samples are requested.//
            //The class' own implementation prioritizes the needed sample level over the other attributes://
            this.glSurface.setEGLConfigChooser(this);
        } else {
            // Without multisampling, GLSurfaceView's built-in chooser gets the exact bit sizes.
            this.glSurface.setEGLConfigChooser(
                    capabilities_.getNumRedBits(),
                    capabilities_.getNumGreenBits(),
                    capabilities_.getNumBlueBits(),
                    capabilities_.getNumAlphaBits(),
                    capabilities_.getNumDepthBits(),
                    capabilities_.getNumStencilBits()
            );
        }
        
        // GLSurfaceView requires the client version and config chooser to be set before this call,
        // which also starts its render thread.
        this.glSurface.setRenderer(this);
        
        this.component = new AndroidComponent(this);
        //Input events of the GL surface: //
        this.events = new AndroidEvents(this.component, this.glSurface);
    }
    
    @Override
    public final void onDrawFrame(GL10 gl) {
        // Nothing is drawn until onSurfaceCreated has started the loop, nor while it is paused;
        // glApi.update runs only for frames that render.
        if (this.renderLoop.isStarted() && !this.renderLoop.isPaused()) {
            this.glApi.update();
            this.scene.render(this.glApi);
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // The viewport covers the whole surface from its origin.
        this.scene.reshape(this.glApi, new Viewport(0, 0, width, height));
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.glApi.update();
        // With no shared context, GLc's onContextLost runs even for the first surface.
        if (this.glApi.sharedContext == null) {
            this.glApi.getGL().getGLc().onContextLost();
        }
        
        // On every surface after the first, both GLc and the scene are told of context loss before
        // the scene is initialized again.
        if (!this.firstSurface) {
            this.glApi.getGL().getGLc().onContextLost();
            this.scene.onContextLost(this.glApi);
        }
        this.firstSurface = false;
        
        // The scene is initialized, and the render loop started, on every surface creation, not
        // only the first.
        this.scene.init(this.glApi);
        
        this.renderLoop.start();
    }

    @Override
    public void setAppLocation(Point appLocation) {
    }

    @Override
    public void setAppSize(Size appSize) {
    }

    @Override
    public void setDisplayMode(DisplayMode mDisplayMode) {
    }

    @Override
    public void setTitle(String title) {
    }
}
