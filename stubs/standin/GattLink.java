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
    /** A packet sent again (the same sequence number, soon after) is taken once. */
    private static final int REPEAT_WINDOW_MS = 2000;
    private int lastSeq = -1;
    private long lastSeqTime;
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
        if (u.equals(upgradeUuid)) {
            upgrade(Packet.parse(value));
            return;
        }
        if (u.equals(CHAR_SL)) {
            radioReset(u, Packet.parse(value));
            return;
        }
        Packet p = Packet.parse(value);
        long now = System.currentTimeMillis();
        if (p != null && p.seq == lastSeq && now - lastSeqTime < REPEAT_WINDOW_MS) {
            return;
        }
        if (p != null) {
            lastSeq = p.seq;
            lastSeqTime = now;
        }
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
            command(u, p);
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

    private void command(UUID u, Packet p) {
        switch (p.op) {
            case Packet.OP_SS_WRITE:
                for (Lamp l : mesh.targets(lamp, 0, p.i(1))) {
                    sceneNode(l, p);
                }
                break;
            case Packet.OP_SS_DEL:
                for (Lamp l : mesh.targets(lamp, 0, p.i(2))) {
                    int before = l.scenes.size();
                    l.scenes.removeIf(sc -> sceneIs(sc, 3, p.i(3), p.i(4)));
                    notifyPhone(new Packet.Builder(Packet.OP_SS_RSP).i(before - l.scenes.size()).bytes());
                }
                break;
            case Packet.OP_SS_READ:
                for (Lamp l : mesh.targets(lamp, 0, p.i(1))) {
                    readScene(l, p);
                }
                break;
            case Packet.OP_SW_WRITE:
                keyPart(u, p);
                break;
            case Packet.OP_SW_READ:
            case Packet.OP_SW_READ_NEXT: {
                List<Object> key = lamp.keys.getOrDefault(p.i(1) + "/" + p.i(2), List.of(new int[] {0, 0, 0}));
                int part = p.op == Packet.OP_SW_READ ? 0 : p.i(3);
                if (part < key.size()) {
                    Packet.Builder b = new Packet.Builder(Packet.OP_SW_DATA).i(part).i(key.size());
                    Object item = key.get(part);
                    if (item instanceof String) {
                        b.s((String) item);
                    } else {
                        for (int v : (int[]) item) {
                            b.i(v);
                        }
                    }
                    answer(u, b.bytes());
                }
                break;
            }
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
                // one notification a lamp, as a mesh answers
                for (Lamp l : mesh.targets(lamp, 0, p.i(1) == 0 ? 0xFFFF : p.i(1))) {
                    notifyRecords(Packet.OP_RECORDS, List.of(l.record()));
                }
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
            case Packet.OP_TIMER:
            case Packet.OP_SUN:
                for (Lamp l : mesh.targets(lamp, 0, p.i(p.op == Packet.OP_TIMER ? 3 : 2))) {
                    partOf(l, p);
                }
                break;
            case Packet.OP_TIMER_GET:
                for (Lamp l : mesh.targets(lamp, 0, p.i(1))) {
                    Map<String, Object> t = l.timers.get(p.i(3));
                    if (t == null) {
                        notifyPhone(timerData(0, 1, Map.of("index", p.i(3))));
                        continue;
                    }
                    Map<String, Object> first = new LinkedHashMap<>();
                    Map<String, Object> rest = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> e : t.entrySet()) {
                        (first.size() < TIMER_FIRST_PART ? first : rest).put(e.getKey(), e.getValue());
                    }
                    notifyPhone(timerData(0, 0, first));
                    notifyPhone(timerData(1, 0, rest));
                }
                break;
            case Packet.OP_TIMER_DEL:
                for (Lamp l : mesh.targets(lamp, 0, p.i(1))) {
                    result(Packet.FUN_DEL_TIMER, l.timers.remove(p.i(2)) != null ? p.i(2) : -1);
                }
                break;
            case Packet.OP_DEBUG_GET:
                for (Lamp l : mesh.targets(lamp, 0, p.i(1))) {
                    Map<String, Object> first = new LinkedHashMap<>();
                    first.put("devAddr", l.addr);
                    first.put("received", l.state.getOrDefault("signal", 0));
                    Map<String, Object> second = new LinkedHashMap<>();
                    second.put("rssi", -50);
                    second.put("version", l.version);
                    notifyPhone(new Packet.Builder(Packet.OP_DEBUG_DATA).i(0).record(first).bytes());
                    notifyPhone(new Packet.Builder(Packet.OP_DEBUG_DATA).i(1).record(second).bytes());
                }
                break;
            case Packet.OP_ENERGY_GET:
                for (Lamp l : mesh.targets(lamp, 0, p.i(1))) {
                    energy(l, p);
                }
                break;
            case Packet.OP_CAM_SSID:
                if (lamp.type == 0) {
                    camera(u, p);
                }
                break;
            case Packet.OP_CAM_UUID:
                if (lamp.type == 0) {
                    answer(u, camState(Integer.valueOf(1).equals(lamp.state.get("wifi")) ? 1 : 0));
                }
                break;
            case Packet.OP_UTC:
                lamp.state.put("utc", p.i(1));
                break;
            case Packet.OP_FACTORY_RESET:
                for (Lamp l : mesh.targets(lamp, 0, p.i(1))) {
                    l.factoryReset();
                }
                break;
            case Packet.OP_CHECK_MAC:
                lamp.state.put("checkMac", lamp.mac.equalsIgnoreCase(p.s(2)) || lamp.mac.equalsIgnoreCase(p.s(3)) ? 1 : 0);
                break;
            case Packet.OP_CHECK_VER:
                lamp.state.put("checkVer", p.i(1) == lamp.version ? 1 : 0);
                break;
            case Packet.OP_CHECK_TYPE:
                lamp.state.put("checkType", p.i(2) == lamp.type && p.i(3) == lamp.stype ? 1 : 0);
                break;
            case Packet.OP_DYNAMIC:
            case Packet.OP_RELAY:
                for (Lamp l : mesh.targets(lamp, p.i(1), 0)) {
                    control(l, p);
                }
                break;
            default:
                int filter = p.op == Packet.OP_STATE_FILTER || p.op == Packet.OP_DEFAULT_STATE_FILTER ? p.i(7)
                        : p.op == Packet.OP_CURTAIN_MAX ? p.i(6) : p.op == Packet.OP_MUSIC ? p.i(4) : 0;
                if (p.has(3) && p.fields.get(1) instanceof Integer && p.fields.get(2) instanceof Integer) {
                    for (Lamp l : mesh.targets(lamp, p.i(1), p.i(2))) {
                        if (filter == 0 || filter == l.type) {
                            control(l, p);
                        }
                    }
                }
                break;
        }
    }

    /** The firmware image coming in, and how much of it came. */
    private byte[] image;
    private int imageGot;

    /**
     * A packet of a firmware image (offset, image length, bytes). Once the image is whole and its
     * head is right ('F', 'W', type, 0, version), the device runs it: it takes its version.
     */
    private void upgrade(Packet p) {
        if (p == null || p.op != Packet.OP_UPGRADE || !p.has(3)) {
            return;
        }
        if (p.i(0) == 0) {
            image = new byte[p.i(1)];
            imageGot = 0;
        }
        byte[] part = p.b(2);
        if (image == null || p.i(0) != imageGot || imageGot + part.length > image.length) {
            return;
        }
        System.arraycopy(part, 0, image, imageGot, part.length);
        imageGot += part.length;
        if (imageGot == image.length) {
            if (image.length >= 10 && image[0] == 'F' && image[1] == 'W') {
                lamp.version = (image[4] & 0xFF) << 24 | (image[5] & 0xFF) << 16 | (image[6] & 0xFF) << 8 | (image[7] & 0xFF);
            }
            image = null;
        }
    }

    /** The SL command: the radio back to the factory, or the mesh password alone. */
    private void radioReset(UUID u, Packet p) {
        if (p == null || p.op != Packet.OP_RF_RESET || !p.has(1)) {
            return;
        }
        if (p.i(0) != 0) {
            lamp.meshPassword = Lamp.FACTORY_PASSWORD;
            lamp.used = false;
        } else {
            lamp.factoryReset();
        }
        loggedIn = false;
        answer(u, new Packet.Builder(Packet.OP_RF_RESULT).i(1).bytes());
    }

    /** A lamp's rated power: what it uses per hour at full brightness, in Wh. */
    private static final int RATED_WH = 10;
    private static final int ENERGY_VALUES_A_PART = 4;

    /**
     * The electricity a device used, one value a slot (kind 0: an hour, 1: a day, 2: a month)
     * from the date asked, as its brightness makes it, sent in parts.
     */
    private void energy(Lamp l, Packet p) {
        int kind = p.i(2), count = p.i(3);
        java.time.LocalDate from = java.time.LocalDate.of(p.i(4), Math.max(1, p.i(5)), Math.max(1, p.i(6)));
        Object br = l.state.getOrDefault("br", 0);
        int perHour = RATED_WH * (br instanceof Integer ? (Integer) br : 0) / 100;
        List<Integer> values = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            int hours = kind == 0 ? 1 : kind == 1 ? 24 : 24 * from.plusMonths(k).lengthOfMonth();
            values.add(perHour * hours);
        }
        int parts = Math.max(1, (count + ENERGY_VALUES_A_PART - 1) / ENERGY_VALUES_A_PART);
        for (int part = 0; part < parts; part++) {
            notifyPhone(new Packet.Builder(Packet.OP_ENERGY_DATA).i(part).i(parts).i(l.addr).i(kind).i(p.i(4)).i(p.i(5))
                    .i(p.i(6)).list(values.subList(Math.min(count, part * ENERGY_VALUES_A_PART),
                            Math.min(count, (part + 1) * ENERGY_VALUES_A_PART))).bytes());
        }
    }

    /** A camera's Wi-Fi settings coming in: the SSID, the password and its type, its own password. */
    private final List<Packet> camParts = new ArrayList<>();
    private static final int CAM_JOINING_MS = 300;
    private static final int CAM_JOINED_MS = 1500;

    private String camUuid() {
        return "CAM" + lamp.mac.replace(":", "");
    }

    private byte[] camState(int state) {
        return new Packet.Builder(Packet.OP_CAM_STATE).s(camUuid()).i(state).bytes();
    }

    /**
     * A part of a camera's Wi-Fi settings. With the last, the camera joins the network: it can
     * join the home network around it (the phone's Wi-Fi) when open (type 0) or with a password
     * of 8 characters or more.
     */
    private void camera(UUID u, Packet p) {
        if (p.i(1) == 0) {
            camParts.clear();
        }
        if (camParts.size() != p.i(1)) {
            return;
        }
        camParts.add(p);
        answer(u, new Packet.Builder(Packet.OP_CAM_ACK).i(p.i(1)).bytes());
        if (camParts.size() < p.i(2)) {
            return;
        }
        String ssid = camParts.get(0).s(3);
        String pwd = camParts.get(1).s(3);
        boolean joins = AppCanHost.WIFI_SSID.equals(ssid) && (camParts.get(1).i(4) == 0 || pwd.length() >= 8);
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        main.postDelayed(() -> answer(u, camState(0)), CAM_JOINING_MS);
        main.postDelayed(() -> {
            lamp.state.put("ssid", ssid);
            lamp.state.put("wifi", joins ? 1 : 2);
            answer(u, camState(joins ? 1 : 2));
        }, CAM_JOINED_MS);
    }

    /** The scene nodes that came so far, by the device they are for. */
    private final Map<Lamp, List<Object[]>> sceneParts = new HashMap<>();

    /**
     * One node of a scene (packet i of count): the event, a time condition or an operation. With
     * the last, a whole scene replaces the one of the same switch and key; the device tells how
     * many scenes it keeps, or -1 when nodes were missing.
     */
    private void sceneNode(Lamp l, Packet p) {
        if (p.i(2) == 0) {
            sceneParts.put(l, new ArrayList<>());
        }
        List<Object[]> nodes = sceneParts.get(l);
        if (nodes == null || nodes.size() != p.i(2)) {
            sceneParts.remove(l);
            return;
        }
        nodes.add(p.fields.subList(4, p.fields.size()).toArray());
        if (nodes.size() < p.i(3)) {
            return;
        }
        sceneParts.remove(l);
        int result = -1;
        if ((Integer) nodes.get(0)[0] == 0) {
            l.scenes.removeIf(sc -> sceneIs(sc, 3, (Integer) nodes.get(0)[1], (Integer) nodes.get(0)[2]));
            l.scenes.add(nodes);
            result = l.scenes.size();
        }
        notifyPhone(new Packet.Builder(Packet.OP_SS_RSP).i(result).bytes());
    }

    /** Whether a scene is of the switch (how & 1) and of the key (how & 2) asked for. */
    private static boolean sceneIs(List<Object[]> scene, int how, int switchId, int keyId) {
        Object[] event = scene.get(0);
        return ((how & 1) == 0 || (Integer) event[1] == switchId) && ((how & 2) == 0 || (Integer) event[2] == keyId);
    }

    /** Scene number "from" of those asked for (OP_SS_DATA), or that there are none. */
    private void readScene(Lamp l, Packet p) {
        List<List<Object[]>> found = new ArrayList<>();
        for (List<Object[]> sc : l.scenes) {
            if (sceneIs(sc, p.i(3), p.i(4), p.i(5))) {
                found.add(sc);
            }
        }
        int from = p.i(6);
        Packet.Builder b = new Packet.Builder(Packet.OP_SS_DATA).i(found.isEmpty() ? 0 : from).i(found.size());
        if (from < found.size()) {
            List<Object[]> sc = found.get(from);
            for (int k = 1; k <= 3; k++) {
                b.i((Integer) sc.get(0)[k]);
            }
            for (int kind = 1; kind <= 2; kind++) {
                List<Object[]> of = new ArrayList<>();
                for (Object[] n : sc) {
                    if ((Integer) n[0] == kind) {
                        of.add(n);
                    }
                }
                b.i(of.size());
                for (Object[] n : of) {
                    for (int k = 1; k < n.length; k++) {
                        if (n[k] instanceof String) {
                            b.s((String) n[k]);
                        } else {
                            b.i((Integer) n[k]);
                        }
                    }
                }
            }
        } else if (!found.isEmpty()) {
            return;
        }
        notifyPhone(b.bytes());
    }

    /** A switch key being written, a part at a time. */
    private List<Object> keyWriting;

    /**
     * A part of a switch key's commands or scene: the head (kind, target or scene, count), then
     * an entry a part. The device takes the parts in order, answers each with its number, and
     * keeps the key with the last.
     */
    private void keyPart(UUID u, Packet p) {
        int part = p.i(3);
        if (part == 0) {
            keyWriting = new ArrayList<>();
            keyWriting.add(new int[] {p.i(5), p.i(6), p.i(7)});
        } else if (keyWriting != null && keyWriting.size() == part) {
            if (p.fields.get(5) instanceof String) {
                keyWriting.add(p.s(5));
            } else {
                int[] entry = new int[5];
                for (int k = 0; k < 5; k++) {
                    entry[k] = p.i(5 + k);
                }
                keyWriting.add(entry);
            }
        } else {
            return;
        }
        answer(u, new Packet.Builder(Packet.OP_SW_ACK).i(part).bytes());
        if (part == p.i(4) - 1) {
            lamp.keys.put(p.i(1) + "/" + p.i(2), keyWriting);
            keyWriting = null;
        }
    }

    private static byte[] timerData(int part, int end, Map<String, Object> record) {
        return new Packet.Builder(Packet.OP_TIMER_DATA).i(part).i(end).record(record).bytes();
    }

    private void result(int fun, int result) {
        notifyPhone(new Packet.Builder(Packet.OP_RESULT).i(fun).i(result).bytes());
    }

    private static final String[] TIMER_KINDS = {"plain", "flick", "gradual", "trigger"};
    /** A timer's record: index, kind and the six of its time and action come first. */
    private static final int TIMER_FIRST_PART = 8;
    /** The parts of a timer or a place that came so far, by device and command. */
    private final Map<String, Map<String, Object>> parts = new HashMap<>();

    /**
     * One packet of a timer (parts 0 to 2) or of a place (0 to 3). The last part sets it, when
     * the parts before it came; the device then tells the result.
     */
    private void partOf(Lamp l, Packet p) {
        boolean timer = p.op == Packet.OP_TIMER;
        int part = p.i(timer ? 2 : 1);
        String key = l.mac + (timer ? "/timer/" + p.i(1) + "/" + p.i(4) : "/sun");
        Map<String, Object> got = part == 0 ? new LinkedHashMap<>() : parts.get(key);
        if (got == null) {
            return;
        }
        parts.put(key, got);
        if (!timer) {
            got.put(new String[] {"lon", "lat", "gateway", "version"}[part], p.i(3));
            if (part == 3 && got.size() == 4) {
                l.state.put("lon", got.get("lon"));
                l.state.put("lat", got.get("lat"));
                result(Packet.FUN_SET_SUN, 0);
            }
            return;
        }
        String[] names = part == 0
                ? new String[] {"repeat", "hour", "min", p.i(1) == 3 ? "after" : "sec", "act", "target"}
                : part == 1 ? new String[] {"r", "g", "b", "br", p.i(1) == 2 ? "minutes" : "times", "speed"}
                : new String[] {"gateway", "version"};
        if (part == 0) {
            got.put("index", p.i(4));
            got.put("kind", TIMER_KINDS[p.i(1) & 3]);
        }
        for (int k = 5; k < p.fields.size(); k++) {
            got.put(names[k - 5], p.i(k));
        }
        if (part == 2) {
            parts.remove(key);
            got.remove("gateway");
            l.timers.put(p.i(4), got);
            result(Packet.FUN_SET_TIMER, p.i(4));
        }
    }

    /**
     * What a control packet does to one device. A packet "with filter" reaches only the devices
     * of the type it names (0: all). A wall power switch (type 75) reads the red byte of a state
     * packet as its switches: the high nibble picks the switches, the low nibble turns them on.
     */
    private static void control(Lamp l, Packet p) {
        Map<String, Object> s = l.state;
        switch (p.op) {
            case Packet.OP_STATE:
            case Packet.OP_STATE_FILTER:
                if (l.type == 75) {
                    int pick = (p.i(4) >> 4) & 0xF;
                    int sw = (Integer) s.getOrDefault("sw", 0);
                    s.put("sw", (sw & ~pick) | (p.i(4) & pick));
                } else {
                    colour(s, "", p.i(4), p.i(5), p.i(6), p.i(3));
                }
                break;
            case Packet.OP_DEFAULT_STATE:
            case Packet.OP_DEFAULT_STATE_FILTER:
                colour(s, "default", p.i(4), p.i(5), p.i(6), p.i(3));
                break;
            case Packet.OP_DYNAMIC:
                colour(s, "", p.i(2), p.i(3), p.i(4), p.i(5));
                effect(s, "dynamic", "stay", p.i(6), "fade", p.i(7));
                break;
            case Packet.OP_RELAY:
                colour(s, "", p.i(2), p.i(3), p.i(4), p.i(5));
                s.put("relay", p.i(6));
                break;
            case Packet.OP_MOSQUITO:
                s.put("mosquito", p.i(3));
                break;
            case Packet.OP_RAINBOW:
                s.put("br", p.i(3));
                effect(s, "rainbow", "speed", p.i(4), "mode", p.i(5), "loop", p.i(6));
                break;
            case Packet.OP_FLICKER:
                s.put("flicker", List.of(p.i(3), p.i(4), p.i(5), p.i(6), p.i(7), p.i(8), p.i(9), p.i(10)));
                effect(s, "flicker", "speed", p.i(11), "loop", p.i(12));
                break;
            case Packet.OP_GRADIENT:
                colour(s, "", p.i(3), p.i(4), p.i(5), p.i(6));
                effect(s, "gradient", "interval", p.i(7));
                break;
            case Packet.OP_EFFECT:
                s.put("special", p.i(3));
                s.put("args", List.of(p.i(4), p.i(5), p.i(6)));
                break;
            case Packet.OP_FINDME:
                s.put("findme", List.of(p.i(3), p.i(4)));
                break;
            case Packet.OP_WALL_BR:
                s.put("br", p.i(3));
                break;
            case Packet.OP_CURTAIN_MAX:
                if (l.type == 1) {
                    s.put("maxIn", p.i(4));
                    s.put("maxOut", p.i(5));
                } else {
                    s.put("speakerMode", p.i(3));
                    s.put("speakerData", p.i(4));
                }
                break;
            case Packet.OP_UDIMMER_ONOFF:
                s.put("on", p.i(3));
                break;
            case Packet.OP_UDIMMER_ROLLBACK:
                s.put("on", Integer.valueOf(1).equals(s.get("on")) ? 0 : 1);
                break;
            case Packet.OP_SIGNAL:
                s.put("signal", p.i(3) != 0 ? 0 : (Integer) s.getOrDefault("signal", 0) + 1);
                break;
            case Packet.OP_MUSIC:
                s.put("level", p.i(3));
                s.put("br", p.i(3) * 100 / 255);
                break;
            default:
                break;
        }
    }

    private static void colour(Map<String, Object> s, String prefix, int r, int g, int b, int br) {
        s.put(prefix.isEmpty() ? "r" : prefix + "R", r);
        s.put(prefix.isEmpty() ? "g" : prefix + "G", g);
        s.put(prefix.isEmpty() ? "b" : prefix + "B", b);
        s.put(prefix.isEmpty() ? "br" : prefix + "Br", br);
    }

    /** The effect a device runs, by name, with its arguments (name, value pairs). */
    private static void effect(Map<String, Object> s, String name, Object... args) {
        s.put("effect", name);
        for (int k = 0; k < args.length; k += 2) {
            s.put((String) args[k], args[k + 1]);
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
