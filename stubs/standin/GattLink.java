/*
 * Part of the device stand-ins: one GATT connection from the phone to a mesh device, its services
 * and what the device does with each packet written to it.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

class GattLink {
    static final UUID SERVICE_NEW = UUID.fromString("19100d0c-0b0a-0908-0706-050403020100");
    static final UUID SERVICE_NEW2 = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910");
    static final UUID SERVICE_SL = UUID.fromString("19200d0c-0b0a-0908-0706-050403020100");
    static final UUID CHAR_SL = UUID.fromString("19210d0c-0b0a-0908-0706-050403020100");
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int RW = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int UPGRADE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_READ;

    final LampMesh mesh;
    final Lamp lamp;
    final BluetoothGatt gatt;
    private ShadowBluetoothGatt shadow;
    private BluetoothGattCharacteristic notifyChar;
    private UUID notifyUuid;
    private UUID upgradeUuid;
    boolean loggedIn;
    private int addParts;
    /** What a read of each characteristic answers: the device's last answer on it. */
    private final Map<UUID, byte[]> answers = new HashMap<>();

    GattLink(LampMesh mesh, Lamp lamp, BluetoothGatt gatt) {
        this.mesh = mesh;
        this.lamp = lamp;
        this.gatt = gatt;
    }

    /** The services of the device's layout, and the SL command service. */
    void offerServices(ShadowBluetoothGatt shadow) {
        this.shadow = shadow;
        BluetoothGattService main;
        if ("new2".equals(lamp.layout)) {
            main = new BluetoothGattService(SERVICE_NEW2, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyUuid = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1911");
            main.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912"), RW, 0));
            upgradeUuid = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1913");
            main.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1914"), RW, 0));
        } else {
            main = new BluetoothGattService(SERVICE_NEW, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyUuid = UUID.fromString("2b100d0c-0b0a-0908-0706-050403020100");
            main.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("2b110d0c-0b0a-0908-0706-050403020100"), RW, 0));
            upgradeUuid = UUID.fromString("2b120d0c-0b0a-0908-0706-050403020100");
        }
        notifyChar = new BluetoothGattCharacteristic(notifyUuid, NOTIFY, 0);
        main.addCharacteristic(notifyChar);
        main.addCharacteristic(new BluetoothGattCharacteristic(upgradeUuid, UPGRADE, 0));
        BluetoothGattService sl = new BluetoothGattService(SERVICE_SL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        sl.addCharacteristic(new BluetoothGattCharacteristic(CHAR_SL, RW, 0));
        shadow.addDiscoverableService(main);
        shadow.addDiscoverableService(sl);
        shadow.allowCharacteristicNotification(notifyChar);
    }

    // ---- to the phone ----

    private void answer(UUID c, byte[] data) {
        answers.put(c, data);
    }

    void deliverRead(BluetoothGattCharacteristic c) {
        if (!shadow.isConnected()) {
            return;
        }
        byte[] a = answers.get(c.getUuid());
        c.setValue(a == null ? new byte[0] : a);
        shadow.getGattCallback().onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS);
    }

    void notifyPhone(final byte[] data) {
        mesh.later(() -> {
            if (shadow.isConnected()) {
                notifyChar.setValue(data);
                shadow.getGattCallback().onCharacteristicChanged(gatt, notifyChar);
            }
        });
    }

    private void notifyRecords(int op, List<Map<String, Object>> records) {
        Packet.Builder b = new Packet.Builder(op);
        for (Map<String, Object> r : records) {
            b.record(r);
        }
        notifyPhone(b.bytes());
    }

    // ---- from the phone ----

    void written(BluetoothGattCharacteristic c, byte[] value) {
        UUID u = c.getUuid();
        if (u.equals(notifyUuid)) {
            if (loggedIn && value.length == 1 && value[0] == 0x01) {
                notifyOnline();
            }
            return;
        }
        Packet p = Packet.parse(value);
        if (p == null || !p.has(1) || !(p.fields.get(p.op == Packet.OP_LOGIN ? 2 : 0) instanceof String)
                || !lamp.mac.equalsIgnoreCase(p.s(p.op == Packet.OP_LOGIN ? 2 : 0))) {
            return;
        }
        if (p.op == Packet.OP_LOGIN) {
            loggedIn = p.s(0).equals(lamp.meshName) && p.s(1).equals(lamp.meshPassword);
            answer(u, new Packet.Builder(Packet.OP_RSP_LOGIN).i(loggedIn ? 1 : 0).bytes());
        } else if (p.op == Packet.OP_DEV_ADDR || p.op == Packet.OP_ADD) {
            if (loggedIn || !lamp.used) {
                add(u, p);
            }
        } else if (loggedIn) {
            command(p);
        }
    }

    /** Taking a lamp into a mesh: its address, then the mesh name, password and key (0, 1, 2). */
    private void add(UUID u, Packet p) {
        if (p.op == Packet.OP_DEV_ADDR) {
            lamp.addr = p.i(1);
            return;
        }
        addParts |= 1 << p.i(1);
        boolean done = p.i(1) == 2 && addParts == 7;
        if (done) {
            lamp.meshName = p.s(2);
            lamp.meshPassword = p.s(3);
            lamp.used = !Lamp.FACTORY_PASSWORD.equals(lamp.meshPassword);
            addParts = 0;
        }
        answer(u, new Packet.Builder(Packet.OP_RSP_ADD).i(done ? 1 : 0).bytes());
    }

    private void command(Packet p) {
        switch (p.op) {
            case Packet.OP_SET_GROUP:
            case Packet.OP_GROUP_LIST: {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Lamp l : mesh.targets(lamp, 0, p.i(1))) {
                    if (p.op == Packet.OP_GROUP_LIST) {
                        l.groups.clear();
                        for (int g : p.list(3)) {
                            l.groups.add(g);
                        }
                    } else if (p.i(2) == 1) {
                        l.groups.add(p.i(3));
                    } else if (p.i(2) == 0) {
                        l.groups.remove(p.i(3));
                    }
                    out.add(l.groupRecord());
                }
                if (!out.isEmpty()) {
                    notifyRecords(Packet.OP_RECORDS, out);
                }
                break;
            }
            case Packet.OP_GET_STATES: {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Lamp l : mesh.targets(lamp, 0, p.i(1) == 0 ? 0xFFFF : p.i(1))) {
                    out.add(l.record());
                }
                notifyRecords(Packet.OP_RECORDS, out);
                break;
            }
            case Packet.OP_GET_GROUPS: {
                TreeMap<Integer, TreeSet<Integer>> groups = new TreeMap<>();
                for (Lamp l : mesh.members(lamp)) {
                    for (int g : l.groups) {
                        if (p.i(1) == 0xFFFF || p.i(1) == g) {
                            groups.computeIfAbsent(g, k -> new TreeSet<>()).add(l.addr);
                        }
                    }
                }
                for (Map.Entry<Integer, TreeSet<Integer>> g : groups.entrySet()) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("group", g.getKey());
                    r.put("devAddr", new ArrayList<>(g.getValue()));
                    notifyRecords(Packet.OP_RECORDS, List.of(r));
                }
                break;
            }
            default:
                break;
        }
    }

    /** Who of the mesh is online: the devices with the gateway's mesh name and password. */
    private void notifyOnline() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Lamp l : mesh.lamps()) {
            if (l.meshName.equals(lamp.meshName) && l.meshPassword.equals(lamp.meshPassword)) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("devAddr", l.addr);
                r.put("online", l.inRange ? 1 : 0);
                out.add(r);
            }
        }
        notifyRecords(Packet.OP_ONLINE, out);
    }
}
