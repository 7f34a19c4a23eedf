package st.martin.esknot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A display without GLES 2 gives libesknot, which has no matrix support. Its own JVM (see the pom):
 * load() keeps its library for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class NoMatrixSupportTest {
    @Test
    public void textureModeSkips3AndGravityStaysOff() {
        // Used only for its helpers: the runner runs none of its tests here.
        KnotActivityTest knot = new KnotActivityTest();
        KnotActivityTest.accelerometer();
        knot.launch();
        knot.surface(new KnotActivityTest.Display(false));
        assertFalse(knot.field("hasGravity"));
        // Gravity must stay off after a resume re-checks sensors.
        knot.controller.pause().resume();
        assertFalse(knot.field("hasGravity"));
        // Without matrix support, the cycle wraps from 2 straight to 0.
        int[] texModes = {0, 1, 2, 0};
        for (int mode : texModes) {
            knot.renderer.toggleTextureMode();
            assertEquals(mode, (int) knot.field("texMode"));
        }
    }
}
