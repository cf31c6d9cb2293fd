/*
 * Stand-in for the Bluetooth LE mesh devices around the phone: plain devices that let the
 * plug-in run. The devices come from a settings file (stubs/lamps.txt), one a line:
 *
 *   mac | address | type | stype | version | used | mesh name | mesh password | groups | gatt
 *
 * (gatt, optional: "new", the default, or "new2", the two service layouts the plug-in knows).
 * While the phone scans, each device in range advertises; connectGatt reaches the device, which
 * offers its GATT services; every packet written to it is decoded (stubs/skytone-jni/skytone.c
 * gives the format) and applied to the devices of its mesh that it names, and the device answers
 * with reads and notifications as the plug-in expects.
 *
 * Addressing: a packet naming (group, address) is for the device at address when address is not
 * 0 (0xFFFF: all), else for the members of group (0xFFFF: all). The connected device relays to
 * the devices in range that share its mesh name and password.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LampMesh {
    static final int VENDOR = 0x0211;
    private static final int ANSWER_DELAY_MS = 20;
    private static final int ADVERTISE_EVERY_MS = 300;
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int GATT_ERROR = 133;
    private static LampMesh current;

    private final List<Lamp> lamps = new ArrayList<>();
    private final Map<BluetoothGatt, GattLink> links = new HashMap<>();
    private final Map<String, BluetoothDevice> devices = new HashMap<>();
    private Handler main;
    private long lastAdvert;

    static LampMesh current() {
        return current;
    }

    public static LampMesh load(File settings) {
        LampMesh mesh = new LampMesh();
        if (!settings.exists()) {
            return mesh;
        }
        try {
            for (String raw : Files.readAllLines(settings.toPath(), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|");
                for (int k = 0; k < f.length; k++) {
                    f[k] = f[k].trim();
                }
                List<Integer> groups = new ArrayList<>();
                for (String g : f[8].split(",")) {
                    if (!g.trim().isEmpty()) {
                        groups.add(Integer.parseInt(g.trim()));
                    }
                }
                mesh.lamps.add(new Lamp(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), Boolean.parseBoolean(f[5]), f[6], f[7], groups,
                        f.length > 9 ? f[9] : "new"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return mesh;
    }

    /** Puts the devices around the phone: each gets its BluetoothDevice, which connects to it. */
    void install(Context app) {
        current = this;
        main = new Handler(Looper.getMainLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (final Lamp lamp : lamps) {
            BluetoothDevice device = adapter.getRemoteDevice(lamp.mac);
            shadowOf(device).setName(lamp.meshName);
            shadowOf(device).setGattConnectionInterceptor(gatt -> connecting(lamp, gatt));
            devices.put(lamp.mac, device);
        }
    }

    public List<Lamp> lamps() {
        return lamps;
    }

    public Lamp lamp(String mac) {
        for (Lamp l : lamps) {
            if (l.mac.equalsIgnoreCase(mac)) {
                return l;
            }
        }
        return null;
    }

    public Lamp lampAt(int addr) {
        for (Lamp l : lamps) {
            if (l.addr == addr) {
                return l;
            }
        }
        return null;
    }

    /** Run by the host as time passes: devices in range advertise while the phone scans. */
    synchronized void pump() {
        long now = System.currentTimeMillis();
        java.util.Set<BluetoothAdapter.LeScanCallback> scans =
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
        if (scans.isEmpty()) {
            lastAdvert = 0;
            return;
        }
        if (now - lastAdvert < ADVERTISE_EVERY_MS) {
            return;
        }
        lastAdvert = now;
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(scans)) {
            for (Lamp lamp : lamps) {
                if (lamp.inRange) {
                    // Every advert reaches the scan callbacks with a fixed signal strength of -50,
                    // whichever device sends it, unlike a real scan, where the strength varies
                    // from packet to packet.
                    cb.onLeScan(devices.get(lamp.mac), -50, advertisement(lamp));
                }
            }
        }
    }

    /** Flags, then the maker's data: the vendor id three times and an OP_ADV packet. */
    static byte[] advertisement(Lamp lamp) {
        byte[] adv = new Packet.Builder(Packet.OP_ADV)
                .i(VENDOR).i(1).i(Integer.parseInt(lamp.mac.replace(":", "").substring(6), 16))
                .i(lamp.type).i(lamp.stype).i(lamp.used ? 1 : 0).i(lamp.version).i(1).i(lamp.addr)
                .i(lamp.used ? meshHash(lamp.meshPassword) : 0).bytes();
        byte[] rec = new byte[3 + 2 + 6 + adv.length];
        rec[0] = 2;
        rec[1] = 1;
        rec[2] = 6;
        rec[3] = (byte) (1 + 6 + adv.length);
        rec[4] = (byte) 0xFF;
        for (int k = 0; k < 3; k++) {
            rec[5 + 2 * k] = (byte) (VENDOR & 0xFF);
            rec[6 + 2 * k] = (byte) (VENDOR >> 8);
        }
        System.arraycopy(adv, 0, rec, 11, adv.length);
        return rec;
    }

    /** How a device tells its mesh in the air: the 16-bit FNV-1a hash that skytone.c uses too. */
    static int meshHash(String meshId) {
        int h = 0x811C9DC5;
        for (byte c : meshId.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (c & 0xFF)) * 16777619;
        }
        return (h ^ (h >>> 16)) & 0xFFFF;
    }

    // ---- the GATT side ----

    /** A device out of range does not answer: the attempt fails as Android reports it. */
    private void connecting(Lamp lamp, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        if (!lamp.inRange) {
            main.postDelayed(() -> shadow.getGattCallback().onConnectionStateChange(gatt, GATT_ERROR,
                    BluetoothProfile.STATE_DISCONNECTED), CONNECT_TIMEOUT_MS);
            return;
        }
        GattLink link = new GattLink(this, lamp, gatt);
        synchronized (this) {
            links.put(gatt, link);
        }
        link.offerServices(shadow);
        later(() -> shadow.notifyConnection(lamp.mac));
    }

    synchronized void disconnected(BluetoothGatt gatt) {
        GattLink link = links.remove(gatt);
        if (link != null) {
            link.loggedIn = false;
        }
    }

    /** A write from the phone (on any thread). */
    void written(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        GattLink link;
        synchronized (this) {
            link = links.get(gatt);
        }
        if (link != null && value != null) {
            synchronized (this) {
                link.written(c, value);
            }
        }
    }

    /** A read from the phone: answered a moment later with what the device has to say. */
    boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        final GattLink link;
        synchronized (this) {
            link = links.get(gatt);
        }
        if (link == null) {
            return false;
        }
        later(() -> link.deliverRead(c));
        return true;
    }

    void later(Runnable r) {
        main.postDelayed(r, ANSWER_DELAY_MS);
    }

    /** The devices of the gateway's mesh that (group, address) names. */
    List<Lamp> targets(Lamp gateway, int group, int address) {
        List<Lamp> out = new ArrayList<>();
        for (Lamp l : lamps) {
            if (l.inMesh(gateway) && l.isTarget(group, address)) {
                out.add(l);
            }
        }
        return out;
    }

    /** The devices of the gateway's mesh. */
    List<Lamp> members(Lamp gateway) {
        return targets(gateway, 0xFFFF, 0);
    }
}
