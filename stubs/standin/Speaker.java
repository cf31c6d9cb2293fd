/*
 * Stand-in for the Bluetooth speaker "TTZN-001": found by the phone's discovery (ACTION_FOUND,
 * then ACTION_DISCOVERY_FINISHED), it takes an RFCOMM link and offers its A2DP profile (the proxy
 * the adapter hands out, see SpeakerA2dpShadow). Out of range, discovery ends without it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class Speaker {
    public static final String NAME = "TTZN-001";
    static final String MAC = "00:1A:7D:DA:71:13";
    private static final int FOUND_AFTER_MS = 300;
    /**
     * Discovery ends after 1.2 s here, much sooner than the roughly 12 s inquiry an Android phone
     * runs.
     */
    private static final int DISCOVERY_MS = 1200;

    public boolean inRange = true;
    final BluetoothDevice device;
    private final Context app;
    private boolean discovering;

    Speaker(Context app) {
        this.app = app;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        SpeakerA2dpShadow.connected.clear();
    }

    /** Run by the host as time passes: a discovery the phone starts finds the speaker. */
    void pump() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (discovering || !adapter.isDiscovering()) {
            return;
        }
        discovering = true;
        Handler main = new Handler(Looper.getMainLooper());
        if (inRange) {
            // Unlike Android's ACTION_FOUND, which always carries EXTRA_CLASS, this intent holds
            // only the device and name, so a receiver reading the class gets null.
            main.postDelayed(() -> app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, NAME)),
                    FOUND_AFTER_MS);
        }
        main.postDelayed(() -> {
            adapter.cancelDiscovery();
            discovering = false;
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }, DISCOVERY_MS);
    }

    /** Whether the phone holds an RFCOMM link to the speaker. */
    public boolean linked() {
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
            ShadowBluetoothSocket s = Shadow.extract(socket);
            return socket.isConnected() && s != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether the speaker plays the phone's audio (its A2DP link is up). */
    public boolean playing() {
        return SpeakerA2dpShadow.connected.contains(device);
    }
}
