/*
 * Drives KnotActivity under Robolectric and exercises its renderer and EGL context factory without
 * a real GPU. launch() builds the activity, takes its GLSurfaceView and pulls the renderer and
 * factory out of the view's private fields, so it must run before surface(), field() or touch().
 * surface() then plays the GL thread's setup against a Display proxy that answers every EGL10 call
 * and keeps the last arguments of each method. The tests send touches, menu selections and sensor
 * events through the activity and check the renderer's private and static fields. accelerometer()
 * only has an effect when called before launch().
 */
package st.martin.esknot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs KnotActivity as Android does, then does the part of GLSurfaceView's GL thread
 * that needs a GPU, which this machine lacks, with the objects the activity made.
 */
@RunWith(RobolectricTestRunner.class)
public class KnotActivityTest {
    /** Stands in for the phone's EGL display: two configs, usable with GLES 2 or not. */
    static class Display implements InvocationHandler {
        /**
         * Every EGL10 call on this proxy lands in invoke below, so the chooser and factory talk
         * only to this object.
         */
        final EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
                new Class<?>[] {EGL10.class}, this);
        final EGLDisplay display = new EGLDisplay() {};
        /**
         * Empty configs whose only use is their identity, which the tests check with assertSame.
         */
        final EGLConfig[] configs = {new EGLConfig() {}, new EGLConfig() {}};
        final boolean gles2;
        /** The arguments of the last call of each method. */
        final Map<String, Object[]> calls = new HashMap<>();

        Display(boolean gles2) {
            this.gles2 = gles2;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Only the newest arguments per method name are kept; a second call to the same method
            // overwrites the first.
            calls.put(method.getName(), args);
            // The context hands out a null GL, which the tests never use; the renderer's callbacks
            // are passed null instead.
            if (method.getName().equals("eglCreateContext")) {
                return new EGLContext() {
                    @Override public GL getGL() {
                        return null;
                    }
                };
            } else if (method.getName().equals("eglChooseConfig")) {
                // (display, attribs, configs, size, count): GLES 2 configs only where there are.
                int matches = gles2 || ((int[]) args[1])[0] != EGL10.EGL_RENDERABLE_TYPE
                        ? configs.length : 0;
                // A null array is the counting call, which only gets the count. Otherwise the
                // first args[3] configs are copied even when the count is 0, and a size above 2
                // would make arraycopy throw. For example, Display(false) answers a list starting
                // with EGL_RENDERABLE_TYPE with 0 but {EGL_DEPTH_SIZE, 16, EGL_NONE} with 2.
                if (args[2] != null) {
                    System.arraycopy(configs, 0, args[2], 0, (int) args[3]);
                }
                ((int[]) args[4])[0] = matches;
            }
            // Other calls, eglDestroyContext among them, get Boolean true, which fits EGL10's
            // boolean methods.
            return true;
        }
    }

    /**
     * Set by launch(); JUnit makes a new instance for each test, so nothing here carries over
     * between tests.
     */
    ActivityController<KnotActivity> controller;
    KnotActivity activity;
    GLSurfaceView view;
    KnotRenderer renderer;
    GLES2EGLContextFactory factory;

    /** Runs KnotActivity as Android does. */
    void launch() {
        // setup() takes the activity through create, start and resume, so the work of onResume is
        // already done.
        controller = Robolectric.buildActivity(KnotActivity.class).setup();
        activity = controller.get();
        // The view is the first child of the content frame, so this relies on the activity making
        // the GLSurfaceView its content view.
        view = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        // These are GLSurfaceView's own private field names, read by reflection.
        renderer = ReflectionHelpers.getField(view, "mRenderer");
        factory = ReflectionHelpers.getField(view, "mEGLContextFactory");
    }

    /** The GL thread's part before the first frame, on the display given. */
    void surface(Display display) {
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        // The chooser comes from the view itself; start() checks that it is the factory object.
        EGLConfig config = chooser.chooseConfig(display.egl, display.display);
        factory.createContext(display.egl, display.display, config);
        renderer.onSurfaceCreated(null, config);
        // A portrait surface of 480 by 800 pixels.
        renderer.onSurfaceChanged(null, 480, 800);
    }

    /** Gives the phone an accelerometer, before KnotActivity is launched. */
    static Sensor accelerometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors().addSensor(sensor);
        return sensor;
    }

    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
    }

    <T> T field(String name) {
        // T is inferred at the call site, so reading a field as the wrong type fails there with a
        // ClassCastException.
        return ReflectionHelpers.getField(renderer, name);
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0; dispatching through the
        // activity lets the view's touch handling run.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void start() {
        launch();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertSame(factory, ReflectionHelpers.getField(view, "mEGLConfigChooser"));
        surface(new Display(true));
        // Three frames are drawn before the static isLoaded flag is checked.
        for (int frame = 0; frame < 3; frame++) {
            renderer.onDrawFrame(null);
        }
        // A static field keeps its value for the whole JVM, not just for this test.
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(KnotRenderer.class, "isLoaded"));
    }

    @Test
    public void eglSetUpPrefersGles2() {
        launch();
        Display display = new Display(true);
        // Display(true) answers the first request with both configs, and the first one is taken.
        EGLConfig config = factory.chooseConfig(display.egl, display.display);
        assertSame(display.configs[0], config);
        assertEquals(2, (int) ReflectionHelpers.getStaticField(KnotRenderer.class, "glesVersion"));
        EGLContext context = factory.createContext(display.egl, display.display, config);
        // Argument 3 of eglCreateContext is the attribute list, which asks for client version 2.
        assertArrayEquals(new int[] {GLES2EGLContextFactory.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE}, (int[]) display.calls.get("eglCreateContext")[3]);
        factory.destroyContext(display.egl, display.display, context);
        assertSame(context, display.calls.get("eglDestroyContext")[1]);
    }

    @Test
    public void eglSetUpFallsBackToGles1() {
        launch();
        Display display = new Display(false);
        EGLConfig config = factory.chooseConfig(display.egl, display.display);
        assertSame(display.configs[0], config);
        // After the GLES 2 request gets no match, this list without EGL_RENDERABLE_TYPE is what
        // the proxy last saw, and it gets 2 matches.
        assertArrayEquals(new int[] {EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE},
                (int[]) display.calls.get("eglChooseConfig")[1]);
        assertEquals(1, (int) ReflectionHelpers.getStaticField(KnotRenderer.class, "glesVersion"));
        factory.createContext(display.egl, display.display, config);
        // A null attribute list asks for no client version, the GLES 1 context.
        assertNull(display.calls.get("eglCreateContext")[3]);
    }

    @Test
    public void drawingPushesSettingsOnNewSurface() {
        launch();
        // Selects menu item id 2 before any surface exists; the assertions show it set radialBlur
        // to 1.
        shadowOf(activity).clickMenuItem(2);
        surface(new Display(true));
        // onSurfaceChanged sent every setting, so the next frame sends no change again.
        assertEquals(1, (int) field("radialBlur"));
        assertFalse(field("radialBlurChanged"));
    }

    @Test
    public void touchSumsDragsAndMorphsOnShortTouch() {
        launch();
        surface(new Display(true));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 90);
        touch(MotionEvent.ACTION_MOVE, 150, 120);
        touch(MotionEvent.ACTION_UP, 150, 120);
        // Trace: the moves give dx 30 then 20, summing to 50, and dy -10 then 30, summing to 20.
        // distance adds the absolute steps: 30 + 10 + 20 + 30 = 90.
        assertEquals(50, (int) field("diffX"));
        assertEquals(20, (int) field("diffY"));
        assertEquals(90, (int) field("distance"));
        // A frame consumes the summed drag, putting diffX and diffY back to 0.
        renderer.onDrawFrame(null);
        assertEquals(0, (int) field("diffX"));
        assertEquals(0, (int) field("diffY"));
        // 10 right and 10 down is under 25 pixels: a tap, which starts a morph.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 110, 110);
        touch(MotionEvent.ACTION_UP, 110, 110);
        // distance starts again at the new touch: 10 + 10 = 20.
        assertEquals(20, (int) field("distance"));
    }

    @Test
    public void optionsMenuCyclesEachEffect() {
        launch();
        surface(new Display(true));
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        String[] titles = {"Texture mode", "Vertex updating", "Radial blur", "Motion blur"};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle());
        }
        // Texture mode 3 needs the matrix support that esknot2 has.
        for (int mode : new int[] {3, 0, 1, 2}) {
            // The sequence shows texMode started at 2 and wraps from 3 back to 0, four modes in
            // all.
            assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
            assertEquals(mode, (int) field("texMode"));
        }
        activity.onOptionsItemSelected(menu.getItem(1));
        // One selection turns vertex updating off, so it starts on.
        assertFalse(field("vertexUpdating"));
        // Radial blur cycles through 0, 1 and 2; motion blur below only toggles between 0 and 1.
        for (int blur : new int[] {1, 2, 0}) {
            activity.onOptionsItemSelected(menu.getItem(2));
            assertEquals(blur, (int) field("radialBlur"));
        }
        for (int blur : new int[] {1, 0}) {
            activity.onOptionsItemSelected(menu.getItem(3));
            assertEquals(blur, (int) field("motionBlur"));
        }
        // A change waits for the next frame, which sends it once.
        assertTrue(field("motionBlurChanged"));
        renderer.onDrawFrame(null);
        assertFalse(field("motionBlurChanged"));
        // An item id the activity does not know is reported as not handled.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(99)));
    }

    @Test
    public void tiltUsesTheFirstAccelerometer() {
        Sensor sensor = accelerometer();
        launch();
        surface(new Display(true));
        assertTrue(sensors().hasListener(activity, sensor));
        assertTrue(field("hasGravity"));
        // A phone held upright: gravity mostly along negative y.
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {0.5f, -9.81f, 0.2f}).build());
        // Fewer than three values: ignored, not read past the end.
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {1f, 2f}).build());
        // Pausing removes every listener the activity had registered, not just the one for this
        // sensor.
        controller.pause();
        assertFalse(sensors().hasListener(activity));
    }

    @Test
    public void tiltWithoutAccelerometerKeepsTouchRotation() {
        launch();
        surface(new Display(true));
        // With no accelerometer, nothing is registered and the renderer keeps hasGravity false.
        assertFalse(sensors().hasListener(activity));
        assertFalse(field("hasGravity"));
    }
}
