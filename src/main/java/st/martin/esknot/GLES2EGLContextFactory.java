/*
 * Serves as both the EGL context factory and the config chooser for a GLSurfaceView. chooseConfig
 * first asks EGL for OpenGL ES 2 renderable configs with a 16-bit depth buffer. When none match,
 * it falls back to a depth-only request, and it records the outcome in KnotRenderer's GLES
 * version. createContext reads the useGl2 flag that chooseConfig may clear, so the fallback only
 * reaches context creation when chooseConfig has run first on the same instance.
 */
package st.martin.esknot;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GLES2EGLContextFactory implements GLSurfaceView.EGLContextFactory,
                                               GLSurfaceView.EGLConfigChooser {
    public static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    public static final int EGL_OPENGL_ES2_BIT = 0x0004;
    /**
     * Starts true and is cleared only by chooseConfig's fallback. A false value makes
     * createContext pass no attribute list instead of requesting client version 2.
     */
    private boolean useGl2 = true;
    
    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display,
                                    EGLConfig config) {
        int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                             
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                                    !useGl2 ? null : attrib_list);
    }
    
    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
    
    /**
     * Builds an EGL_NONE-terminated attribute list. With gl2 it has five entries (renderable type,
     * depth 16, terminator), otherwise three (depth 16, terminator), so the array size must match
     * the number of writes.
     */
    private int[] getAttribs(boolean gl2) {
        int[] attribs = new int[gl2 ? 5 : 3];
        
        int i = 0;
        if (gl2) {
            attribs[i++] = EGL10.EGL_RENDERABLE_TYPE;
            attribs[i++] = EGL_OPENGL_ES2_BIT;
        }
        
        attribs[i++] = EGL10.EGL_DEPTH_SIZE;
        attribs[i++] = 16;
        attribs[i++] = EGL10.EGL_NONE;
        
        return attribs;
    }
    
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attribs = getAttribs(true);
        int[] nc = new int[1];

        // This first call passes a null config array only to count matching configs into nc[0].
        egl.eglChooseConfig(display, attribs, null, 0, nc);
        
        if (nc[0] <= 0) {
            attribs = getAttribs(false);
            egl.eglChooseConfig(display, attribs, null, 0, nc);
            KnotRenderer.setGlesVersion(1);
            useGl2 = false;
        } else {
            KnotRenderer.setGlesVersion(2);
        }

        // The second call fills an array sized from that count, and the first entry is returned.
        EGLConfig[] configs = new EGLConfig[nc[0]];
        egl.eglChooseConfig(display, attribs, configs, nc[0], nc);
        
        return configs[0];
    }
}
