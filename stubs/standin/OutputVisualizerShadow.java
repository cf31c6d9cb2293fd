/*
 * Part of the phone's audio output stand-in: Robolectric's Visualizer, with the capture sizes and
 * rate that the phone's output mix offers, and the Visualizer that is on for the capture feed
 * (PhoneAudio). Listed in robolectric.properties.
 */
package standin;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class OutputVisualizerShadow extends ShadowVisualizer {
    /** The Visualizer switched on last, while it is on. */
    static Visualizer active;
    @RealObject
    private Visualizer visualizer;

    @Implementation
    protected static int[] getCaptureSizeRange() {
        // Fixed here; on Android both limits come from the device's audio effect and can differ
        // between phones.
        return new int[] {128, 1024};
    }

    /** In mHz, as Android gives it: 20 captures a second. */
    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Override
    @Implementation
    protected int native_setEnabled(boolean enabled) {
        if (enabled) {
            active = visualizer;
        } else if (active == visualizer) {
            active = null;
        }
        return super.native_setEnabled(enabled);
    }
}
