/*
 * Stand-in for the native RoadRunner library "roadrunner-jni" (a simulated machine, not the real
 * driver), built by the Maven build with gcc into target/. It exports the natives of
 * com.alvedor.rufus.jni.RoadRunnerNativeInterface and keeps the machine's state machine:
 * 1000 switched off -> 1002 initialization -> 1003 idle <-> 1004 moving. Each state change is
 * posted to the Java state handler (RoadRunnerNativeInterface.getStateHandler()) as a Message
 * whose Bundle holds "currentState", as the device's status updates are on the USB link. The
 * position follows the target speed while moving.
 */
#include <jni.h>
#include <time.h>

static int state = 1000;
static int lastError = 0;
static float targetSpeed = 0;   /* km/h */
static float position = 0;      /* metres */
static double movingSince = 0;  /* seconds, while moving */

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

/* Adds the way travelled since the last call while moving. */
static void advance(void) {
    if (state == 1004) {
        double t = now();
        position += (float) (targetSpeed / 3.6 * (t - movingSince));
        movingSince = t;
    }
}

static void setState(JNIEnv *env, jclass nativeInterface, int newState) {
    advance();
    state = newState;
    movingSince = now();
    jmethodID getStateHandler = (*env)->GetStaticMethodID(env, nativeInterface, "getStateHandler", "()Landroid/os/Handler;");
    jobject handler = (*env)->CallStaticObjectMethod(env, nativeInterface, getStateHandler);
    if (handler == NULL) {
        return;
    }
    jclass bundleClass = (*env)->FindClass(env, "android/os/Bundle");
    jobject bundle = (*env)->NewObject(env, bundleClass, (*env)->GetMethodID(env, bundleClass, "<init>", "()V"));
    (*env)->CallVoidMethod(env, bundle, (*env)->GetMethodID(env, bundleClass, "putInt", "(Ljava/lang/String;I)V"),
                           (*env)->NewStringUTF(env, "currentState"), newState);
    jclass messageClass = (*env)->FindClass(env, "android/os/Message");
    jobject message = (*env)->CallStaticObjectMethod(env, messageClass,
            (*env)->GetStaticMethodID(env, messageClass, "obtain", "(Landroid/os/Handler;)Landroid/os/Message;"), handler);
    (*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, messageClass, "setData", "(Landroid/os/Bundle;)V"), bundle);
    (*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, messageClass, "sendToTarget", "()V"));
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_alvedor_rufus_jni_RoadRunnerNativeInterface_##name

NATIVE(jboolean, initialize)(JNIEnv *env, jclass c) {
    setState(env, c, 1002);
    setState(env, c, 1003);
    return JNI_TRUE;
}

NATIVE(jint, getCurrentState)(JNIEnv *env, jclass c) {
    return state;
}

NATIVE(jfloat, getCurrentPositionMeters)(JNIEnv *env, jclass c) {
    advance();
    return position;
}

NATIVE(jint, getLastError)(JNIEnv *env, jclass c) {
    return lastError;
}

NATIVE(jboolean, setToSpeedControlMode)(JNIEnv *env, jclass c) {
    return state != 1000;
}

NATIVE(jboolean, setToPulseControlMode)(JNIEnv *env, jclass c) {
    return state != 1000;
}

NATIVE(jboolean, releaseBrakes)(JNIEnv *env, jclass c) {
    return state != 1000;
}

NATIVE(jboolean, activateBrakes)(JNIEnv *env, jclass c) {
    return state != 1000;
}

NATIVE(jboolean, setTargetSpeedKmPerHour)(JNIEnv *env, jclass c, jfloat speed) {
    advance();
    targetSpeed = speed;
    return JNI_TRUE;
}

NATIVE(jboolean, setTargetPulseBitPerMinute)(JNIEnv *env, jclass c, jfloat pulse) {
    return JNI_TRUE;
}

NATIVE(jboolean, setTargetAngleRad)(JNIEnv *env, jclass c, jfloat angle) {
    return JNI_TRUE;
}

NATIVE(void, resetPositionToZero)(JNIEnv *env, jclass c) {
    advance();
    position = 0;
}

NATIVE(jboolean, startMotion)(JNIEnv *env, jclass c) {
    if (state != 1003) {
        return JNI_FALSE;
    }
    setState(env, c, 1004);
    return JNI_TRUE;
}

NATIVE(jboolean, stopMotion)(JNIEnv *env, jclass c) {
    if (state != 1004) {
        return JNI_FALSE;
    }
    setState(env, c, 1003);
    return JNI_TRUE;
}

NATIVE(jboolean, shutdown)(JNIEnv *env, jclass c) {
    setState(env, c, 1000);
    return JNI_TRUE;
}
