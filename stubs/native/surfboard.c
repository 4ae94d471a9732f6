/*
 * Stand-in for libsurfboard.so, the VPN engine of com.ixtetro.SurfboardVpnService (and the
 * property reader of com.ixtetro.utils.DnsUtils). It carries no packets: it keeps the engine's
 * state per handle (started, running, stop asked) and calls the service back as the engine does:
 * vpnStarted() once the tunnel loop runs, nativeExit(reason) when it cannot run. jni_run blocks
 * until jni_stop or jni_done (a handle is never freed: a few bytes per service). jni_getprop
 * answers "net.dnsN" from the host's /etc/resolv.conf.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t changed;
    int sdk;
    int option;   /* set by jni_start; 0 = not started */
    int running;  /* inside jni_run */
    int stop;     /* asked to stop */
    int done;     /* released by jni_done */
} engine;

static void call_void(JNIEnv *env, jobject service, const char *name, const char *sig, jstring arg) {
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) {
        return;
    }
    if (arg != NULL) {
        (*env)->CallVoidMethod(env, service, m, arg);
    } else {
        (*env)->CallVoidMethod(env, service, m);
    }
}

JNIEXPORT jlong JNICALL Java_com_ixtetro_SurfboardVpnService_jni_1init(JNIEnv *env, jobject self, jint sdk) {
    engine *e = calloc(1, sizeof(engine));
    pthread_mutex_init(&e->lock, NULL);
    pthread_cond_init(&e->changed, NULL);
    e->sdk = sdk;
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL Java_com_ixtetro_SurfboardVpnService_jni_1get_1mtu(JNIEnv *env, jobject self) {
    return 1500;
}

JNIEXPORT void JNICALL Java_com_ixtetro_SurfboardVpnService_jni_1start(JNIEnv *env, jobject self, jlong handle, jint option) {
    engine *e = (engine *) (intptr_t) handle;
    if (e == NULL) {
        return;
    }
    pthread_mutex_lock(&e->lock);
    e->option = option;
    e->stop = 0;
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL Java_com_ixtetro_SurfboardVpnService_jni_1run(JNIEnv *env, jobject self, jlong handle, jint fd) {
    engine *e = (engine *) (intptr_t) handle;
    if (e == NULL || fd < 0 || e->option == 0) {
        jstring reason = (*env)->NewStringUTF(env, e == NULL ? "no engine" : fd < 0 ? "no tun device" : "not started");
        call_void(env, self, "nativeExit", "(Ljava/lang/String;)V", reason);
        return;
    }
    pthread_mutex_lock(&e->lock);
    int stopped = e->stop;
    e->running = !stopped;
    pthread_mutex_unlock(&e->lock);
    if (stopped) {
        return;
    }

    call_void(env, self, "vpnStarted", "()V", NULL);

    pthread_mutex_lock(&e->lock);
    while (!e->stop) {
        pthread_cond_wait(&e->changed, &e->lock);
    }
    e->running = 0;
    e->option = 0;
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL Java_com_ixtetro_SurfboardVpnService_jni_1stop(JNIEnv *env, jobject self, jlong handle) {
    engine *e = (engine *) (intptr_t) handle;
    if (e == NULL) {
        return;
    }
    pthread_mutex_lock(&e->lock);
    e->stop = 1;
    pthread_cond_broadcast(&e->changed);
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL Java_com_ixtetro_SurfboardVpnService_jni_1done(JNIEnv *env, jobject self, jlong handle) {
    engine *e = (engine *) (intptr_t) handle;
    if (e == NULL) {
        return;
    }
    pthread_mutex_lock(&e->lock);
    e->stop = 1;
    e->done = 1;
    pthread_cond_broadcast(&e->changed);
    pthread_mutex_unlock(&e->lock);
    /* the handle stays allocated: a jni_run still starting may read it */
}
JNIEXPORT jstring JNICALL Java_com_ixtetro_utils_DnsUtils_jni_1getprop(JNIEnv *env, jclass cls, jstring key) {
    char value[256] = "";
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    if (strncmp(name, "net.dns", 7) == 0) {
        int wanted = atoi(name + 7);
        FILE *conf = fopen("/etc/resolv.conf", "r");
        char line[512];
        int n = 0;
        while (conf != NULL && wanted > 0 && fgets(line, sizeof line, conf) != NULL) {
            char server[256];
            if (sscanf(line, " nameserver %255s", server) == 1 && ++n == wanted) {
                strcpy(value, server);
                break;
            }
        }
        if (conf != NULL) {
            fclose(conf);
        }
    }
    (*env)->ReleaseStringUTFChars(env, key, name);
    return (*env)->NewStringUTF(env, value);
}
