/*
 * Part of the device stand-ins: one mesh device (a lamp, switch, curtain, dimmer, camera...) as
 * named in the settings file. It keeps what the packets it gets set, and reports it as a record.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Lamp {
    /** The mesh password of a lamp that no mesh has taken yet. */
    static final String FACTORY_PASSWORD = "123";
    static final String FACTORY_NAME = "Smart Light";

    final String mac;
    final int type;
    final int stype;
    final String layout;
    final int factoryAddr;
    final int factoryVersion;
    public int addr;
    public int version;
    public boolean used;
    public String meshName;
    public String meshPassword;
    public boolean inRange = true;
    public final TreeSet<Integer> groups = new TreeSet<>();
    /** Its timers by index: each the record getTimer reads back. */
    public final Map<Integer, Map<String, Object>> timers = new TreeMap<>();
    /**
     * The scenes written to it: each the list of its nodes as they came, the event first (a node:
     * its kind and values, an operation also its data text).
     */
    public final List<List<Object[]>> scenes = new ArrayList<>();
    /** Each switch key's commands or scene, by "key/function": the head, then the entries. */
    public final Map<String, List<Object>> keys = new LinkedHashMap<>();
    /** What the packets set: colour, brightness, effects, switches, curtain... by name. */
    public final Map<String, Object> state = new LinkedHashMap<>();

    Lamp(String mac, int addr, int type, int stype, int version, boolean used, String name, String password,
            List<Integer> groups, String layout) {
        this.mac = mac.toUpperCase();
        this.addr = this.factoryAddr = addr;
        this.type = type;
        this.stype = stype;
        this.version = this.factoryVersion = version;
        this.used = used;
        this.meshName = name;
        this.meshPassword = password;
        this.groups.addAll(groups);
        this.layout = layout;
        clearState();
    }

    /** A wall power switch (type 75) starts with its switches off; others with white light. */
    private void clearState() {
        state.clear();
        if (type == 75) {
            state.put("sw", 0);
            return;
        }
        state.put("r", 255);
        state.put("g", 255);
        state.put("b", 255);
        state.put("br", 100);
    }

    /** Whether this lamp is in the mesh that a gateway with these credentials belongs to. */
    boolean inMesh(Lamp gateway) {
        return inRange && meshName.equals(gateway.meshName) && meshPassword.equals(gateway.meshPassword);
    }

    /** Whether a packet for (group, address) is meant for this lamp (see LampMesh). */
    boolean isTarget(int group, int address) {
        if (address != 0) {
            return address == 0xFFFF || address == addr;
        }
        return group == 0xFFFF || groups.contains(group);
    }

    /** Back to how it left the factory: no mesh, no groups, first address and state. */
    void factoryReset() {
        used = false;
        meshName = FACTORY_NAME;
        meshPassword = FACTORY_PASSWORD;
        groups.clear();
        timers.clear();
        scenes.clear();
        keys.clear();
        addr = factoryAddr;
        clearState();
    }

    /** Its state record, as getDevList reports it. */
    Map<String, Object> record() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("devAddr", addr);
        r.put("mac", mac.toLowerCase());
        r.put("type", type);
        r.put("version", version);
        r.put("online", 1);
        r.putAll(state);
        return r;
    }

    Map<String, Object> groupRecord() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("devAddr", addr);
        r.put("groups", new ArrayList<>(groups));
        return r;
    }

    public Object get(String key) {
        return state.get(key);
    }
}
