/*
 * Stand-in for libskytone-jni, the lamp maker's native library, which cannot be had. It implements
 * the natives of com.mivato.ELBtBridge that the plug-in calls, over a packet format of its own.
 *
 * Packet format (every packet this file builds or parses, and every advertisement and answer of
 * the device stand-ins in stubs/standin):
 *
 *   byte 0     opcode (OP_* below)
 *   byte 1     sequence number: one more for each packet a side builds (wrapping at 256), so that
 *              a device takes a packet the phone sends several times once
 *   then       fields, each a tag byte and its value:
 *                'i'  a 32-bit signed integer, big-endian (a double travels as round(value * 1e6))
 *                's'  a 1-byte length, then that many bytes of UTF-8 text
 *                'b'  a 2-byte big-endian length, then that many bytes
 *
 * A builder writes its opcode and then every argument it gets, in the order of its parameters,
 * texts as 's' and arrays as 'b' (int arrays as 16-bit big-endian items). A parser checks the
 * opcode of what a device sent and decodes its fields.
 *
 * An advertisement carries the vendor id three times (little-endian) before an OP_ADV packet.
 * A record that a device reports (a lamp's state, a group, who is online) travels as one 'b'
 * field holding a run of fields: each an 's' name followed by its 'i' value, its 's' text or its
 * 'b' list of 16-bit items. Parsers give records to the plug-in as JSON objects.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

/* ---- opcodes ---- */
enum {
    OP_ADV = 0x01,
    /* phone to device */
    OP_LOGIN = 0x10, OP_DEV_ADDR = 0x11, OP_ADD = 0x12, OP_SET_GROUP = 0x13, OP_GROUP_LIST = 0x14,
    OP_GET_STATES = 0x15, OP_GET_GROUPS = 0x16,
    OP_STATE = 0x20, OP_DEFAULT_STATE = 0x21, OP_STATE_FILTER = 0x22, OP_DEFAULT_STATE_FILTER = 0x23,
    OP_DYNAMIC = 0x24, OP_RELAY = 0x25, OP_MOSQUITO = 0x26, OP_RAINBOW = 0x27, OP_FLICKER = 0x28,
    OP_GRADIENT = 0x29, OP_EFFECT = 0x2A, OP_FINDME = 0x2B, OP_WALL_BR = 0x2C, OP_CURTAIN_MAX = 0x2D,
    OP_UDIMMER_ONOFF = 0x2E, OP_UDIMMER_ROLLBACK = 0x2F, OP_UTC = 0x30, OP_FACTORY_RESET = 0x31,
    OP_CHECK_MAC = 0x32, OP_CHECK_VER = 0x33, OP_CHECK_TYPE = 0x34, OP_SIGNAL = 0x35, OP_MUSIC = 0x36,
    OP_TIMER = 0x40, OP_TIMER_GET = 0x41, OP_TIMER_DEL = 0x42, OP_SUN = 0x43,
    OP_SS_WRITE = 0x50, OP_SS_DEL = 0x51, OP_SS_READ = 0x52,
    OP_SW_READ = 0x58, OP_SW_READ_NEXT = 0x59, OP_SW_WRITE = 0x5A,
    OP_UPGRADE = 0x60, OP_RF_RESET = 0x61, OP_DEBUG_GET = 0x62, OP_ENERGY_GET = 0x63, OP_CAM_SSID = 0x64,
    OP_CAM_UUID = 0x65,
    /* phone to phone over the LAN */
    OP_NET = 0x70, OP_NET_LOGIN = 0x71, OP_NET_LOGIN_RSP = 0x72, OP_NET_REQ = 0x73, OP_NET_RSP = 0x74,
    /* device to phone */
    OP_RSP_LOGIN = 0x80, OP_RSP_ADD = 0x81, OP_RECORDS = 0x82, OP_ONLINE = 0x83, OP_RESULT = 0x84,
    OP_TIMER_DATA = 0x85, OP_SS_RSP = 0x86, OP_SS_DATA = 0x87, OP_SW_DATA = 0x88, OP_SW_ACK = 0x89,
    OP_RF_RESULT = 0x8A, OP_DEBUG_DATA = 0x8B, OP_ENERGY_DATA = 0x8C, OP_CAM_ACK = 0x8D, OP_CAM_STATE = 0x8E
};

/* the kinds of timer, and the commands whose result OP_RESULT tells (LastCmdRst's third argument) */
enum { TIMER_PLAIN = 0, TIMER_FLICK = 1, TIMER_GRADUAL = 2, TIMER_TRIGGER = 3 };

/* the advertisement's elements, in order (manuElem's keys 1 to 10) */
enum { ADV_FACTURE = 1, ADV_MESHPRO, ADV_MACADDR, ADV_PRODUCT, ADV_TYPE, ADV_USED, ADV_VERSION, ADV_STATUS,
       ADV_DEVADDR, ADV_MESHNET };

/* ---- a packet being built ---- */
typedef struct {
    unsigned char *b;
    int len, cap;
} pkt;

static void put(pkt *p, const void *data, int n) {
    if (p->len + n > p->cap) {
        p->cap = (p->len + n) * 2 + 32;
        p->b = realloc(p->b, p->cap);
    }
    memcpy(p->b + p->len, data, n);
    p->len += n;
}

static void put_u8(pkt *p, int v) {
    unsigned char c = (unsigned char)v;
    put(p, &c, 1);
}

static unsigned char sequence;

static pkt begin(int op) {
    pkt p = {0, 0, 0};
    put_u8(&p, op);
    put_u8(&p, ++sequence);
    return p;
}

static void put_int(pkt *p, int32_t v) {
    unsigned char c[5] = {'i', (unsigned char)(v >> 24), (unsigned char)(v >> 16), (unsigned char)(v >> 8), (unsigned char)v};
    put(p, c, 5);
}

static void put_text(pkt *p, const char *s) {
    int n = s ? (int)strlen(s) : 0;
    if (n > 255) n = 255;
    put_u8(p, 's');
    put_u8(p, n);
    put(p, s ? s : "", n);
}

static void put_bytes(pkt *p, const unsigned char *d, int n) {
    put_u8(p, 'b');
    put_u8(p, n >> 8);
    put_u8(p, n);
    put(p, d, n);
}

/* ---- Java helpers ---- */
static void put_jstr(JNIEnv *env, pkt *p, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, 0) : 0;
    put_text(p, c);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void put_jints(JNIEnv *env, pkt *p, jintArray a) {
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    unsigned char *d = malloc(n * 2 + 1);
    jint *v = n ? (*env)->GetIntArrayElements(env, a, 0) : 0;
    for (int i = 0; i < n; i++) {
        d[2 * i] = (unsigned char)(v[i] >> 8);
        d[2 * i + 1] = (unsigned char)v[i];
    }
    if (v) (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
    put_bytes(p, d, n * 2);
    free(d);
}

/* the packet as a Java byte array; the packet is kept */
static jbyteArray copy_out(JNIEnv *env, const pkt *p) {
    jbyteArray r = (*env)->NewByteArray(env, p->len);
    (*env)->SetByteArrayRegion(env, r, 0, p->len, (jbyte *)p->b);
    return r;
}

/* the packet as a Java byte array; the packet is freed */
static jbyteArray finish(JNIEnv *env, pkt *p) {
    jbyteArray r = copy_out(env, p);
    free(p->b);
    return r;
}

static jstring jtext(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : 0;
}

/* ---- a packet being read ---- */
typedef struct {
    const unsigned char *b;
    int len, pos;
    jbyteArray src;
    jbyte *raw;
} rd;

static rd open_rd(JNIEnv *env, jbyteArray a) {
    rd r = {0, 0, 2, a, 0};
    if (!a) return r;
    r.len = (*env)->GetArrayLength(env, a);
    r.raw = (*env)->GetByteArrayElements(env, a, 0);
    r.b = (const unsigned char *)r.raw;
    return r;
}

static void close_rd(JNIEnv *env, rd *r) {
    if (r->raw) (*env)->ReleaseByteArrayElements(env, r->src, r->raw, JNI_ABORT);
    r->raw = 0;
}

static int op_of(rd *r) {
    return r->len > 0 ? r->b[0] : -1;
}

/* the tag of the next field, or 0 at the end */
static int peek(rd *r) {
    return r->pos < r->len ? r->b[r->pos] : 0;
}

static int get_int(rd *r, int32_t *v) {
    if (r->pos + 5 > r->len || r->b[r->pos] != 'i') return 0;
    const unsigned char *c = r->b + r->pos + 1;
    *v = (int32_t)((uint32_t)c[0] << 24 | (uint32_t)c[1] << 16 | (uint32_t)c[2] << 8 | c[3]);
    r->pos += 5;
    return 1;
}

/* copies a text field into out (size n); returns its length or -1 */
static int get_text(rd *r, char *out, int n) {
    if (r->pos + 2 > r->len || r->b[r->pos] != 's') return -1;
    int l = r->b[r->pos + 1];
    if (r->pos + 2 + l > r->len) return -1;
    int k = l < n - 1 ? l : n - 1;
    memcpy(out, r->b + r->pos + 2, k);
    out[k] = 0;
    r->pos += 2 + l;
    return l;
}

/* points at a byte field; returns its length or -1 */
static int get_bytes(rd *r, const unsigned char **d) {
    if (r->pos + 3 > r->len || r->b[r->pos] != 'b') return -1;
    int l = r->b[r->pos + 1] << 8 | r->b[r->pos + 2];
    if (r->pos + 3 + l > r->len) return -1;
    *d = r->b + r->pos + 3;
    r->pos += 3 + l;
    return l;
}

/* ---- growing text ---- */
typedef struct {
    char *s;
    int len, cap;
} str;

static void add(str *t, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void add(str *t, const char *fmt, ...) {
    va_list ap;
    for (;;) {
        int room = t->cap - t->len;
        va_start(ap, fmt);
        int n = vsnprintf(t->s ? t->s + t->len : 0, room > 0 ? room : 0, fmt, ap);
        va_end(ap);
        if (n < room) {
            t->len += n;
            return;
        }
        t->cap = (t->len + n) * 2 + 64;
        t->s = realloc(t->s, t->cap);
    }
}

/* Joins two JSON objects into one (a's members, then b's), frees both; null unless both were made. */
static jstring join_objects(JNIEnv *env, int made, str *a, str *b) {
    jstring out = 0;
    if (made) {
        a->len--; /* drop the first object's closing brace and the second's opening one */
        add(a, "%s%s", b->len > 2 ? "," : "", b->s + 1);
        out = jtext(env, a->s);
    }
    free(a->s);
    free(b->s);
    return out;
}

static jstring take(JNIEnv *env, str *t) {
    jstring r = jtext(env, t->s ? t->s : "");
    free(t->s);
    t->s = 0;
    t->len = t->cap = 0;
    return r;
}

/* ---- hashes ---- */
static uint32_t fnv(uint32_t h, const char *s) {
    for (; s && *s; s++) h = (h ^ (unsigned char)*s) * 16777619u;
    return h;
}

#define FNV_START 2166136261u
#define FN(name) Java_com_mivato_ELBtBridge_##name
#define SELF JNIEnv *env, jobject self

/* The broadcast form of a mesh id: a 16-bit hash of its text, so that a mesh can be told in an
 * advertisement or a LAN announcement without giving the id itself. */
JNIEXPORT jint JNICALL FN(hashMeshIdToBroadcast)(SELF, jstring id) {
    const char *c = id ? (*env)->GetStringUTFChars(env, id, 0) : 0;
    uint32_t h = fnv(FNV_START, c);
    if (c) (*env)->ReleaseStringUTFChars(env, id, c);
    return (jint)((h ^ (h >> 16)) & 0xFFFF);
}

/* A house id made from the Wi-Fi network the phone is on: gateway, SSID and BSSID head. */
JNIEXPORT jint JNICALL FN(getHouseID)(SELF, jstring gateway, jstring ssid, jstring bssid) {
    jstring parts[3] = {gateway, ssid, bssid};
    uint32_t h = FNV_START;
    for (int i = 0; i < 3; i++) {
        const char *c = parts[i] ? (*env)->GetStringUTFChars(env, parts[i], 0) : 0;
        h = fnv(h, c);
        h = fnv(h, "|");
        if (c) (*env)->ReleaseStringUTFChars(env, parts[i], c);
    }
    return (jint)(h & 0x7FFFFFFF);
}

/* ---- builders ---- */

/* a packet: opcode, the device text (a mac), then n ints */
static jbyteArray build(JNIEnv *env, int op, jstring mac, int n, ...) {
    pkt p = begin(op);
    put_jstr(env, &p, mac);
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++) put_int(&p, va_arg(ap, jint));
    va_end(ap);
    return finish(env, &p);
}

JNIEXPORT jbyteArray JNICALL FN(setTlLoginData)(SELF, jstring name, jstring password, jstring mac) {
    pkt p = begin(OP_LOGIN);
    put_jstr(env, &p, name);
    put_jstr(env, &p, password);
    put_jstr(env, &p, mac);
    return finish(env, &p);
}

JNIEXPORT jbyteArray JNICALL FN(setTlDevAddrData)(SELF, jstring mac, jint addr) {
    return build(env, OP_DEV_ADDR, mac, 1, addr);
}

/* part index of the add: 0 name, 1 password, 2 key; each part carries them all */
JNIEXPORT jbyteArray JNICALL FN(setTlAddData)(SELF, jstring mac, jint index, jstring name, jstring password,
                                              jstring ltk) {
    pkt p = begin(OP_ADD);
    put_jstr(env, &p, mac);
    put_int(&p, index);
    put_jstr(env, &p, name);
    put_jstr(env, &p, password);
    put_jstr(env, &p, ltk);
    return finish(env, &p);
}

JNIEXPORT jbyteArray JNICALL FN(setSendGroupIDData)(SELF, jstring mac, jint addr, jint op, jint group) {
    return build(env, OP_SET_GROUP, mac, 3, addr, op, group);
}

/* no list (null) is an empty one */
JNIEXPORT jbyteArray JNICALL FN(setGrplist)(SELF, jstring mac, jint addr, jint gateway, jintArray groups) {
    pkt p = begin(OP_GROUP_LIST);
    put_jstr(env, &p, mac);
    put_int(&p, addr);
    put_int(&p, gateway);
    put_jints(env, &p, groups);
    return finish(env, &p);
}

JNIEXPORT jbyteArray JNICALL FN(setSendGetNetGroupData)(SELF, jstring mac, jint addr) {
    return build(env, OP_GET_STATES, mac, 1, addr);
}

JNIEXPORT jbyteArray JNICALL FN(setGetGrp)(SELF, jstring mac, jint group, jint reserved) {
    return build(env, OP_GET_GROUPS, mac, 2, group, reserved);
}

/* The packet addressed to the device at mac: its first text field (the device) becomes mac. */
JNIEXPORT jbyteArray JNICALL FN(encPkt)(SELF, jstring mac, jbyteArray packet) {
    rd r = open_rd(env, packet);
    if (r.len == 0) {
        close_rd(env, &r);
        return 0;
    }
    pkt p = begin(op_of(&r));
    p.b[1] = r.len > 1 ? r.b[1] : 0;
    int replaced = 0;
    while (peek(&r)) {
        int start = r.pos;
        if (!replaced && peek(&r) == 's') {
            char skip[256];
            if (get_text(&r, skip, sizeof skip) < 0) break;
            put_jstr(env, &p, mac);
            replaced = 1;
            continue;
        }
        int32_t v;
        const unsigned char *d;
        char t[256];
        if (!get_int(&r, &v) && get_bytes(&r, &d) < 0 && get_text(&r, t, sizeof t) < 0) break;
        put(&p, r.b + start, r.pos - start);
    }
    close_rd(env, &r);
    return finish(env, &p);
}

/* ---- parsers ---- */

/* the first int of a packet of opcode op; otherwise for any other packet */
static int32_t first_int(JNIEnv *env, jbyteArray data, int op, int32_t otherwise) {
    rd r = open_rd(env, data);
    int32_t v;
    if (op_of(&r) != op || !get_int(&r, &v)) v = otherwise;
    close_rd(env, &r);
    return v;
}

JNIEXPORT jint JNICALL FN(rspTlLogin)(SELF, jstring mac, jbyteArray data) {
    return first_int(env, data, OP_RSP_LOGIN, 0);
}

JNIEXPORT jint JNICALL FN(rspTlAdd)(SELF, jstring mac, jbyteArray data) {
    return first_int(env, data, OP_RSP_ADD, 0);
}

/* The element key (ADV_*) of the maker's data in an advertisement: vendor id, an OP_ADV packet. */
JNIEXPORT jint JNICALL FN(manuElem)(SELF, jbyteArray manu, jint key) {
    rd r = open_rd(env, manu);
    int32_t v = 0, found = 0;
    if (r.len > 3 && r.b[2] == OP_ADV) {
        r.pos = 4;
        for (int k = 1; k <= key && get_int(&r, &v); k++) found = (k == key);
    }
    close_rd(env, &r);
    return found ? v : 0;
}

static void json_text(str *t, const char *s) {
    add(t, "\"");
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') add(t, "\\%c", *s);
        else add(t, "%c", *s);
    }
    add(t, "\"");
}

/* one record (the bytes of a 'b' field) as a JSON object */
static int record_json(str *t, const unsigned char *d, int n) {
    rd r = {d, n, 0, 0, 0};
    char name[64], text[256];
    add(t, "{");
    for (int first = 1; peek(&r); first = 0) {
        if (get_text(&r, name, sizeof name) < 0) return 0;
        add(t, "%s\"%s\":", first ? "" : ",", name);
        int32_t v;
        const unsigned char *l;
        int len;
        if (get_int(&r, &v)) {
            add(t, "%d", v);
        } else if (get_text(&r, text, sizeof text) >= 0) {
            json_text(t, text);
        } else if ((len = get_bytes(&r, &l)) >= 0) {
            add(t, "[");
            for (int k = 0; k + 1 < len; k += 2) add(t, "%s%d", k ? "," : "", l[k] << 8 | l[k + 1]);
            add(t, "]");
        } else {
            return 0;
        }
    }
    add(t, "}");
    return 1;
}

/* the records of a packet of opcode op, as JSON objects joined by commas; 0 for another opcode */
static int records_json(JNIEnv *env, jbyteArray data, int op, str *t) {
    rd r = open_rd(env, data);
    int ok = op_of(&r) == op;
    const unsigned char *d;
    int n;
    for (int first = 1; ok && peek(&r); first = 0) {
        ok = (n = get_bytes(&r, &d)) >= 0;
        if (ok && !first) add(t, ",");
        ok = ok && record_json(t, d, n);
    }
    close_rd(env, &r);
    if (!ok) {
        free(t->s);
        t->s = 0;
    }
    return ok;
}

/* The states, groups or group lists a device reports, as JSON text; null for other packets. */
JNIEXPORT jbyteArray JNICALL FN(setRtnDevListParseData)(SELF, jstring mac, jbyteArray data, jint len) {
    str t = {0, 0, 0};
    if (!records_json(env, data, OP_RECORDS, &t)) return 0;
    pkt p = {(unsigned char *)t.s, t.len, t.cap};
    if (!p.b) put(&p, "", 0);
    return finish(env, &p);
}

/* Who of the mesh is online, as a JSON array; null for any other packet. */
JNIEXPORT jstring JNICALL FN(getOnlineState)(SELF, jstring mac, jbyteArray data) {
    str t = {0, 0, 0};
    add(&t, "[");
    if (!records_json(env, data, OP_ONLINE, &t)) return 0;
    add(&t, "]");
    return take(env, &t);
}

/* ---- control: each names its devices by (group, address), see stubs/standin/LampMesh.java ---- */

JNIEXPORT jbyteArray JNICALL FN(setState2)(SELF, jstring mac, jint group, jint addr, jint br, jint r, jint g, jint b) {
    return build(env, OP_STATE, mac, 6, group, addr, br, r, g, b);
}

JNIEXPORT jbyteArray JNICALL FN(setDefaultState)(SELF, jstring mac, jint group, jint addr, jint br, jint r, jint g,
                                                 jint b) {
    return build(env, OP_DEFAULT_STATE, mac, 6, group, addr, br, r, g, b);
}

JNIEXPORT jbyteArray JNICALL FN(setStateWithFilter)(SELF, jstring mac, jint group, jint addr, jint br, jint r, jint g,
                                                    jint b, jint filter) {
    return build(env, OP_STATE_FILTER, mac, 7, group, addr, br, r, g, b, filter);
}

JNIEXPORT jbyteArray JNICALL FN(setDefaultStateWithFilter)(SELF, jstring mac, jint group, jint addr, jint br, jint r,
                                                           jint g, jint b, jint filter) {
    return build(env, OP_DEFAULT_STATE_FILTER, mac, 7, group, addr, br, r, g, b, filter);
}

JNIEXPORT jbyteArray JNICALL FN(setDynamicState)(SELF, jstring mac, jint group, jint r, jint g, jint b, jint br,
                                                 jint stay, jint fade) {
    return build(env, OP_DYNAMIC, mac, 7, group, r, g, b, br, stay, fade);
}

JNIEXPORT jbyteArray JNICALL FN(setRelayState)(SELF, jstring mac, jint group, jint r, jint g, jint b, jint br, jint sec) {
    return build(env, OP_RELAY, mac, 6, group, r, g, b, br, sec);
}

JNIEXPORT jbyteArray JNICALL FN(setDefindMosquito)(SELF, jstring mac, jint group, jint addr, jint level) {
    return build(env, OP_MOSQUITO, mac, 3, group, addr, level);
}

JNIEXPORT jbyteArray JNICALL FN(setRainbow)(SELF, jstring mac, jint group, jint addr, jint br, jint speed, jint mode,
                                            jint loop) {
    return build(env, OP_RAINBOW, mac, 6, group, addr, br, speed, mode, loop);
}

JNIEXPORT jbyteArray JNICALL FN(setFlicker)(SELF, jstring mac, jint group, jint addr, jint r1, jint g1, jint b1,
                                            jint br1, jint r2, jint g2, jint b2, jint br2, jint speed, jint loop) {
    return build(env, OP_FLICKER, mac, 12, group, addr, r1, g1, b1, br1, r2, g2, b2, br2, speed, loop);
}

JNIEXPORT jbyteArray JNICALL FN(setGradient)(SELF, jstring mac, jint group, jint addr, jint r, jint g, jint b, jint br,
                                             jint interval) {
    return build(env, OP_GRADIENT, mac, 7, group, addr, r, g, b, br, interval);
}

JNIEXPORT jbyteArray JNICALL FN(setSpecialEffects)(SELF, jstring mac, jint group, jint addr, jint effect, jint a1,
                                                   jint a2, jint a3) {
    return build(env, OP_EFFECT, mac, 6, group, addr, effect, a1, a2, a3);
}

JNIEXPORT jbyteArray JNICALL FN(setFindme)(SELF, jstring mac, jint group, jint addr, jint fast, jint time) {
    return build(env, OP_FINDME, mac, 4, group, addr, fast, time);
}

JNIEXPORT jbyteArray JNICALL FN(setWallSwitchBr)(SELF, jstring mac, jint group, jint addr, jint br) {
    return build(env, OP_WALL_BR, mac, 3, group, addr, br);
}

JNIEXPORT jbyteArray JNICALL FN(setMaxValueCurtain)(SELF, jstring mac, jint group, jint addr, jint mode, jint a, jint b,
                                                    jint filter) {
    return build(env, OP_CURTAIN_MAX, mac, 6, group, addr, mode, a, b, filter);
}

JNIEXPORT jbyteArray JNICALL FN(setUdimmerOnOff)(SELF, jstring mac, jint group, jint addr, jint on) {
    return build(env, OP_UDIMMER_ONOFF, mac, 3, group, addr, on);
}

JNIEXPORT jbyteArray JNICALL FN(setUdimmerRollback)(SELF, jstring mac, jint group, jint addr) {
    return build(env, OP_UDIMMER_ROLLBACK, mac, 2, group, addr);
}

JNIEXPORT jbyteArray JNICALL FN(setUTC)(SELF, jstring mac, jint utc) {
    return build(env, OP_UTC, mac, 1, utc);
}

JNIEXPORT jbyteArray JNICALL FN(factoryReset)(SELF, jstring mac, jint addr) {
    return build(env, OP_FACTORY_RESET, mac, 1, addr);
}

JNIEXPORT jbyteArray JNICALL FN(manufCheckMac)(SELF, jstring mac, jint dir, jstring mac1, jstring mac2) {
    pkt p = begin(OP_CHECK_MAC);
    put_jstr(env, &p, mac);
    put_int(&p, dir);
    put_jstr(env, &p, mac1);
    put_jstr(env, &p, mac2);
    return finish(env, &p);
}

JNIEXPORT jbyteArray JNICALL FN(manufCheckVer)(SELF, jstring mac, jint ver, jint svn) {
    return build(env, OP_CHECK_VER, mac, 2, ver, svn);
}

JNIEXPORT jbyteArray JNICALL FN(manufCheckType)(SELF, jstring mac, jint dir, jint type, jint stype) {
    return build(env, OP_CHECK_TYPE, mac, 3, dir, type, stype);
}

JNIEXPORT jbyteArray JNICALL FN(sendPack2Device)(SELF, jstring mac, jint group, jint addr, jint clear) {
    return build(env, OP_SIGNAL, mac, 3, group, addr, clear);
}

JNIEXPORT jbyteArray JNICALL FN(setSendMusicData)(SELF, jstring mac, jint group, jint addr, jint level, jint filter) {
    return build(env, OP_MUSIC, mac, 4, group, addr, level, filter);
}

/* ---- timers and sun: several packets each, the device takes the command with the last ---- */

static jobjectArray packets(JNIEnv *env, pkt *parts, int n) {
    jclass bytes = (*env)->FindClass(env, "[B");
    jobjectArray out = (*env)->NewObjectArray(env, n, bytes, 0);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, out, i, finish(env, &parts[i]));
    return out;
}

/* A timer in three packets: OP_TIMER, the device, kind, part, device address, timer index, then
 * part 0: the time and action (repeat, hour, minute, second, act, target), part 1: the light
 * (colour and the kind's own values), part 2: the gateway address and version. */
static jobjectArray timer(JNIEnv *env, jstring mac, int kind, int addr, int index, int n0, const jint *a0, int n1,
                          const jint *a1, int gateway, int version) {
    pkt parts[3];
    for (int k = 0; k < 3; k++) {
        parts[k] = begin(OP_TIMER);
        put_jstr(env, &parts[k], mac);
        put_int(&parts[k], kind);
        put_int(&parts[k], k);
        put_int(&parts[k], addr);
        put_int(&parts[k], index);
    }
    for (int i = 0; i < n0; i++) put_int(&parts[0], a0[i]);
    for (int i = 0; i < n1; i++) put_int(&parts[1], a1[i]);
    put_int(&parts[2], gateway);
    put_int(&parts[2], version);
    return packets(env, parts, 3);
}

JNIEXPORT jobjectArray JNICALL FN(setTimer)(SELF, jstring mac, jint index, jint repeat, jint hour, jint min, jint sec,
                                            jint act, jint target, jint r, jint g, jint b, jint br, jint addr,
                                            jint gateway, jint version) {
    jint a0[] = {repeat, hour, min, sec, act, target}, a1[] = {r, g, b, br};
    return timer(env, mac, TIMER_PLAIN, addr, index, 6, a0, 4, a1, gateway, version);
}

JNIEXPORT jobjectArray JNICALL FN(setTimerWithGradual)(SELF, jstring mac, jint index, jint repeat, jint hour, jint min,
                                                       jint sec, jint act, jint target, jint r, jint g, jint b, jint br,
                                                       jint minutes, jint addr, jint gateway, jint version) {
    jint a0[] = {repeat, hour, min, sec, act, target}, a1[] = {r, g, b, br, minutes};
    return timer(env, mac, TIMER_GRADUAL, addr, index, 6, a0, 5, a1, gateway, version);
}

JNIEXPORT jobjectArray JNICALL FN(setTimerWithFlick)(SELF, jstring mac, jint index, jint repeat, jint hour, jint min,
                                                     jint act, jint target, jint r, jint g, jint b, jint br,
                                                     jint times, jint speed, jint addr, jint gateway, jint version) {
    jint a0[] = {repeat, hour, min, 0, act, target}, a1[] = {r, g, b, br, times, speed};
    return timer(env, mac, TIMER_FLICK, addr, index, 6, a0, 6, a1, gateway, version);
}

JNIEXPORT jobjectArray JNICALL FN(setTimerWithTriggle)(SELF, jstring mac, jint index, jint repeat, jint hour, jint min,
                                                       jint after, jint act, jint target, jint addr, jint gateway,
                                                       jint version) {
    jint a0[] = {repeat, hour, min, after, act, target};
    return timer(env, mac, TIMER_TRIGGER, addr, index, 6, a0, 0, 0, gateway, version);
}

JNIEXPORT jbyteArray JNICALL FN(getAlarmData)(SELF, jstring mac, jint addr, jint gateway, jint index, jint target) {
    return build(env, OP_TIMER_GET, mac, 4, addr, gateway, index, target);
}

JNIEXPORT jbyteArray JNICALL FN(delAlarmData)(SELF, jstring mac, jint addr, jint index, jint gateway) {
    return build(env, OP_TIMER_DEL, mac, 3, addr, index, gateway);
}

/* The place of a device for sunrise and sunset, in four packets: OP_SUN, the device, part, device
 * address, then part 0: longitude, 1: latitude (both in millionths of a degree), 2: the gateway
 * address, 3: the version. */
JNIEXPORT jobjectArray JNICALL FN(setSunRSData)(SELF, jstring mac, jdouble lon, jdouble lat, jint addr, jint gateway,
                                                jint version) {
    jint share[4] = {(jint)llround(lon * 1e6), (jint)llround(lat * 1e6), gateway, version};
    pkt parts[4];
    for (int k = 0; k < 4; k++) {
        parts[k] = begin(OP_SUN);
        put_jstr(env, &parts[k], mac);
        put_int(&parts[k], k);
        put_int(&parts[k], addr);
        put_int(&parts[k], share[k]);
    }
    return packets(env, parts, 4);
}

/* The result a device gave for command fun (OP_RESULT: fun, result): 0 or more is success; -1
 * when the packet is no result of that command. */
JNIEXPORT jint JNICALL FN(LastCmdRst)(SELF, jstring mac, jbyteArray data, jint fun) {
    rd r = open_rd(env, data);
    int32_t f, result = -1;
    if (op_of(&r) != OP_RESULT || !get_int(&r, &f) || f != fun || !get_int(&r, &result)) result = -1;
    close_rd(env, &r);
    return result;
}

/* A timer's data comes as OP_TIMER_DATA: part, end flag (1: no timer there), then its record. */
static int timer_data(JNIEnv *env, jbyteArray data, int *part, int *end, str *json) {
    rd r = open_rd(env, data);
    int32_t p, e;
    const unsigned char *d;
    int n;
    int ok = op_of(&r) == OP_TIMER_DATA && get_int(&r, &p) && get_int(&r, &e);
    if (ok) {
        *part = p;
        *end = e;
        if (json) ok = (n = get_bytes(&r, &d)) >= 0 && record_json(json, d, n);
    }
    close_rd(env, &r);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(getAlarmDataIsEnd)(SELF, jstring mac, jbyteArray data) {
    int part, end;
    return timer_data(env, data, &part, &end, 0) && end;
}

/* The two parts of a timer's data joined into one JSON object; null unless they are parts 0 and 1. */
JNIEXPORT jstring JNICALL FN(combineAlarmData)(SELF, jstring mac, jbyteArray first, jbyteArray second) {
    str a = {0, 0, 0}, b = {0, 0, 0};
    int p0, p1, e0, e1;
    return join_objects(env, timer_data(env, first, &p0, &e0, &a) && timer_data(env, second, &p1, &e1, &b) &&
                                 p0 == 0 && p1 == 1 && !e0 && !e1, &a, &b);
}

/* ---- scenes: nodes kept in tables here, written to a device in one packet a node ---- */

enum { NODE_EVENT = 0, NODE_CONDITION = 1, NODE_OPERATION = 2 };
/* what SSReadProc tells ELBtDev to do (its ST_SS_* flags) */
enum { SS_CONTINUE_TO_SEND = 0x1, SS_HAS_RETURN = 0x2, SS_OP_FINISH = 0x4, SS_ERROR = 0x100 };

typedef struct {
    int kind;
    int v[5];
    char text[256];
} node;

static node *nodes;
static int node_count;

/* keeps a node; its index (from 1) */
static int keep(int kind, const int *v, int n, const char *text) {
    nodes = realloc(nodes, (node_count + 1) * sizeof(node));
    node *d = &nodes[node_count];
    memset(d, 0, sizeof *d);
    d->kind = kind;
    memcpy(d->v, v, n * sizeof(int));
    if (text) snprintf(d->text, sizeof d->text, "%s", text);
    return ++node_count;
}

static node *node_at(int index, int kind) {
    return index >= 1 && index <= node_count && nodes[index - 1].kind == kind ? &nodes[index - 1] : 0;
}

JNIEXPORT jint JNICALL FN(SSCreateSwitchEvent)(SELF, jint switchId, jint keyId, jint times) {
    int v[] = {switchId, keyId, times};
    return keep(NODE_EVENT, v, 3, 0);
}

JNIEXPORT jint JNICALL FN(SSCreateTimeCondition)(SELF, jint week, jint hour, jint min, jint sec, jint duration) {
    int v[] = {week, hour, min, sec, duration};
    return keep(NODE_CONDITION, v, 5, 0);
}

JNIEXPORT jint JNICALL FN(SSCreateBTOperation)(SELF, jint target, jstring data) {
    const char *c = data ? (*env)->GetStringUTFChars(env, data, 0) : 0;
    int v[] = {target};
    int index = keep(NODE_OPERATION, v, 1, c);
    if (c) (*env)->ReleaseStringUTFChars(env, data, c);
    return index;
}

/* the scene being written: its nodes in the order they go out (the event first) */
static int *write_nodes;
static int write_count;

/* Packs an event with the conditions and operations named; the count of packets, or 0 when a
 * list is missing or names no node of its kind. */
JNIEXPORT jint JNICALL FN(SSSaveEventNodeToBuff)(SELF, jint event, jintArray conditions, jintArray operations,
                                                jint gateway) {
    if (!node_at(event, NODE_EVENT) || !conditions || !operations) return 0;
    int nc = (*env)->GetArrayLength(env, conditions), no = (*env)->GetArrayLength(env, operations);
    int *list = malloc((1 + nc + no) * sizeof(int));
    jint *c = (*env)->GetIntArrayElements(env, conditions, 0), *o = (*env)->GetIntArrayElements(env, operations, 0);
    int ok = 1, n = 0;
    list[n++] = event;
    for (int i = 0; i < nc; i++) ok &= node_at(list[n++] = c[i], NODE_CONDITION) != 0;
    for (int i = 0; i < no; i++) ok &= node_at(list[n++] = o[i], NODE_OPERATION) != 0;
    (*env)->ReleaseIntArrayElements(env, conditions, c, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, operations, o, JNI_ABORT);
    if (!ok) {
        free(list);
        return 0;
    }
    free(write_nodes);
    write_nodes = list;
    write_count = n;
    return n;
}

/* Packet i of the scene for the device at target: OP_SS_WRITE, the device, target, i, count,
 * the node's kind and its values (an operation: its target and its data text). */
JNIEXPORT jbyteArray JNICALL FN(SSGetWritePack)(SELF, jstring mac, jint target, jint i) {
    if (i < 0 || i >= write_count) return 0;
    node *d = &nodes[write_nodes[i] - 1];
    pkt p = begin(OP_SS_WRITE);
    put_jstr(env, &p, mac);
    put_int(&p, target);
    put_int(&p, i);
    put_int(&p, write_count);
    put_int(&p, d->kind);
    int n = d->kind == NODE_EVENT ? 3 : d->kind == NODE_CONDITION ? 5 : 1;
    for (int k = 0; k < n; k++) put_int(&p, d->v[k]);
    if (d->kind == NODE_OPERATION) put_text(&p, d->text);
    return finish(env, &p);
}

/* the device's answer to a scene written or deleted (OP_SS_RSP: result); -1 for other packets */
JNIEXPORT jint JNICALL FN(SSWrtieRsp)(SELF, jstring mac, jbyteArray data) {
    return first_int(env, data, OP_SS_RSP, -1);
}

JNIEXPORT jbyteArray JNICALL FN(SSDelSwitchEventReq)(SELF, jstring mac, jint gateway, jint target, jint switchId,
                                                    jint keyId) {
    return build(env, OP_SS_DEL, mac, 4, gateway, target, switchId, keyId);
}

/* the read under way: OP_SS_READ asks the device at target for its scenes from number next on;
 * how (0 all, 1 of a switch, 2 of a key, 3 of both) */
static struct {
    char mac[64];
    int target, gateway, how, switchId, keyId, next;
    str json;
} reading;

static jbyteArray read_request(JNIEnv *env) {
    pkt p = begin(OP_SS_READ);
    put_text(&p, reading.mac);
    int v[] = {reading.target, reading.gateway, reading.how, reading.switchId, reading.keyId, reading.next};
    for (int k = 0; k < 6; k++) put_int(&p, v[k]);
    return finish(env, &p);
}

JNIEXPORT jbyteArray JNICALL FN(SSReadReq)(SELF, jstring mac, jint target, jint gateway, jint how, jint switchId,
                                          jint keyId) {
    const char *c = mac ? (*env)->GetStringUTFChars(env, mac, 0) : 0;
    snprintf(reading.mac, sizeof reading.mac, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, mac, c);
    reading.target = target;
    reading.gateway = gateway;
    reading.how = how;
    reading.switchId = switchId;
    reading.keyId = keyId;
    reading.next = 0;
    return read_request(env);
}

JNIEXPORT jbyteArray JNICALL FN(SSGetReadSendPack)(SELF) {
    return read_request(env);
}

/* A scene the device sends (OP_SS_DATA): its number, how many there are, the event (switch, key,
 * times), the conditions (count, then week, hour, minute, second, duration each) and the
 * operations (count, then target and data each). null data: the request is to go again. */
JNIEXPORT jint JNICALL FN(SSReadProc)(SELF, jstring mac, jbyteArray data) {
    if (!data) return SS_CONTINUE_TO_SEND;
    rd r = open_rd(env, data);
    int32_t number, total, v[5], n;
    char text[256];
    int flags = 0;
    free(reading.json.s);
    memset(&reading.json, 0, sizeof reading.json);
    if (op_of(&r) != OP_SS_DATA || !get_int(&r, &number) || !get_int(&r, &total)) {
        flags = SS_ERROR | SS_CONTINUE_TO_SEND;
    } else if (total == 0) {
        flags = SS_OP_FINISH;
    } else if (number != reading.next) {
        flags = SS_ERROR | SS_CONTINUE_TO_SEND;
    } else {
        str *t = &reading.json;
        int ok = get_int(&r, &v[0]) && get_int(&r, &v[1]) && get_int(&r, &v[2]) && get_int(&r, &n);
        if (ok) add(t, "{\"switchId\":%d,\"keyId\":%d,\"times\":%d,\"conditions\":[", v[0], v[1], v[2]);
        for (int i = 0; ok && i < n; i++) {
            for (int k = 0; k < 5; k++) ok &= get_int(&r, &v[k]);
            if (ok) add(t, "%s{\"week\":%d,\"hour\":%d,\"min\":%d,\"sec\":%d,\"duration\":%d}", i ? "," : "", v[0], v[1], v[2],
                        v[3], v[4]);
        }
        ok = ok && get_int(&r, &n);
        if (ok) add(t, "],\"operations\":[");
        for (int i = 0; ok && i < n; i++) {
            ok = get_int(&r, &v[0]) && get_text(&r, text, sizeof text) >= 0;
            if (ok) {
                add(t, "%s{\"target\":%d,\"data\":", i ? "," : "", v[0]);
                json_text(t, text);
                add(t, "}");
            }
        }
        if (ok) {
            add(t, "]}");
            reading.next = number + 1;
            flags = SS_HAS_RETURN | (reading.next < total ? SS_CONTINUE_TO_SEND : SS_OP_FINISH);
        } else {
            flags = SS_ERROR | SS_CONTINUE_TO_SEND;
        }
    }
    close_rd(env, &r);
    return flags;
}

JNIEXPORT jstring JNICALL FN(SSGetReadJason)(SELF) {
    return jtext(env, reading.json.s);
}

/* ---- a switch key's commands or scene, read and written a part at a time over the read-write
 * characteristic: part 0 is the head (kind 0: target, command count; kind 1: scene, count), then
 * one part a command text or a scene entry (target, r, g, b, w) ---- */

static struct {
    pkt *parts;
    int count, sent;
} writing;

static void writing_reset(void) {
    for (int i = 0; i < writing.count; i++) free(writing.parts[i].b);
    free(writing.parts);
    memset(&writing, 0, sizeof writing);
}

static pkt *write_part(JNIEnv *env, jstring mac, int key, int func, int part, int parts) {
    pkt *p = &writing.parts[part];
    *p = begin(OP_SW_WRITE);
    put_jstr(env, p, mac);
    put_int(p, key);
    put_int(p, func);
    put_int(p, part);
    put_int(p, parts);
    return p;
}

/* A new key write of parts (head and count entries): its head, of kind (0 commands, 1 scene) with a
 * (target or scene) and the count. */
static pkt *start_write(JNIEnv *env, jstring mac, int key, int func, int kind, int a, int count, int entries) {
    writing_reset();
    writing.count = entries + 1;
    writing.parts = calloc(writing.count, sizeof(pkt));
    pkt *head = write_part(env, mac, key, func, 0, entries + 1);
    put_int(head, kind);
    put_int(head, a);
    put_int(head, count);
    return head;
}

/* the next part to send (kept, so that it can go again) */
static jbyteArray next_write(JNIEnv *env) {
    return writing.sent < writing.count ? copy_out(env, &writing.parts[writing.sent++]) : 0;
}

JNIEXPORT jbyteArray JNICALL FN(initSwitchWrite)(SELF, jstring mac, jint key, jint func, jint target, jint count,
                                                jobjectArray cmds) {
    int n = cmds ? (*env)->GetArrayLength(env, cmds) : 0;
    start_write(env, mac, key, func, 0, target, count, n);
    for (int i = 0; i < n; i++) {
        jstring c = (jstring)(*env)->GetObjectArrayElement(env, cmds, i);
        put_jstr(env, write_part(env, mac, key, func, i + 1, n + 1), c);
    }
    return next_write(env);
}

JNIEXPORT jbyteArray JNICALL FN(initSwitchWriteByScene)(SELF, jstring mac, jint key, jint func, jint scene, jint count,
                                                       jintArray t, jintArray r, jintArray g, jintArray b, jintArray w) {
    jintArray lists[5] = {t, r, g, b, w};
    jint *v[5];
    for (int k = 0; k < 5; k++) v[k] = (*env)->GetIntArrayElements(env, lists[k], 0);
    start_write(env, mac, key, func, 1, scene, count, count);
    for (int i = 0; i < count; i++) {
        pkt *p = write_part(env, mac, key, func, i + 1, count + 1);
        for (int k = 0; k < 5; k++) put_int(p, v[k][i]);
    }
    for (int k = 0; k < 5; k++) (*env)->ReleaseIntArrayElements(env, lists[k], v[k], JNI_ABORT);
    return next_write(env);
}

/* After the device's answer (OP_SW_ACK: the part it took): the next part, or null once all are
 * taken; a part the device did not take goes again. */
JNIEXPORT jbyteArray JNICALL FN(procSwitchWrite)(SELF, jstring mac, jbyteArray data) {
    rd r = open_rd(env, data);
    int32_t part = -1;
    if (op_of(&r) != OP_SW_ACK || !get_int(&r, &part)) part = -1;
    close_rd(env, &r);
    if (part != writing.sent - 1 && writing.sent > 0) writing.sent--;
    return next_write(env);
}

/* the read of a key under way: what the device sent so far */
static struct {
    char mac[64];
    int key, func, parts, got;
    str json;
} key_read;

JNIEXPORT jbyteArray JNICALL FN(initSwitchRead)(SELF, jstring mac, jint key, jint func) {
    const char *c = mac ? (*env)->GetStringUTFChars(env, mac, 0) : 0;
    snprintf(key_read.mac, sizeof key_read.mac, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, mac, c);
    free(key_read.json.s);
    memset(&key_read.json, 0, sizeof key_read.json);
    key_read.key = key;
    key_read.func = func;
    key_read.parts = key_read.got = 0;
    return build(env, OP_SW_READ, mac, 2, key, func);
}

/* A part the device sent (OP_SW_DATA: part, parts, then the head or an entry, as written). The
 * key as JSON once every part came, else null (procSwitchReadAfterResult asks for the next). */
JNIEXPORT jstring JNICALL FN(procSwitchReadResult)(SELF, jstring mac, jbyteArray data) {
    rd r = open_rd(env, data);
    int32_t part, parts, v[5];
    char text[256];
    str *t = &key_read.json;
    if (op_of(&r) == OP_SW_DATA && get_int(&r, &part) && get_int(&r, &parts) && part == key_read.got) {
        if (part == 0 && get_int(&r, &v[0]) && get_int(&r, &v[1]) && get_int(&r, &v[2])) {
            add(t, "{\"keyId\":%d,\"func\":%d,", key_read.key, key_read.func);
            if (v[0] == 0) add(t, "\"target\":%d,\"count\":%d,\"cmds\":[", v[1], v[2]);
            else add(t, "\"scene\":%d,\"count\":%d,\"entries\":[", v[1], v[2]);
            key_read.parts = parts;
            key_read.got = 1;
        } else if (part > 0 && get_text(&r, text, sizeof text) >= 0) {
            if (part > 1) add(t, ",");
            json_text(t, text);
            key_read.got++;
        } else if (part > 0) {
            int ok = 1;
            for (int k = 0; k < 5; k++) ok &= get_int(&r, &v[k]);
            if (ok) {
                add(t, "%s{\"target\":%d,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":%d}", part > 1 ? "," : "", v[0], v[1], v[2],
                    v[3], v[4]);
                key_read.got++;
            }
        }
    }
    close_rd(env, &r);
    if (key_read.parts == 0 || key_read.got < key_read.parts) return 0;
    add(t, "]}");
    return take(env, t);
}

JNIEXPORT jbyteArray JNICALL FN(procSwitchReadAfterResult)(SELF) {
    pkt p = begin(OP_SW_READ_NEXT);
    put_text(&p, key_read.mac);
    put_int(&p, key_read.key);
    put_int(&p, key_read.func);
    put_int(&p, key_read.got);
    return finish(env, &p);
}

/* ---- firmware: an image starts with a 10-byte head: 'F', 'W', device type, 0, the version
 * (32-bit big-endian), 2 bytes kept for later ---- */

JNIEXPORT jint JNICALL FN(getFwVer)(SELF, jbyteArray head) {
    rd r = open_rd(env, head);
    int version = -1;
    if (r.len >= 8 && r.b[0] == 'F' && r.b[1] == 'W')
        version = (int32_t)((uint32_t)r.b[4] << 24 | (uint32_t)r.b[5] << 16 | (uint32_t)r.b[6] << 8 | r.b[7]);
    close_rd(env, &r);
    return version;
}

static struct {
    unsigned char *image;
    int len, next;
} upgrade;

JNIEXPORT void JNICALL FN(setUpgradeInitData)(SELF, jbyteArray image, jint len) {
    free(upgrade.image);
    upgrade.image = malloc(len > 0 ? len : 1);
    upgrade.len = len;
    upgrade.next = 0;
    (*env)->GetByteArrayRegion(env, image, 0, len, (jbyte *)upgrade.image);
}

/* The next packet of the image (OP_UPGRADE: offset, image length, up to 16 bytes), null after the
 * last. buf is not needed here. */
JNIEXPORT jbyteArray JNICALL FN(setUpgradeSendData)(SELF, jbyteArray buf) {
    if (upgrade.next >= upgrade.len) return 0;
    int n = upgrade.len - upgrade.next < 16 ? upgrade.len - upgrade.next : 16;
    pkt p = begin(OP_UPGRADE);
    put_int(&p, upgrade.next);
    put_int(&p, upgrade.len);
    put_bytes(&p, upgrade.image + upgrade.next, n);
    upgrade.next += n;
    return finish(env, &p);
}

/* ---- a reset of the radio (SL command): back to the factory, or of the password alone ---- */

JNIEXPORT jbyteArray JNICALL FN(rfReset)(SELF, jboolean passwordOnly) {
    pkt p = begin(OP_RF_RESET);
    put_int(&p, passwordOnly ? 1 : 0);
    return finish(env, &p);
}

/* the device's answer (OP_RF_RESULT: result, above 0 when done); -1 for any other packet */
JNIEXPORT jint JNICALL FN(rfResetResult)(SELF, jbyteArray data) {
    return first_int(env, data, OP_RF_RESULT, -1);
}

/* ---- signal test: what a device counted, in two parts (OP_DEBUG_DATA: part, record) ---- */

JNIEXPORT jbyteArray JNICALL FN(getDebugInfo)(SELF, jstring mac, jint addr, jint method, jint index, jint gateway) {
    return build(env, OP_DEBUG_GET, mac, 4, addr, method, index, gateway);
}

static int debug_part(JNIEnv *env, jbyteArray data, int part, str *json) {
    rd r = open_rd(env, data);
    int32_t p;
    const unsigned char *d;
    int n;
    int ok = op_of(&r) == OP_DEBUG_DATA && get_int(&r, &p) && p == part && (n = get_bytes(&r, &d)) >= 0 &&
             record_json(json, d, n);
    close_rd(env, &r);
    return ok;
}

/* both parts as one JSON object; null unless they are parts 0 and 1 */
JNIEXPORT jstring JNICALL FN(retDebugInfo)(SELF, jstring mac, jbyteArray first, jbyteArray second, jint len1,
                                           jint len2) {
    str a = {0, 0, 0}, b = {0, 0, 0};
    return join_objects(env, debug_part(env, first, 0, &a) && debug_part(env, second, 1, &b), &a, &b);
}

/* ---- electricity used: the device sends its values for the period asked in parts (OP_ENERGY_DATA:
 * part, parts, device address, kind, year, month, day, the part's values as 16-bit items in Wh) ---- */

JNIEXPORT jbyteArray JNICALL FN(electricityConsumption)(SELF, jstring mac, jint addr, jint kind, jint count, jint year,
                                                       jint month, jint day, jint gateway) {
    return build(env, OP_ENERGY_GET, mac, 7, addr, kind, count, year, month, day, gateway);
}

static struct {
    int next;
    str json;
    char *done;
} energy;

/* 0: a part came and more are to come; 1: the last came; -1: not a part expected */
JNIEXPORT jint JNICALL FN(electricityConsumptionAnalyze)(SELF, jstring mac, jbyteArray data) {
    rd r = open_rd(env, data);
    int32_t part, parts, v[5];
    const unsigned char *d;
    int n, result = -1;
    int ok = op_of(&r) == OP_ENERGY_DATA && get_int(&r, &part) && get_int(&r, &parts);
    for (int k = 0; ok && k < 5; k++) ok = get_int(&r, &v[k]);
    if (ok && (n = get_bytes(&r, &d)) >= 0 && (part == 0 || part == energy.next)) {
        if (part == 0) {
            free(energy.json.s);
            memset(&energy.json, 0, sizeof energy.json);
            add(&energy.json, "{\"devAddr\":%d,\"type\":%d,\"year\":%d,\"month\":%d,\"day\":%d,\"values\":[", v[0], v[1],
                v[2], v[3], v[4]);
        }
        for (int k = 0; k + 1 < n; k += 2)
            add(&energy.json, "%s%d", part == 0 && k == 0 ? "" : ",", d[k] << 8 | d[k + 1]);
        energy.next = part + 1;
        result = energy.next < parts ? 0 : 1;
        if (result == 1) {
            add(&energy.json, "]}");
            free(energy.done);
            energy.done = energy.json.s;
            memset(&energy.json, 0, sizeof energy.json);
        }
    }
    close_rd(env, &r);
    return result;
}

JNIEXPORT jstring JNICALL FN(electricityConsumptionGet)(SELF) {
    return jtext(env, energy.done);
}

/* ---- a camera's Wi-Fi: the settings go in three packets (OP_CAM_SSID: part, parts, then 0: the
 * SSID, 1: the password and its type, 2: the camera's own password), each answered on read with
 * OP_CAM_ACK (the part taken); then the camera answers OP_CAM_STATE (its uuid, and 0 while it
 * joins, 1 joined, 2 failed) ---- */

static struct {
    pkt parts[3];
    int sent;
    char uuid[64];
    int state;
} cam;

JNIEXPORT jbyteArray JNICALL FN(getSetSSIDPck)(SELF) {
    return cam.sent < 3 ? copy_out(env, &cam.parts[cam.sent++]) : 0;
}

JNIEXPORT jbyteArray JNICALL FN(initSetSSID)(SELF, jstring mac, jstring ssid, jstring pwd, jint type, jstring campwd) {
    for (int k = 0; k < 3; k++) {
        free(cam.parts[k].b);
        cam.parts[k] = begin(OP_CAM_SSID);
        put_jstr(env, &cam.parts[k], mac);
        put_int(&cam.parts[k], k);
        put_int(&cam.parts[k], 3);
    }
    put_jstr(env, &cam.parts[0], ssid);
    put_jstr(env, &cam.parts[1], pwd);
    put_int(&cam.parts[1], type);
    put_jstr(env, &cam.parts[2], campwd);
    cam.sent = 0;
    return FN(getSetSSIDPck)(env, self);
}

JNIEXPORT jbyteArray JNICALL FN(getCamUUID)(SELF, jstring mac) {
    return build(env, OP_CAM_UUID, mac, 0);
}

/* What the camera's answer asks for: 2 send the next packet, 0 read again (all sent), 1 its state
 * came (getSetSSIDUUID), -1 the camera did not take the packet, -2 no camera answer. */
JNIEXPORT jint JNICALL FN(procSetSSID)(SELF, jbyteArray data) {
    rd r = open_rd(env, data);
    int32_t v;
    int result = -2;
    if (op_of(&r) == OP_CAM_ACK && get_int(&r, &v)) {
        result = v != cam.sent - 1 ? -1 : cam.sent < 3 ? 2 : 0;
    } else if (op_of(&r) == OP_CAM_STATE && get_text(&r, cam.uuid, sizeof cam.uuid) >= 0 && get_int(&r, &v)) {
        cam.state = v;
        result = 1;
    }
    close_rd(env, &r);
    return result;
}

/* "uuid state" */
JNIEXPORT jstring JNICALL FN(getSetSSIDUUID)(SELF) {
    char s[96];
    snprintf(s, sizeof s, "%s %d", cam.uuid, cam.state);
    return jtext(env, s);
}

/* ---- the LAN bridge: a net frame is OP_NET: uuid, type, payload ('b'); the payload is a lamp
 * packet (uuid 2, type the write type), a login (uuid 1: OP_NET_LOGIN, the mesh id), the answer
 * to it (OP_NET_LOGIN_RSP: 1 when taken, no field when refused), a request (uuid 255, type 254:
 * OP_NET_REQ: what, address) or an answer in JSON (uuid 255, type 253: OP_NET_RSP: what, text).
 * A frame read from a socket may be followed by zero bytes: a zero tag ends it. ---- */

enum { NET_REQUEST = 254, NET_ANSWER = 253 };

/* the mesh id this phone shares (server) or logs in with (client) */
static char host_mesh[256];

JNIEXPORT void JNICALL FN(net2BtInitHost)(SELF, jstring mesh) {
    const char *c = mesh ? (*env)->GetStringUTFChars(env, mesh, 0) : 0;
    snprintf(host_mesh, sizeof host_mesh, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, mesh, c);
}

static jbyteArray frame(JNIEnv *env, int uuid, int type, const unsigned char *payload, int n) {
    pkt p = begin(OP_NET);
    put_int(&p, uuid);
    put_int(&p, type);
    put_bytes(&p, payload, n);
    return finish(env, &p);
}

JNIEXPORT jbyteArray JNICALL FN(net2BtPack)(SELF, jbyteArray payload, jint uuid, jint type) {
    if (!payload) return 0;
    rd r = open_rd(env, payload);
    jbyteArray f = frame(env, uuid, type, r.b, r.len);
    close_rd(env, &r);
    return f;
}

JNIEXPORT jbyteArray JNICALL FN(net2BtReqpck)(SELF, jint what, jint addr) {
    pkt q = begin(OP_NET_REQ);
    put_int(&q, what);
    put_int(&q, addr);
    jbyteArray f = frame(env, 255, NET_REQUEST, q.b, q.len);
    free(q.b);
    return f;
}

JNIEXPORT jbyteArray JNICALL FN(net2BtRSPpck)(SELF, jint what, jstring json) {
    pkt q = begin(OP_NET_RSP);
    put_int(&q, what);
    const char *c = json ? (*env)->GetStringUTFChars(env, json, 0) : 0;
    put_bytes(&q, (const unsigned char *)(c ? c : ""), c ? (int)strlen(c) : 0);
    if (c) (*env)->ReleaseStringUTFChars(env, json, c);
    jbyteArray f = frame(env, 255, NET_ANSWER, q.b, q.len);
    free(q.b);
    return f;
}

JNIEXPORT jbyteArray JNICALL FN(net2BtGetLoginData)(SELF) {
    pkt p = begin(OP_NET_LOGIN);
    put_text(&p, host_mesh);
    return finish(env, &p);
}

/* a frame's uuid, type and payload; 0 when data is no frame */
static int read_frame(JNIEnv *env, jbyteArray data, int32_t *uuid, int32_t *type, unsigned char **payload, int *n) {
    rd r = open_rd(env, data);
    const unsigned char *d;
    int ok = op_of(&r) == OP_NET && get_int(&r, uuid) && get_int(&r, type) && (*n = get_bytes(&r, &d)) >= 0;
    if (ok && payload) {
        *payload = malloc(*n + 1);
        memcpy(*payload, d, *n);
    }
    close_rd(env, &r);
    return ok;
}

JNIEXPORT jint JNICALL FN(net2BtGetPckUUID)(SELF, jbyteArray data) {
    int32_t uuid, type;
    int n;
    return read_frame(env, data, &uuid, &type, 0, &n) ? uuid : -1;
}

JNIEXPORT jint JNICALL FN(net2BtGetPckType)(SELF, jbyteArray data) {
    int32_t uuid, type;
    int n;
    return read_frame(env, data, &uuid, &type, 0, &n) ? type : -1;
}

JNIEXPORT jbyteArray JNICALL FN(net2BtGetBtPck)(SELF, jbyteArray data) {
    int32_t uuid, type;
    unsigned char *payload;
    int n;
    if (!read_frame(env, data, &uuid, &type, &payload, &n)) return 0;
    pkt p = {payload, n, n + 1};
    return finish(env, &p);
}

/* the request or answer inside a frame: its "what", its address or its JSON text */
static int inner(JNIEnv *env, jbyteArray data, int op, int32_t *what, int32_t *addr, char **text) {
    int32_t uuid, type;
    unsigned char *payload;
    int n, ok = 0;
    if (!read_frame(env, data, &uuid, &type, &payload, &n)) return 0;
    rd r = {payload, n, 2, 0, 0};
    const unsigned char *d;
    int len;
    if (n > 0 && payload[0] == op && get_int(&r, what)) {
        if (addr) ok = get_int(&r, addr);
        if (text && (len = get_bytes(&r, &d)) >= 0) {
            *text = malloc(len + 1);
            memcpy(*text, d, len);
            (*text)[len] = 0;
            ok = 1;
        }
    }
    free(payload);
    return ok;
}

JNIEXPORT jint JNICALL FN(net2BtGetReqType)(SELF, jbyteArray data) {
    int32_t what, addr;
    return inner(env, data, OP_NET_REQ, &what, &addr, 0) ? what : -1;
}

JNIEXPORT jint JNICALL FN(net2BtGetReqAdd)(SELF, jbyteArray data) {
    int32_t what, addr;
    return inner(env, data, OP_NET_REQ, &what, &addr, 0) ? addr : -1;
}

JNIEXPORT jint JNICALL FN(net2BtGetRspType)(SELF, jbyteArray data) {
    int32_t what;
    char *text = 0;
    int ok = inner(env, data, OP_NET_RSP, &what, 0, &text);
    free(text);
    return ok ? what : -1;
}

JNIEXPORT jstring JNICALL FN(net2BtGetRspJason)(SELF, jbyteArray data) {
    int32_t what;
    char *text = 0;
    jstring s = inner(env, data, OP_NET_RSP, &what, 0, &text) ? jtext(env, text) : 0;
    free(text);
    return s;
}

/* The server's answer to a client's login frame: taken when the client's mesh id is the one the
 * server shares; null when the frame is no login. */
JNIEXPORT jbyteArray JNICALL FN(net2BtserLoginRsp)(SELF, jbyteArray data) {
    int32_t uuid, type;
    unsigned char *payload;
    int n;
    char mesh[256];
    if (!read_frame(env, data, &uuid, &type, &payload, &n)) return 0;
    rd r = {payload, n, 2, 0, 0};
    int login = uuid == 1 && n > 0 && payload[0] == OP_NET_LOGIN && get_text(&r, mesh, sizeof mesh) >= 0;
    free(payload);
    if (!login) return 0;
    pkt p = begin(OP_NET_LOGIN_RSP);
    if (strcmp(mesh, host_mesh) == 0) put_int(&p, 1);
    return finish(env, &p);
}

JNIEXPORT jint JNICALL FN(net2BtRspLoginOK)(SELF, jbyteArray data) {
    return first_int(env, data, OP_NET_LOGIN_RSP, 0);
}
