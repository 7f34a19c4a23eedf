/*
 * Hosts a full-screen GLSurfaceView drawn by KnotRenderer, installing GLES2EGLContextFactory
 * through reflection before the renderer is attached. Touch events, options-menu choices and
 * accelerometer readings are forwarded to the renderer, which turns them into native calls. The
 * accelerometer listener is registered on each resume and unregistered on each pause, alongside
 * resuming and pausing the GL view.
 */
package st.martin.esknot;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.Method;
import java.util.List;

public class KnotActivity extends Activity implements SensorEventListener {
    private KnotRenderer mRenderer;
    private GLSurfaceView mGLSurfaceView;

    private static final int MENU_TEXTURE_MODE      = 0;
    private static final int MENU_VERTEX_UPDATING   = 1;
    private static final int MENU_RADIAL_BLUR       = 2;
    private static final int MENU_MOTION_BLUR       = 3;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because the platform rejects window features
        // requested after content is set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        mGLSurfaceView = new GLSurfaceView(this);
        mRenderer = new KnotRenderer();

        /*
         * use reflection to create EGLContextFactory, EGLConfigChooser and
         * setup them to have OpenGL ES 2 support.
         */
        try {
            // Types and setters are resolved by name at runtime. If any lookup or call throws, the
            // Throwable is printed and the view keeps its default EGL setup, while the renderer is
            // still attached below.
            Class<?> ContextFactoryClass = Class
                    .forName("android.opengl.GLSurfaceView$EGLContextFactory");
            Class<?> EGLConfigChooserClass = Class
                    .forName("android.opengl.GLSurfaceView$EGLConfigChooser");
            
            Class<?> GLES2EGLContextFactoryClass = Class
                    .forName("st.martin.esknot.GLES2EGLContextFactory");

            Class<?> GLSurfaceViewClass = mGLSurfaceView.getClass();

            Method setContextFactory = GLSurfaceViewClass.getMethod(
                    "setEGLContextFactory", ContextFactoryClass);

            // One instance is given to both setters, so the useGl2 flag written while choosing a
            // config is the same one read when creating the context.
            Object factoryInst = GLES2EGLContextFactoryClass.newInstance();

            setContextFactory.invoke(mGLSurfaceView, factoryInst);

            Method setConfigChooser = GLSurfaceViewClass.getMethod(
                    "setEGLConfigChooser", EGLConfigChooserClass);

            /* use one implementation for both */
            setConfigChooser.invoke(mGLSurfaceView, factoryInst);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // setRenderer starts the GL thread, and GLSurfaceView refuses EGL factory and chooser
        // setters after that, so those have to be installed above first.
        mGLSurfaceView.setRenderer(mRenderer);
        setContentView(mGLSurfaceView);
    }
    
    /**
     * Registers for the first accelerometer listed, at game rate, and tells the renderer whether
     * gravity control is available. With no accelerometer the renderer is told to use rotation
     * instead.
     */
    private void initSensors() {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sensorManager
                .getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (list.size() > 0) {
            // A null Handler means sensor events are delivered on the main thread.
            sensorManager.registerListener(this, list.get(0), SensorManager.SENSOR_DELAY_GAME, null);
            mRenderer.setHasGravity(true);
        } else {
            mRenderer.setHasGravity(false);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
        // Runs on every resume, matching the unregister in onPause so registrations do not
        // accumulate.
        initSensors();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mGLSurfaceView.onPause();
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        // KnotRenderer.onTouchEvent returns true for every event, so once the renderer exists each
        // touch requests a render and super is reached only while mRenderer is null.
        if ((mRenderer != null) && (mRenderer.onTouchEvent(event))) {
            mGLSurfaceView.requestRender();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // The result from super decides whether the menu is shown; the four items are added either
	    // way.
	    boolean result = super.onCreateOptionsMenu(menu);
	    
        menu.add(Menu.NONE, MENU_TEXTURE_MODE, Menu.NONE, "Texture mode");
        menu.add(Menu.NONE, MENU_VERTEX_UPDATING, Menu.NONE, "Vertex updating");
        menu.add(Menu.NONE, MENU_RADIAL_BLUR, Menu.NONE, "Radial blur");
        menu.add(Menu.NONE, MENU_MOTION_BLUR, Menu.NONE, "Motion blur");

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids match those added in onCreateOptionsMenu. Each toggle only changes renderer fields
        // and sets a changed flag, and the next frame passes the change to native code.
        switch (item.getItemId()) {
        case MENU_TEXTURE_MODE:
            mRenderer.toggleTextureMode();
            break;
        case MENU_VERTEX_UPDATING:
            mRenderer.toggleVertexUpdating();
            break;
        case MENU_RADIAL_BLUR:
            mRenderer.toggleRadialBlur();
            break;
        case MENU_MOTION_BLUR:
            mRenderer.toggleMotionBlur();
            break;
        default:
            // Unknown ids go to super, which reports whether it handled them.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        /* it cannot be ignored, but we don't use it */
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        Sensor sensor = event.sensor;
    	
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Guards against short value arrays before reading x, y and z.
            if (values.length >= 3) {
                mRenderer.setGravityVector(values[0], values[1], values[2]);
            }
        }
    }
    
}
