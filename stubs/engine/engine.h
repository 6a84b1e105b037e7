/* Stand-in for the game engine (not the game): what both of its libraries share.
 * A line on the game's print stream goes to stdout (Java's, which the test runner reads) and to
 * the app's Ads.onLine. */
#include <jni.h>
#include <stdio.h>

static void print_line(JNIEnv *env, jclass ads, const char *line) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys,
            (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jclass ps = (*env)->GetObjectClass(env, out);
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V"), s);
    (*env)->DeleteLocalRef(env, sys);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, ps);
    jmethodID on_line = (*env)->GetStaticMethodID(env, ads, "onLine", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, ads, on_line, s);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
}
