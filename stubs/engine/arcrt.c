/* Stand-in for the game engine's network runtime, libarcrt.so (not the engine): Host's
 * NetTransport.Sink natives. Each thing that arrives is one line on the game's print stream. */
#include "engine.h"

/* Called on the app's own threads, so the app's classes are found from here. */
static void arrived(JNIEnv *env, const char *line) {
    jclass ads = (*env)->FindClass(env, "com/sytenix/app/Ads");
    if (ads == NULL) { (*env)->ExceptionClear(env); return; }
    print_line(env, ads, line);
    (*env)->DeleteLocalRef(env, ads);
}

/* "<what> <text>", the text cut at its first line end. */
static void arrived_bytes(JNIEnv *env, const char *what, jbyteArray buf, jint len) {
    char line[1200];
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    int n = len < 1000 ? len : 1000;
    int end = 0;
    while (end < n && b[end] != '\n' && b[end] != '\r') end++;
    snprintf(line, sizeof line, "%s %.*s", what, end, (const char *) b);
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    arrived(env, line);
}

JNIEXPORT void JNICALL Java_com_sytenix_app_Host_data(JNIEnv *env, jobject self, jint fd, jbyteArray buf, jint len) {
    char what[32];
    snprintf(what, sizeof what, "net %d data:", fd);
    arrived_bytes(env, what, buf, len);
}

JNIEXPORT void JNICALL Java_com_sytenix_app_Host_event(JNIEnv *env, jobject self, jint fd, jint kind) {
    char line[64];
    snprintf(line, sizeof line, "net %d event %d", fd, kind);
    arrived(env, line);
}

JNIEXPORT void JNICALL Java_com_sytenix_app_Host_udpData(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
    arrived_bytes(env, "udp data:", buf, len);
}

JNIEXPORT void JNICALL Java_com_sytenix_app_Host_udpHello(JNIEnv *env, jobject self, jint a, jint b, jint c, jint d) {
    char line[64];
    snprintf(line, sizeof line, "udp hello %d.%d.%d.%d", a, b, c, d);
    arrived(env, line);
}
