/*
 * Bridges a natively implemented OpenGL ES 2.0 renderer to GLSurfaceView and to JavaScript. A
 * native handle buffer, nativeData, is passed to static native methods for setup, resize, drawing,
 * asset changes and release. The GLSurfaceView callbacks and the bridge methods that pass
 * nativeData to native code all lock on that same buffer, so a frame and such a call never run
 * native code at once. Camera and ViewSettings read and write fixed offsets in further buffers
 * returned by the native side. PostProcessingEffect, RenderTarget and loadTexture wrap raw GLES20
 * objects and need a current GL context on the calling thread.
 */
package co.selvevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.webkit.JavascriptInterface;

import co.selvevik.android.Console;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements both the frame callbacks and the EGL config choice, so one object serves as renderer
 * and config chooser.
 */
public class GLRenderer implements GLSurfaceView.Renderer, GLSurfaceView.EGLConfigChooser
{
    static
    {
        // Loaded during class initialisation, before any native method here can run; the same call
        // in the other classes' static blocks is ignored once the library is loaded by the same
        // class loader.
        System.loadLibrary("native-lib");
    }

    /**
     * View onto the native camera record: eight floats at byte offsets 0, 4, 8, up to 28, which is
     * 32 bytes in all. Every accessor uses an absolute index, so the buffer's position never moves
     * and one access does not shift another.
     */
    public static final class Camera
    {
        // Keep writing to this object to be available from native code.

        final ByteBuffer nativeData;

        private Camera(ByteBuffer native_data)
        {
            nativeData = native_data;
            // A ByteBuffer starts out big-endian, so the order is set here; every getFloat and
            // putFloat below then uses little-endian bytes.
            nativeData.order(ByteOrder.LITTLE_ENDIAN);
        }

        @JavascriptInterface
        public float getTargetX()
        {
            return nativeData.getFloat(0);
        }

        @JavascriptInterface
        public void setTargetX(float value)
        {
            nativeData.putFloat(0, value);
        }

        @JavascriptInterface
        public float getTargetY()
        {
            return nativeData.getFloat(4);
        }

        @JavascriptInterface
        public void setTargetY(float value)
        {
            nativeData.putFloat(4, value);
        }

        @JavascriptInterface
        public float getTargetZ()
        {
            return nativeData.getFloat(8);
        }

        @JavascriptInterface
        public void setTargetZ(float value)
        {
            nativeData.putFloat(8, value);
        }

        @JavascriptInterface
        public void setTarget(float tx, float ty, float tz)
        {
            // Writes x, y and z to offsets 0, 4 and 8, the same slots used by the three single
            // setters.
            nativeData.putFloat(0, tx);
            nativeData.putFloat(4, ty);
            nativeData.putFloat(8, tz);
        }

        @JavascriptInterface
        public float getOrientation()
        {
            return nativeData.getFloat(12);
        }

        @JavascriptInterface
        public void setOrientation(float value)
        {
            nativeData.putFloat(12, value);
        }

        @JavascriptInterface
        public float getElevation()
        {
            return nativeData.getFloat(16);
        }

        @JavascriptInterface
        public void setElevation(float value)
        {
            nativeData.putFloat(16, value);
        }

        @JavascriptInterface
        public float getRoll()
        {
            return nativeData.getFloat(20);
        }

        @JavascriptInterface
        public void setRoll(float value)
        {
            nativeData.putFloat(20, value);
        }

        @JavascriptInterface
        public float getDistance()
        {
            return nativeData.getFloat(24);
        }

        @JavascriptInterface
        public void setDistance(float value)
        {
            nativeData.putFloat(24, value);
        }

        @JavascriptInterface
        public float getFov()
        {
            return nativeData.getFloat(28);
        }

        @JavascriptInterface
        public void setFov(float value)
        {
            nativeData.putFloat(28, value);
        }
    }

    /**
     * View onto one direction's view record: an int count at offset 0, then a float range at 4 and
     * a float parallax at 8. All three are little-endian and read by absolute index. The renderer
     * holds two of these, each backed by its own native buffer.
     */
    public static final class ViewSettings
    {
        // Keep writing to this object to be available from native code.

        final ByteBuffer nativeData;

        private ViewSettings(ByteBuffer native_data)
        {
            nativeData = native_data;
            nativeData.order(ByteOrder.LITTLE_ENDIAN);
        }

        @JavascriptInterface
        public int getCount()
        {
            return nativeData.getInt(0);
        }

        @JavascriptInterface
        public void setCount(int value)
        {
            nativeData.putInt(0, value);
        }


        @JavascriptInterface
        public float getRange()
        {
            return nativeData.getFloat(4);
        }

        @JavascriptInterface
        public void setRange(float value)
        {
            nativeData.putFloat(4, value);
        }


        @JavascriptInterface
        public float getParallax()
        {
            return nativeData.getFloat(8);
        }

        @JavascriptInterface
        public void setParallax(float value)
        {
            nativeData.putFloat(8, value);
        }
    }

    public final Camera camera;
    public final ViewSettings horizontalViews;
    public final ViewSettings verticalViews;

    /**
     * Handle of the native renderer instance. Every native call that works on this renderer takes
     * it, and it is also the lock object that keeps those calls from overlapping across threads.
     */
    protected final ByteBuffer nativeData;

    /**
     * The three wrapper buffers are fetched from the handle once, here, so camera, horizontalViews
     * and verticalViews point at the same buffers for the renderer's whole life.
     */
    protected GLRenderer(ByteBuffer nativeSpace)
    {
        nativeData = nativeSpace;

        camera = new Camera(getCamera(nativeSpace));
        // isVertical false selects the horizontal record; the next line passes true for the
        // vertical one.
        horizontalViews = new ViewSettings(getViewSettings(nativeSpace, false));
        verticalViews = new ViewSettings(getViewSettings(nativeSpace, true));
    }

    @Override
    protected void finalize() throws Throwable
    {
        Console.log("GLRenderer gets destroyed.");
        // The native instance is handed to release only here, when the collector finalizes the
        // renderer, so its lifetime follows the Java object.
        release(nativeData);
        super.finalize();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Taken before querying limits and calling initializeGL, so no bridge call from another
        // thread reaches the native instance while it is being set up.
        synchronized (nativeData)
        {
            // Starts as a list of parameter names; the loop overwrites each slot with the value
            // queried for it.
            int g[] = new int[6];
            g[0] = GLES20.GL_MAX_TEXTURE_SIZE;
            g[1] = GLES20.GL_MAX_TEXTURE_IMAGE_UNITS;
            g[2] = GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS;
            g[3] = GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS;
            g[4] = GLES20.GL_DEPTH_BITS;
            g[5] = GLES20.GL_STENCIL_BITS;

            String maxes = "[GL] MAX : ";

            for(int i = 0; i < g.length; ++i)
            {
                // Reads the name in g[i] and writes the result into the same slot. Later slots
                // still hold their names, so no name is lost before it is read. A device reporting
                // 4096 for the first query makes the log begin "[GL] MAX : 4096 ; ".
                gl.glGetIntegerv(g[i], g, i);
                maxes = maxes + g[i] + " ; ";
            }

            Console.log(maxes);

            // Runs after the limits are logged and still under the lock; the EGL config is passed
            // through as a plain Object.
            initializeGL(nativeData, config);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        synchronized (nativeData)
        {
            // Calls the overridable paintGL(GL10) rather than the native method directly, so a
            // subclass can draw before or after the native pass while the lock is held.
            paintGL(gl);
        }
    }

    /**
     * Default frame is only the native draw; overrides run on the GL thread inside the lock taken
     * in onDrawFrame.
     */
    protected void paintGL(GL10 gl)
    {
        paintGL(nativeData);
    }

    /**
     * Both stay -1 until the first onSurfaceChanged records the surface size; subclasses can read
     * them while painting.
     */
    protected int surfaceWidth = -1;
    protected int surfaceHeight = -1;

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        surfaceWidth = width;
        surfaceHeight = height;

        // Only the native resize is locked; the two size fields above are written before the lock
        // is taken.
        synchronized (nativeData)
        {
            resizeGL(nativeData, width, height);
        }
    }

    /**
     * Asks EGL for one RGBA8888 config with 16-bit depth, 8-bit stencil and ES 2.0 support,
     * optionally also marked recordable for Android.
     */
    public static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, boolean recordable)
    {
        // Attribute list of key/value pairs ending in EGL_NONE, for an ES 2.0 context.
        int[] configSpec =
        {
            EGL10.EGL_RED_SIZE,         8,
            EGL10.EGL_GREEN_SIZE,       8,
            EGL10.EGL_BLUE_SIZE,        8,
            EGL10.EGL_ALPHA_SIZE,       8,
            EGL10.EGL_DEPTH_SIZE,       16,
            EGL10.EGL_STENCIL_SIZE,     8,
            EGL10.EGL_RENDERABLE_TYPE,  EGL14.EGL_OPENGL_ES2_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL10.EGL_NONE
        };

        if (!recordable)
        {
            // Terminate the list where the recordable attribute starts.
            for(int i = 0; i < configSpec.length; i += 2)
            {
                // Only even indices hold keys, so a value equal to the recordable constant is
                // never changed. With recordable false, the key at index 14 becomes EGL_NONE, and
                // EGL stops reading there, so the trailing 1 and EGL_NONE are ignored.
                if (configSpec[i] == EGLExt.EGL_RECORDABLE_ANDROID)
                    configSpec[i] = EGL10.EGL_NONE;
            }
        }

        EGLConfig[] configs = new EGLConfig[1];
        int[] num_config = new int[1];
        // Requests at most one config into configs[0]; when none matches, that slot keeps its null
        // default and null is returned.
        egl.eglChooseConfig(display, configSpec, configs, configs.length, num_config);
        return configs[0];
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        // The GLSurfaceView entry point always requests a non-recordable config.
        return chooseConfig(egl, display, false);
    }


    // Interop

    @JavascriptInterface
    public void clear()
    {
        // Locking here means a clear cannot run in native code while a frame is drawn on the GL
        // thread.
        synchronized (nativeData)
        {
            clear(nativeData);
        }
    }

    public void addAsset(UffAsset asset)
    {
        synchronized (nativeData)
        {
            // asset must be non-null, since its handle is read inside the lock before the native
            // call.
            addAsset(nativeData, asset.nativeData);
        }
    }

    public void removeAsset(UffAsset asset)
    {
        synchronized (nativeData)
        {
            removeAsset(nativeData, asset.nativeData);
        }
    }

    @JavascriptInterface
    public int applyAttribute(Object asset, String nodeGroups, String key, String value)
    {
        // Any object that is not a UffAsset passes a null handle.
        UffAsset uffAsset = asset instanceof UffAsset ? (UffAsset) asset : null;

        synchronized (nativeData)
        {
            // A missing asset reaches native code as a null ByteBuffer; the int result comes
            // straight from the native call.
            return applyAttribute(nativeData, uffAsset == null ? null : uffAsset.nativeData, nodeGroups, key, value);
        }
    }

    @JavascriptInterface
    public int applyAttribute(Object asset, String nodeGroups, String key)
    {
        UffAsset uffAsset = asset instanceof UffAsset ? (UffAsset) asset : null;

        synchronized (nativeData)
        {
            // Same as the four-argument form, but null is passed for the value string.
            return applyAttribute(nativeData, uffAsset == null ? null : uffAsset.nativeData, nodeGroups, key, null);
        }
    }

    protected Context context;

    public void setContext(Context context)
    {
        this.context = context;
    }

    @JavascriptInterface
    public void setViews(int horizontalCount, float horizontalRange, float horizontalParallax, int verticalCount, float verticalRange, float verticalParallax)
    {
        // The six fields are written one at a time without taking the lock, horizontal first, then
        // vertical.
        horizontalViews.setCount(horizontalCount);
        horizontalViews.setRange(horizontalRange);
        horizontalViews.setParallax(horizontalParallax);
        verticalViews.setCount(verticalCount);
        verticalViews.setRange(verticalRange);
        verticalViews.setParallax(verticalParallax);
    }

    @JavascriptInterface
    public void setCameraFromNodes(Object asset, String rangeNodeA, String rangeNodeB, float[] values)
    {
        UffAsset uffasset = null;

        if (asset instanceof UffAsset)
        {
            uffasset = (UffAsset) asset;
        }

        // Anything other than a UffAsset, including null, makes this call do nothing and take no
        // lock.
        if (uffasset != null)
        {
            synchronized (nativeData)
            {
                setCameraFromNodes(nativeData, uffasset.nativeData, rangeNodeA, rangeNodeB, values);
            }
        }
    }

    @JavascriptInterface
    public int getUsedMemory(int instanceId)
    {
        // Takes an instance id rather than this renderer's handle, so it neither reads nativeData
        // nor takes the lock.
        return getMemoryUsage(instanceId);
    }

    /**
     * A full-viewport pass: one linked program is drawn over a quad stored in a GL vertex buffer.
     * The sampler uniforms named in textureUniforms are assigned units 0, 1, 2 and so on, in
     * argument order. Construct, bind and draw on the GL thread; release frees all four GL
     * objects.
     */
    public static class PostProcessingEffect
    {
        /**
         * Slot indices into glObjects; GL_VERTEXBUFFER has no initializer and so is slot 0.
         */
        private static int GL_VERTEXBUFFER, GL_PROGRAM = 1, GL_VERTEXSHADER = 2, GL_FRAGMENTSHADER = 3;

        private static ByteBuffer Vertices;

        static
        {
            // Holds 64 bytes: four vertices of four floats (x, y, z, w), 16 bytes each. The
            // corners (-1,-1), (1,-1), (1,1) and (-1,1) at z 0.5 and w 1 span clip space, so the
            // two-triangle fan covers the whole viewport.
            Vertices = ByteBuffer.allocateDirect(64);
            // The bytes are uploaded unchanged and GL reads them in the platform's byte order, so
            // the floats are stored native-endian.
            Vertices.order(ByteOrder.nativeOrder());
            Vertices.position(0);

            Vertices.putFloat(-1);Vertices.putFloat(-1);Vertices.putFloat(0.5f);Vertices.putFloat(1);
            Vertices.putFloat(1);Vertices.putFloat(-1);Vertices.putFloat(0.5f);Vertices.putFloat(1);
            Vertices.putFloat(1);Vertices.putFloat(1);Vertices.putFloat(0.5f);Vertices.putFloat(1);
            Vertices.putFloat(-1);Vertices.putFloat(1);Vertices.putFloat(0.5f);Vertices.putFloat(1);
        }

        private int[] glObjects;
        private int vertexPositionAttribute;

        public PostProcessingEffect(String vertexShader, String fragmentShader, String positionAttribute, String... textureUniforms) throws Exception
        {
            this.glObjects = new int[4];

            // Compiled outside the try because a failure here leaves nothing to clean up:
            // createShader has already deleted this shader.
            glObjects[GL_VERTEXSHADER] = createShader(GLES20.GL_VERTEX_SHADER, vertexShader);
            try
            {
                glObjects[GL_FRAGMENTSHADER] = createShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
                // createProgram deletes only the program when linking fails, so the catch below
                // deletes both shaders.
                glObjects[GL_PROGRAM] = createProgram(glObjects[GL_VERTEXSHADER], glObjects[GL_FRAGMENTSHADER]);
            }
            catch (Exception e)
            {
                // Shaders already made are deleted; GL ignores a 0 name.
                GLES20.glDeleteShader(glObjects[GL_VERTEXSHADER]);
                GLES20.glDeleteShader(glObjects[GL_FRAGMENTSHADER]);
                throw e;
            }

            // Reached only after the program links, so a failed compile or link never leaves a
            // buffer behind.
            GLES20.glGenBuffers(1, glObjects, GL_VERTEXBUFFER);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glObjects[GL_VERTEXBUFFER]);
            // The static block's puts leave the position at 64, and glBufferData reads from the
            // current position, so it is reset before every upload.
            Vertices.position(0);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, Vertices.capacity(), Vertices, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            // glUniform1i acts on the program in use, so the program is made current before the
            // samplers are assigned and unbound afterwards.
            GLES20.glUseProgram(glObjects[GL_PROGRAM]);
            vertexPositionAttribute = GLES20.glGetAttribLocation(glObjects[GL_PROGRAM], positionAttribute);

            int textureUnit = 0;
            for(String name : textureUniforms)
            {
                // Each name gets the next unit: for ("uScene", "uMask") these are 0 and 1. An
                // unknown name yields location -1, and GL ignores uniform calls at that location.
                GLES20.glUniform1i(GLES20.glGetUniformLocation(glObjects[GL_PROGRAM], name), textureUnit++);
            }

            // Subclass hook, called while the program is current, so an override can look up and
            // set its own uniforms.
            init(glObjects[GL_PROGRAM]);

            GLES20.glUseProgram(0);
        }

        /**
         * Compiles src as the given stage; on failure it logs the info log, deletes the shader and
         * throws, so callers never receive a failed name.
         */
        private static int createShader(int type, String src) throws Exception
        {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, src);
            GLES20.glCompileShader(shader);

            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);

            if (status[0] == 0)
            {
                Console.log(GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                throw new Exception("Shader compilation failed");
            }

            return shader;
        }

        /**
         * Links vs and fs into a new program; on failure it logs the info log and deletes the
         * program, leaving both shaders for the caller to delete.
         */
        private static int createProgram(int vs, int fs) throws Exception
        {
            int program = GLES20.glCreateProgram();

            GLES20.glAttachShader(program, vs);
            GLES20.glAttachShader(program, fs);
            GLES20.glLinkProgram(program);

            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);

            if (status[0] == 0)
            {
                Console.log(GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                throw new Exception("Program link failed");
            }

            return program;
        }

        /**
         * Does nothing by default; overrides receive the linked program while it is bound.
         */
        protected void init(int program)
        {

        }

        /**
         * Sets blending, then turns off depth testing and culling so the quad is drawn whatever
         * the depth contents or its winding. It then binds the program and vertex buffer and
         * points the position attribute at them. This state stays set after the call. With
         * alphaBlend, the result is src*alpha + dst*(1-alpha).
         */
        public void bind(boolean alphaBlend)
        {
            if (alphaBlend)
            {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            else
            {
                GLES20.glDisable(GLES20.GL_BLEND);
            }

            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            GLES20.glUseProgram(glObjects[GL_PROGRAM]);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glObjects[GL_VERTEXBUFFER]);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            GLES20.glEnableVertexAttribArray(vertexPositionAttribute);
            // Four floats per vertex with a 16-byte stride from byte 0 of the bound buffer,
            // matching the layout of Vertices.
            GLES20.glVertexAttribPointer(vertexPositionAttribute, 4, GLES20.GL_FLOAT, false, 16, 0);
        }

        public void bind()
        {
            // Shorthand for an opaque pass with blending off.
            bind(false);
        }

        public void draw()
        {
            // Needs bind() first; draws the four vertices as a fan of two triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        }

        /**
         * Deletes all four GL objects; the effect must not be bound or drawn afterwards.
         */
        public void release()
        {
            GLES20.glDeleteProgram(glObjects[GL_PROGRAM]);
            GLES20.glDeleteBuffers(1, glObjects, GL_VERTEXBUFFER);
            GLES20.glDeleteShader(glObjects[GL_VERTEXSHADER]);
            GLES20.glDeleteShader(glObjects[GL_FRAGMENTSHADER]);
        }
    }

    /**
     * Offscreen framebuffer with an RGBA texture as its colour attachment and a 16-bit depth
     * renderbuffer as its depth attachment, so a pass can render into it and then sample the
     * result through bindTexture.
     */
    public static class RenderTarget
    {

        /**
         * Slot indices into glObjects; GL_FRAMEBUFFER has no initializer and so is slot 0.
         */
        private static int GL_FRAMEBUFFER, GL_TEXTURE = 1, GL_DEPTHSTENCILBUFFER = 2;

        /**
         * Both start at -1, so the first resize, made by the constructor, always allocates
         * storage.
         */
        private int width = -1;
        private int height = -1;

        private int[] glObjects;

        public final int getWidth() {return width;}
        public final int getHeight() {return height;}

        public RenderTarget(int width, int height) throws Exception
        {
            this.glObjects = new int[3];

            GLES20.glGenFramebuffers(1, glObjects, GL_FRAMEBUFFER);

            GLES20.glGenTextures(1, glObjects, GL_TEXTURE);
            GLES20.glGenRenderbuffers(1, glObjects, GL_DEPTHSTENCILBUFFER);

            // Storage is allocated before attaching, so both attachments have a size as soon as
            // the framebuffer is assembled.
            resize(width, height);

            // Remembers the framebuffer bound before this call and restores it after attaching, so
            // constructing leaves the caller's binding unchanged.
            int previous = bindFramebuffer();

            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, glObjects[GL_TEXTURE], 0);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, glObjects[GL_DEPTHSTENCILBUFFER]);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous);
        }

        public void resize(int width, int height)
        {
            // Skips reallocation when the size is unchanged; the GL names stay the same either
            // way, so the framebuffer keeps referring to them.
            if (width != this.width || height != this.height)
            {
                this.width = width;
                this.height = height;

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glObjects[GL_TEXTURE]);
                // Null data allocates uninitialised storage. Unbinding afterwards clears the 2D
                // binding of the active texture unit.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, glObjects[GL_DEPTHSTENCILBUFFER]);
                // Depth only: 16-bit storage, matching the GL_DEPTH_ATTACHMENT set in the
                // constructor.
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            }
        }

        /**
         * Binds this target and returns the previously bound framebuffer name, which a caller
         * passes to glBindFramebuffer to restore it.
         */
        public int bindFramebuffer()
        {
            int[] buf = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, buf, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glObjects[GL_FRAMEBUFFER]);
            return buf[0];
        }

        /**
         * Binds the colour texture to the active unit and sets its wrap mode and filters. Only
         * level 0 exists, so minFilter must be GL_NEAREST or GL_LINEAR. For a non-power-of-two
         * size, ES 2.0 also requires wrap to be GL_CLAMP_TO_EDGE.
         */
        public void bindTexture(int wrap, int minFilter, int magFilter)
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glObjects[GL_TEXTURE]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        }

        /**
         * Deletes the framebuffer, texture and renderbuffer; the target must not be bound or
         * resized afterwards.
         */
        public void release()
        {
            GLES20.glDeleteFramebuffers(1, glObjects, GL_FRAMEBUFFER);
            GLES20.glDeleteTextures(1, glObjects, GL_TEXTURE);
            GLES20.glDeleteRenderbuffers(1, glObjects, GL_DEPTHSTENCILBUFFER);
        }
    }


    /**
     * Uploads bitmap as level 0 of a new 2D texture, taking its format from the bitmap, and
     * returns the name, which the caller owns. No filters are set here. GL's default min filter
     * uses mipmaps, so set GL_LINEAR or GL_NEAREST, or build mipmaps, before sampling.
     */
    public static int loadTexture(Bitmap bitmap)
    {
        int[] handle = new int[1];
        GLES20.glGenTextures(1, handle, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return handle[0];
    }

    // Native

    protected static native void resizeGL(ByteBuffer instance, int width, int height);
    /**
     * Like resizeGL above, the natives down to setCameraFromNodes take the renderer's nativeData
     * as their instance handle.
     */
    private static native void paintGL(ByteBuffer instance);
    private static native void initializeGL(ByteBuffer instance, Object glconfig);
    private static native void release(ByteBuffer instance);
    private static native void clear(ByteBuffer instance);
    private static native void addAsset(ByteBuffer instance, ByteBuffer asset);
    private static native void removeAsset(ByteBuffer instance, ByteBuffer asset);
    private static native int applyAttribute(ByteBuffer instance, ByteBuffer asset, String nodeGroups, String attribute, String values);
    private static native ByteBuffer getCamera(ByteBuffer instance);
    /**
     * isVertical selects which of the two view records is returned.
     */
    private static native ByteBuffer getViewSettings(ByteBuffer instance, boolean isVertical);
    private static native void setCameraFromNodes(ByteBuffer instance, ByteBuffer asset, String rangeNodeA, String rangeNodeB, float[] values);
    public static native GLRenderer create(Class rendererClass);
    public static native int getMemoryUsage(int instance);
}
