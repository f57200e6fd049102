/*
 * Checks that a device offering "leia_lights_service" gets a LeiaRenderer as its glWidget bridge,
 * and that 3D state and pausing drive the backlight. Lights records each backlight mode asked of
 * it. It is registered as the system service before the activity starts, so it is in place during
 * creation.
 */
package lol.shadow.avatars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import co.selvevik.shadow.LeiaRenderer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class LeiaTest {
    /** The device's light service, as much of it as the app calls. */
    public static class Lights {
        /**
         * One entry per setBacklightMode call, in call order.
         */
        public final List<Integer> modes = new ArrayList<>();

        public void setBacklightMode(int mode) {
            modes.add(mode);
        }
    }

    @Test
    public void leiaDeviceGetsTheLeiaRendererAndItsBacklight() {
        Lights lights = new Lights();
        ShadowContextImpl context = org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        context.setSystemService("leia_lights_service", lights);
        Host host = Host.start();
        LeiaRenderer leia = (LeiaRenderer) shadowOf(host.webView).getJavascriptInterface("glWidget");
        // Drops modes set during startup, so the list below holds only this test's changes.
        lights.modes.clear();

        // Run on a bridge thread, as the page calls it.
        Host.run(() -> leia.enable3d(true));
        assertTrue(Host.call(leia::is3dEnabled));
        assertTrue(Host.call(leia::is3DEnabled));
        leia.pause(true);
        leia.pause(false);
        Host.run(() -> leia.enable3D(false));
        assertFalse(Host.call(leia::is3DEnabled));
        leia.pause(false);
        // Trace: enabling 3D gives 3 and pause(true) gives 2. pause(false) restores 3 while 3D is
        // on, disabling 3D gives 2, and pause(false) with 3D off gives 2 again.
        assertEquals(List.of(3, 2, 3, 2, 2), lights.modes);

        // Pausing and stopping the activity must leave the backlight at 2.
        host.controller.pause().stop();
        assertEquals(Integer.valueOf(2), lights.modes.get(lights.modes.size() - 1));
    }
}
