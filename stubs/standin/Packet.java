/*
 * Part of the device stand-ins: the packet format of stubs/skytone-jni/skytone.c (written at its
 * top), read and written on the device side. A packet is an opcode, a sequence number and a run
 * of fields: 'i' int, 's' text, 'b' bytes. A record (a lamp's state, a group, who is online) is a 'b' field holding a
 * run of name ('s') and value fields.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Packet {
    // opcodes, as in skytone.c
    static final int OP_ADV = 0x01;
    static final int OP_LOGIN = 0x10, OP_DEV_ADDR = 0x11, OP_ADD = 0x12, OP_SET_GROUP = 0x13, OP_GROUP_LIST = 0x14,
            OP_GET_STATES = 0x15, OP_GET_GROUPS = 0x16;
    static final int OP_STATE = 0x20, OP_DEFAULT_STATE = 0x21, OP_STATE_FILTER = 0x22, OP_DEFAULT_STATE_FILTER = 0x23,
            OP_DYNAMIC = 0x24, OP_RELAY = 0x25, OP_MOSQUITO = 0x26, OP_RAINBOW = 0x27, OP_FLICKER = 0x28,
            OP_GRADIENT = 0x29, OP_EFFECT = 0x2A, OP_FINDME = 0x2B, OP_WALL_BR = 0x2C, OP_CURTAIN_MAX = 0x2D,
            OP_UDIMMER_ONOFF = 0x2E, OP_UDIMMER_ROLLBACK = 0x2F, OP_UTC = 0x30, OP_FACTORY_RESET = 0x31,
            OP_CHECK_MAC = 0x32, OP_CHECK_VER = 0x33, OP_CHECK_TYPE = 0x34, OP_SIGNAL = 0x35, OP_MUSIC = 0x36;
    static final int OP_TIMER = 0x40, OP_TIMER_GET = 0x41, OP_TIMER_DEL = 0x42, OP_SUN = 0x43;
    static final int OP_SS_WRITE = 0x50, OP_SS_DEL = 0x51, OP_SS_READ = 0x52,
            OP_SW_READ = 0x58, OP_SW_READ_NEXT = 0x59, OP_SW_WRITE = 0x5A;
    static final int OP_UPGRADE = 0x60, OP_RF_RESET = 0x61, OP_DEBUG_GET = 0x62, OP_ENERGY_GET = 0x63,
            OP_CAM_SSID = 0x64, OP_CAM_UUID = 0x65;
    static final int OP_RSP_LOGIN = 0x80, OP_RSP_ADD = 0x81, OP_RECORDS = 0x82, OP_ONLINE = 0x83, OP_RESULT = 0x84,
            OP_TIMER_DATA = 0x85, OP_SS_RSP = 0x86, OP_SS_DATA = 0x87, OP_SW_DATA = 0x88, OP_SW_ACK = 0x89,
            OP_RF_RESULT = 0x8A, OP_DEBUG_DATA = 0x8B, OP_ENERGY_DATA = 0x8C, OP_CAM_ACK = 0x8D, OP_CAM_STATE = 0x8E;
    /** The commands whose OP_RESULT the phone asks for (ELBtDev's DEV_*_FUN). */
    static final int FUN_SET_TIMER = 12, FUN_DEL_TIMER = 14, FUN_SET_SUN = 16;

    private static int sequence;
    final int op;
    final int seq;
    final List<Object> fields;

    private Packet(int op, int seq, List<Object> fields) {
        this.op = op;
        this.seq = seq;
        this.fields = fields;
    }

    /** The packet in data, or null when it is not one. */
    static Packet parse(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        List<Object> fields = parseFields(data, 2);
        return fields == null ? null : new Packet(data[0] & 0xFF, data[1] & 0xFF, fields);
    }

    private static List<Object> parseFields(byte[] d, int pos) {
        List<Object> out = new ArrayList<>();
        while (pos < d.length) {
            int tag = d[pos];
            if (tag == 'i' && pos + 5 <= d.length) {
                out.add((d[pos + 1] & 0xFF) << 24 | (d[pos + 2] & 0xFF) << 16 | (d[pos + 3] & 0xFF) << 8 | (d[pos + 4] & 0xFF));
                pos += 5;
            } else if (tag == 's' && pos + 2 <= d.length && pos + 2 + (d[pos + 1] & 0xFF) <= d.length) {
                int n = d[pos + 1] & 0xFF;
                out.add(new String(d, pos + 2, n, StandardCharsets.UTF_8));
                pos += 2 + n;
            } else if (tag == 'b' && pos + 3 <= d.length) {
                int n = (d[pos + 1] & 0xFF) << 8 | (d[pos + 2] & 0xFF);
                if (pos + 3 + n > d.length) {
                    return null;
                }
                byte[] b = new byte[n];
                System.arraycopy(d, pos + 3, b, 0, n);
                out.add(b);
                pos += 3 + n;
            } else {
                return null;
            }
        }
        return out;
    }

    int i(int index) {
        return (Integer) fields.get(index);
    }

    String s(int index) {
        return (String) fields.get(index);
    }

    byte[] b(int index) {
        return (byte[]) fields.get(index);
    }

    /** A 'b' field read as 16-bit big-endian items. */
    int[] list(int index) {
        byte[] b = b(index);
        int[] v = new int[b.length / 2];
        for (int k = 0; k < v.length; k++) {
            v[k] = (b[2 * k] & 0xFF) << 8 | (b[2 * k + 1] & 0xFF);
        }
        return v;
    }

    boolean has(int count) {
        return fields.size() >= count;
    }

    /** Writes a packet. */
    static final class Builder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Builder(int op) {
            out.write(op);
            out.write(++sequence);
        }

        Builder i(int v) {
            out.write('i');
            out.write(v >>> 24);
            out.write(v >>> 16);
            out.write(v >>> 8);
            out.write(v);
            return this;
        }

        Builder s(String text) {
            byte[] t = text.getBytes(StandardCharsets.UTF_8);
            out.write('s');
            out.write(t.length);
            out.write(t, 0, t.length);
            return this;
        }

        Builder b(byte[] data) {
            out.write('b');
            out.write(data.length >>> 8);
            out.write(data.length);
            out.write(data, 0, data.length);
            return this;
        }

        Builder list(Iterable<Integer> items) {
            ByteArrayOutputStream l = new ByteArrayOutputStream();
            for (int v : items) {
                l.write(v >>> 8);
                l.write(v);
            }
            return b(l.toByteArray());
        }

        /** A record: each entry's name, then its value (Integer, String or a list of Integer). */
        @SuppressWarnings("unchecked")
        Builder record(Map<String, Object> entries) {
            Builder r = new Builder(0);
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                r.s(e.getKey());
                Object v = e.getValue();
                if (v instanceof Integer) {
                    r.i((Integer) v);
                } else if (v instanceof String) {
                    r.s((String) v);
                } else {
                    r.list((Iterable<Integer>) v);
                }
            }
            byte[] body = r.bytes();
            byte[] fields = new byte[body.length - 2];
            System.arraycopy(body, 2, fields, 0, fields.length);
            return b(fields);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
