/*
 * Part of the speaker stand-in: Robolectric's A2DP profile proxy, which also takes the (hidden)
 * connect call that sets the audio link up to a device. Listed in robolectric.properties.
 */
package standin;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

import java.util.HashSet;
import java.util.Set;

@Implements(BluetoothA2dp.class)
public class SpeakerA2dpShadow extends ShadowBluetoothA2dp {
    /** The devices the phone's audio goes to. */
    static final Set<BluetoothDevice> connected = new HashSet<>();

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        // Connected at once here; Android's connect only starts a link that comes up later.
        addDevice(device, BluetoothProfile.STATE_CONNECTED);
        connected.add(device);
        return true;
    }
}
