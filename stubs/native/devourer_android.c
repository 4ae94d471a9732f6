/*
 * Stand-in for libdevourer_android.so, the userspace USB Wi-Fi driver (devourer) that runs the
 * adapter as an access point. It takes NativeBridge's calls and calls back as
 * org.raldadex.devourer.g expects, without a radio:
 *  - run parses the AP config (key=value lines), asks the host to open the adapter (onOpen), reports
 *    onReady, then serves until requestStop, closes the adapter (onClose) and returns 0;
 *    a config it cannot use or a refused open returns 1.
 *  - one session at a time (isRunning and clients take no handle); its stations are kept here,
 *    each leased an address of 192.168.42.<range_start..range_end> from the config.
 *  - blockClient drops a station and refuses its MAC from then on; disconnectClient drops it.
 * The air side (a station joining the AP) comes through stubs.devourer.Air.associate.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_STATIONS 64

typedef struct {
    int stop;
} session_t;

typedef struct {
    char ip[16];
    char mac[18];
    char name[64];
    int host;
} station_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static session_t *running;
static int range_start, range_end;
static station_t stations[MAX_STATIONS];
static int station_count;
static char blocked[MAX_STATIONS][18];
static int blocked_count;

static void log_line(JNIEnv *env, jobject cb, int level, const char *msg) {
    if (cb == NULL) return;
    jclass c = (*env)->GetObjectClass(env, cb);
    jmethodID m = (*env)->GetMethodID(env, c, "onLog", "(ILjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, cb, m, level, (*env)->NewStringUTF(env, "devourer"), (*env)->NewStringUTF(env, msg));
}

/* Copies the value of "key=" from the config text into out; returns 0 when the key is missing. */
static int config_value(const char *text, const char *key, char *out, size_t size) {
    size_t klen = strlen(key);
    const char *line = text;
    while (line && *line) {
        const char *end = strchr(line, '\n');
        size_t len = end ? (size_t) (end - line) : strlen(line);
        if (len > klen && strncmp(line, key, klen) == 0 && line[klen] == '=') {
            size_t vlen = len - klen - 1;
            if (vlen >= size) vlen = size - 1;
            memcpy(out, line + klen + 1, vlen);
            out[vlen] = 0;
            return 1;
        }
        line = end ? end + 1 : NULL;
    }
    return 0;
}

static int valid_channel(int ch) {
    return (ch >= 1 && ch <= 14) || (ch >= 36 && ch <= 177);
}

JNIEXPORT jstring JNICALL Java_org_raldadex_devourer_NativeBridge_version(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "devourer stand-in 1.0");
}

JNIEXPORT jlong JNICALL Java_org_raldadex_devourer_NativeBridge_prepare(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(session_t));
}

JNIEXPORT void JNICALL Java_org_raldadex_devourer_NativeBridge_release(JNIEnv *env, jclass cls, jlong handle) {
    free((session_t *) (intptr_t) handle);
}

JNIEXPORT void JNICALL Java_org_raldadex_devourer_NativeBridge_requestStop(JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&lock);
    ((session_t *) (intptr_t) handle)->stop = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_org_raldadex_devourer_NativeBridge_isRunning(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean result = running != NULL;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_org_raldadex_devourer_NativeBridge_run(JNIEnv *env, jclass cls, jint listenPort,
        jobjectArray keyPaths, jbyteArray config, jobject logCb, jobject hostCb, jlong handle) {
    session_t *session = (session_t *) (intptr_t) handle;
    jsize size = config ? (*env)->GetArrayLength(env, config) : 0;
    char *text = calloc(1, size + 1);
    if (size > 0) (*env)->GetByteArrayRegion(env, config, 0, size, (jbyte *) text);

    char ssid[64] = "", pass[80] = "", value[256], device[256] = "", msg[400];
    int channel = 0, start = 0, end = 0, vid = 0, pid = 0, bus = 0;
    config_value(text, "ssid", ssid, sizeof ssid);
    config_value(text, "passphrase", pass, sizeof pass);
    if (config_value(text, "channel", value, sizeof value)) channel = atoi(value);
    if (config_value(text, "range_start", value, sizeof value)) start = atoi(value);
    if (config_value(text, "range_end", value, sizeof value)) end = atoi(value);
    if (config_value(text, "vendor_id", value, sizeof value)) vid = atoi(value);
    if (config_value(text, "product_id", value, sizeof value)) pid = atoi(value);
    config_value(text, "device", device, sizeof device);
    free(text);
    sscanf(device, "/dev/bus/usb/%d/", &bus);

    if (ssid[0] == 0 || strlen(ssid) > 32 || strlen(pass) < 8 || strlen(pass) > 63 || !valid_channel(channel)
            || start < 1 || end > 254 || start > end) {
        snprintf(msg, sizeof msg, "invalid AP config (ssid '%s', channel %d, range %d-%d)", ssid, channel, start, end);
        log_line(env, logCb, 6, msg);
        return 1;
    }
    pthread_mutex_lock(&lock);
    int busy = running != NULL;
    if (!busy) running = session;
    pthread_mutex_unlock(&lock);
    if (busy) {
        log_line(env, logCb, 6, "another AP session is running");
        return 1;
    }

    jclass hc = (*env)->GetObjectClass(env, hostCb);
    jmethodID onOpen = (*env)->GetMethodID(env, hc, "onOpen", "(JIILjava/lang/String;ILjava/lang/String;I)Z");
    jmethodID onReady = (*env)->GetMethodID(env, hc, "onReady", "()V");
    jmethodID onClose = (*env)->GetMethodID(env, hc, "onClose", "(J)V");
    jboolean opened = (*env)->CallBooleanMethod(env, hostCb, onOpen, handle, vid, pid,
            (*env)->NewStringUTF(env, ""), bus, (*env)->NewStringUTF(env, device), 0x02);
    if ((*env)->ExceptionCheck(env) || !opened) {
        pthread_mutex_lock(&lock);
        running = NULL;
        pthread_mutex_unlock(&lock);
        if (!(*env)->ExceptionCheck(env)) log_line(env, logCb, 6, "host refused to open the adapter");
        return 1;
    }

    pthread_mutex_lock(&lock);
    range_start = start;
    range_end = end;
    station_count = 0;
    blocked_count = 0;
    pthread_mutex_unlock(&lock);
    snprintf(msg, sizeof msg, "AP '%s' up on channel %d (%04x:%04x, %s), clients to port %d", ssid, channel, vid, pid,
            device, listenPort);
    log_line(env, logCb, 4, msg);
    (*env)->CallVoidMethod(env, hostCb, onReady);

    pthread_mutex_lock(&lock);
    while (!session->stop) pthread_cond_wait(&changed, &lock);
    running = NULL;
    station_count = 0;
    pthread_mutex_unlock(&lock);
    (*env)->CallVoidMethod(env, hostCb, onClose, handle);
    log_line(env, logCb, 4, "AP stopped");
    return 0;
}

JNIEXPORT jobjectArray JNICALL Java_org_raldadex_devourer_NativeBridge_clients(JNIEnv *env, jclass cls) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jclass rowClass = (*env)->FindClass(env, "[Ljava/lang/String;");
    pthread_mutex_lock(&lock);
    jobjectArray rows = (*env)->NewObjectArray(env, station_count, rowClass, NULL);
    for (int i = 0; i < station_count; i++) {
        jobjectArray row = (*env)->NewObjectArray(env, 3, stringClass, NULL);
        (*env)->SetObjectArrayElement(env, row, 0, (*env)->NewStringUTF(env, stations[i].ip));
        (*env)->SetObjectArrayElement(env, row, 1, (*env)->NewStringUTF(env, stations[i].mac));
        (*env)->SetObjectArrayElement(env, row, 2, (*env)->NewStringUTF(env, stations[i].name));
        (*env)->SetObjectArrayElement(env, rows, i, row);
    }
    pthread_mutex_unlock(&lock);
    return rows;
}

/* Drops the station with this address; returns its index or -1. Called with the lock held. */
static int drop_station(const char *ip, char *mac_out) {
    for (int i = 0; i < station_count; i++) {
        if (strcmp(stations[i].ip, ip) == 0) {
            strcpy(mac_out, stations[i].mac);
            stations[i] = stations[--station_count];
            return i;
        }
    }
    return -1;
}

static jint act_on_client(JNIEnv *env, jlong handle, jstring ipAddress, int block) {
    const char *ip = (*env)->GetStringUTFChars(env, ipAddress, NULL);
    char mac[18];
    pthread_mutex_lock(&lock);
    int found = running == (session_t *) (intptr_t) handle && drop_station(ip, mac) >= 0;
    if (found && block && blocked_count < MAX_STATIONS) strcpy(blocked[blocked_count++], mac);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, ipAddress, ip);
    return found ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_org_raldadex_devourer_NativeBridge_blockClient(JNIEnv *env, jclass cls, jlong handle, jstring ip) {
    return act_on_client(env, handle, ip, 1);
}

JNIEXPORT jint JNICALL Java_org_raldadex_devourer_NativeBridge_disconnectClient(JNIEnv *env, jclass cls, jlong handle, jstring ip) {
    return act_on_client(env, handle, ip, 0);
}

/* The air: a station with this MAC and host name joins the running AP; returns its leased address,
 * or null when no AP runs, the MAC is blocked or the address range is used up. */
JNIEXPORT jstring JNICALL Java_stubs_devourer_Air_associate(JNIEnv *env, jclass cls, jstring macAddress, jstring hostName) {
    const char *mac = (*env)->GetStringUTFChars(env, macAddress, NULL);
    const char *name = (*env)->GetStringUTFChars(env, hostName, NULL);
    char ip[16] = "";
    pthread_mutex_lock(&lock);
    int refused = running == NULL || station_count == MAX_STATIONS;
    for (int i = 0; !refused && i < blocked_count; i++) refused = strcmp(blocked[i], mac) == 0;
    for (int i = 0; !refused && ip[0] == 0 && i < station_count; i++) {
        if (strcmp(stations[i].mac, mac) == 0) strcpy(ip, stations[i].ip);
    }
    for (int host = range_start; !refused && ip[0] == 0 && host <= range_end; host++) {
        int used = 0;
        for (int i = 0; i < station_count; i++) used |= stations[i].host == host;
        if (used) continue;
        station_t *s = &stations[station_count++];
        s->host = host;
        snprintf(s->ip, sizeof s->ip, "192.168.42.%d", host);
        snprintf(s->mac, sizeof s->mac, "%s", mac);
        snprintf(s->name, sizeof s->name, "%s", name);
        strcpy(ip, s->ip);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, macAddress, mac);
    (*env)->ReleaseStringUTFChars(env, hostName, name);
    return ip[0] ? (*env)->NewStringUTF(env, ip) : NULL;
}
