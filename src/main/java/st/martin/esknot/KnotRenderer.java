/*
 * Java side of a native knot renderer. GLSurfaceView callbacks load the native library and forward
 * surface and frame events to native methods, while KnotActivity calls record touch deltas, option
 * changes and gravity readings. Drag deltas accumulate in diffX/diffY under the object lock and
 * reach native rotate at the next frame. Option toggles store a value plus a changed flag that
 * onDrawFrame applies once. onSurfaceChanged sends every setting to native code and clears all
 * flags, so settings are reapplied whenever the surface changes. Gravity and automatic rotation
 * are switched as opposite modes.
 */
package st.martin.esknot;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class KnotRenderer implements GLSurfaceView.Renderer {
    /* handle to the native renderer state */
    private long privData;

    private static boolean isLoaded = false;
    /**
     * Written by GLES2EGLContextFactory.chooseConfig; load() reads it and resets it to 1 when it
     * falls back to the other library.
     */
    private static int glesVersion = 1;

    public static void setGlesVersion(int version) {
        glesVersion = version;
    }
    
    private int diffX;
    private int diffY;

    private int texMode          = 2;
    private boolean texModeChanged;
    private boolean vertexUpdating = true;
    private boolean vertexUpdatingChanged;
    private int distance;
    private int radialBlur      = 0;
    private boolean radialBlurChanged;

    private int motionBlur      = 0;
    private boolean motionBlurChanged;

    private boolean hasGravity = false;

    private int lastX, lastY;

    /* loads the GLES 2 library if chosen, otherwise falls back to GLES 1 */
    public static void load() {
        // isLoaded is static, so the library is loaded once per process and later calls, including
        // from later surfaces, do nothing.
        if (isLoaded == false) {
            try {
                if (glesVersion != 2) {
                    // Throwing here reuses the catch path, so choosing GLES 1 and failing to load
                    // esknot2 both end in loading esknot.
                    throw new Exception("choose GLES 1");
                }
                System.loadLibrary("esknot2");
                isLoaded = true;
            } catch (Throwable t) {
                t.printStackTrace();
                System.loadLibrary("esknot");
                glesVersion = 1;
                isLoaded = true;
            }
        } else {
            /* already loaded - ignoring */
        }
    }
    
    /**
     * Hands off to native close when the object is garbage-collected.
     */
    @Override public void finalize() {
        close();
    }
    
    @Override public void onDrawFrame(GL10 unused) {
        // The lock pairs with onTouchEvent so a delta cannot be added between reading diffX/diffY
        // and resetting them. For example, two moves of +3 and +4 in x between frames give one
        // rotate(7, 0).
        synchronized (this) {
            if ((diffX != 0) || (diffY != 0)) {
                rotate(diffX, diffY);
                diffX = diffY = 0;
            }
        }

        // Each flag is set by a toggle method called from the activity, so native setters here run
        // only from the GL callback.
        if (texModeChanged) {
            setTexMode(texMode);
            texModeChanged = false;
        }

        if (vertexUpdatingChanged) {
            setUpdateVertices(vertexUpdating);
            vertexUpdatingChanged = false;
        }

        if (radialBlurChanged) {
            setRadialBlur(radialBlur);
            radialBlurChanged = false;
        }

        if (motionBlurChanged) {
            setMotionBlur(motionBlur);
            motionBlurChanged = false;
        }

        nativeOnDrawFrame(System.currentTimeMillis());
    }
    
    @Override public void onSurfaceChanged(GL10 unused, int width, int height) {
        // load() runs here as well as in onSurfaceCreated; the isLoaded check makes the second
        // call do nothing.
        load();
        nativeOnSurfaceChanged(width, height);

        // Without matrix support, gravity is turned off even if an accelerometer exists, and
        // rotation mode is enabled below instead.
        if (getMatrixSupported() == false) {
            hasGravity = false;
        }

        setTexMode(texMode);
        setUpdateVertices(vertexUpdating);
        setRadialBlur(radialBlur);
        setMotionBlur(motionBlur);
        enableGravity(hasGravity);
        enableRotate(!hasGravity);

        // Flags are cleared because every setting was just sent in full.
        texModeChanged = vertexUpdatingChanged = radialBlurChanged = motionBlurChanged = false;
    }
    
    @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        load();
        nativeOnSurfaceCreated();
    }
    
    /**
     * DOWN stops automatic motion and starts a new gesture. MOVE adds pixel deltas to diffX/diffY
     * and to a total distance. UP restores gravity or rotation and treats a gesture totaling under
     * 25 pixels as a tap that starts a morph. For example, moves of (10, 5) then (-4, 3) give
     * distance 15 + 7 = 22, so the release morphs.
     */
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            enableRotate(false);
            enableGravity(false);
            distance = 0;
            lastX = (int)e.getX();
            lastY = (int)e.getY();
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            int x = (int)e.getX();
            int y = (int)e.getY();
            int newDiffX = x - lastX;
            int newDiffY = y - lastY;
            synchronized (this) {
                diffX += newDiffX;
                diffY += newDiffY;
            }
            lastX = x;
            lastY = y;
            distance += Math.abs(newDiffX)+Math.abs(newDiffY);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (hasGravity) {
                enableGravity(true);
            } else {
                enableRotate(true);
            }
            if (distance < 25) {
                startMorph();
            }
        }   
        // Returned for every action, so KnotActivity requests a render for each touch event.
        return true;
    }

    public void toggleTextureMode() {
        // Cycles 0, 1, 2, 3. Mode 3 is replaced by 0 when the loaded library reports no matrix
        // support, so from 2 the next toggle goes to 0. Before loading, that check is skipped.
        texMode = (texMode + 1) % 4;

        if ((texMode == 3) && (isLoaded) &&
            (getMatrixSupported() == false)) {
            texMode = 0;
        }

        texModeChanged = true;
    }

    public void toggleVertexUpdating() {
        vertexUpdating = !vertexUpdating;
        vertexUpdatingChanged = true;
    }

    public void toggleRadialBlur() {
        // Cycles 0, 1, 2; motion blur below only alternates between 0 and 1.
        radialBlur = (radialBlur + 1) % 3;
        radialBlurChanged = true;
    }

    public void toggleMotionBlur() {
        motionBlur = (motionBlur + 1) % 2;
        motionBlurChanged = true;
    }

    /**
     * Called on every resume. The native mode switch happens here only once the library is loaded;
     * otherwise onSurfaceChanged applies hasGravity later.
     */
    public void setHasGravity(boolean hasGravity) {
        this.hasGravity = hasGravity;

        if (isLoaded) {
            if (getMatrixSupported() == false) {
                this.hasGravity = false;
            }

            enableGravity(this.hasGravity);
            enableRotate(this.hasGravity == false);
        }
    }

    public void setGravityVector(float x, float y, float z) {
        // Readings that arrive before the native library is loaded are dropped.
        if (isLoaded) {
            setGravity(x, y, z);
        }
    }

    private native void nativeOnSurfaceCreated();
    private native void nativeOnSurfaceChanged(int width, int height);
    private native void nativeOnDrawFrame(long curTimeMS);
    private native void setTexMode(int mode);
    private native void setUpdateVertices(boolean mode);
    private native void setMotionBlur(int mode);
    private native void setRadialBlur(int mode);
    private native boolean getMatrixSupported();
    private native void enableGravity(boolean enable);
    private native void enableRotate(boolean enable);
    private native void setGravity(float x, float y, float z);
    private native void startMorph();
    private native void rotate(int x, int y);
    private native void close();
}
