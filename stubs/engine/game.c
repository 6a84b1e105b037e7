/* Stand-in for the game engine, libgame.so (not the game): Host's nativeStart and nativeStats.
 * It runs a frame loop whose counters nativeStats returns, and plays game.txt from the game
 * folder line by line: a plain line goes to the print stream (stdout and Ads.onLine); a few
 * commands drive the app's network as the game would, and what comes back is printed too:
 *   connect <fd> <host> <port> | send <fd> <text> | close <fd> | udp <text> | fetch <url> | wait <ms>
 */
#include "engine.h"
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static JavaVM *vm;
static jobject net;
static jclass ads, fetch;
static char script[4096];

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jint frames, sum_ms, over33, over100, worst;

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

static void *frame_loop(void *unused) {
    long last = now_ms();
    for (;;) {
        usleep(16000);
        long now = now_ms();
        jint ms = (jint) (now - last);
        last = now;
        pthread_mutex_lock(&lock);
        frames++;
        sum_ms += ms;
        if (ms > 33) over33++;
        if (ms > 100) over100++;
        if (ms > worst) worst = ms;
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

/* Calls a NetTransport method by name and signature. */
static void call(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jclass c = (*env)->GetObjectClass(env, net);
    (*env)->CallVoidMethodV(env, net, (*env)->GetMethodID(env, c, name, sig), args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, c);
}

static jbyteArray bytes(JNIEnv *env, const char *text, int newline) {
    int n = (int) strlen(text);
    jbyteArray a = (*env)->NewByteArray(env, n + newline);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) text);
    if (newline) (*env)->SetByteArrayRegion(env, a, n, 1, (const jbyte *) "\n");
    return a;
}

static void *play(void *unused) {
    JNIEnv *env;
    JavaVMAttachArgs attach = { JNI_VERSION_1_6, "arc-engine", NULL };
    (*vm)->AttachCurrentThread(vm, (void **) &env, &attach);
    FILE *f = fopen(script, "r");
    char line[2048], text[2048], host[256];
    int fd, port, ms;
    if (f == NULL) print_line(env, ads, "engine: no game.txt in the game folder");
    while (f != NULL && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (sscanf(line, "connect %d %255s %d", &fd, host, &port) == 3) {
            jstring h = (*env)->NewStringUTF(env, host);
            call(env, "connect", "(ILjava/lang/String;I)V", fd, h, port);
            (*env)->DeleteLocalRef(env, h);
        } else if (sscanf(line, "send %d %2047[^\n]", &fd, text) == 2) {
            jbyteArray b = bytes(env, text, 1);
            call(env, "send", "(I[B)V", fd, b);
            (*env)->DeleteLocalRef(env, b);
        } else if (sscanf(line, "close %d", &fd) == 1) {
            call(env, "close", "(I)V", fd);
        } else if (sscanf(line, "udp %2047[^\n]", text) == 1) {
            jbyteArray b = bytes(env, text, 0);
            call(env, "udpOpen", "()V");
            call(env, "udpSend", "([B)V", b);
            (*env)->DeleteLocalRef(env, b);
        } else if (sscanf(line, "fetch %2047s", text) == 1) {
            jstring url = (*env)->NewStringUTF(env, text);
            jbyteArray got = (*env)->CallStaticObjectMethod(env, fetch,
                    (*env)->GetStaticMethodID(env, fetch, "get", "(Ljava/lang/String;)[B"), url);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            char out[2200];
            if (got == NULL) snprintf(out, sizeof out, "fetch %s: failed", text);
            else snprintf(out, sizeof out, "fetch %s: %d bytes", text, (int) (*env)->GetArrayLength(env, got));
            print_line(env, ads, out);
            (*env)->DeleteLocalRef(env, url);
            if (got != NULL) (*env)->DeleteLocalRef(env, got);
        } else if (sscanf(line, "wait %d", &ms) == 1) {
            usleep(ms * 1000);
        } else {
            print_line(env, ads, line);
        }
    }
    if (f != NULL) fclose(f);
    print_line(env, ads, "engine: script done");
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_sytenix_app_Host_nativeStart(JNIEnv *env, jclass host, jstring dir, jobject transport) {
    /* The app's classes are found here, on the calling Java thread, and kept for the engine's own. */
    (*env)->GetJavaVM(env, &vm);
    ads = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/sytenix/app/Ads"));
    fetch = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/sytenix/app/Fetch"));
    net = (*env)->NewGlobalRef(env, transport);
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(script, sizeof script, "%s/game.txt", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    pthread_t t;
    static int looping;
    if (!looping++) { /* one frame loop per process, however often the engine is started */
        pthread_create(&t, NULL, frame_loop, NULL);
        pthread_detach(t);
    }
    pthread_create(&t, NULL, play, NULL);
    pthread_detach(t);
}

JNIEXPORT jintArray JNICALL Java_com_sytenix_app_Host_nativeStats(JNIEnv *env, jclass host) {
    jint s[12] = {0};
    pthread_mutex_lock(&lock);
    s[0] = frames;
    s[8] = sum_ms;
    s[9] = over33;
    s[10] = over100;
    s[11] = worst;
    worst = 0; /* the worst frame is per window */
    pthread_mutex_unlock(&lock);
    jintArray a = (*env)->NewIntArray(env, 12);
    (*env)->SetIntArrayRegion(env, a, 0, 12, s);
    return a;
}
