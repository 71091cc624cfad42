/*
 * libjianmobilevideo: the native half of com.tortator.mobile.JianMobileVideo. nativeCreate makes
 * the native peer that the engine's native side is handed as getNativeHandle(); the peer holds a
 * global reference to the JianMobileVideo that created it, through which the engine calls
 * bindOutput and latchFrame on its GL thread.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct JianMobileVideoPeer {
    jobject owner;
} JianMobileVideoPeer;

JNIEXPORT jlong JNICALL
Java_com_tortator_mobile_JianMobileVideo_nativeCreate(JNIEnv *env, jobject self) {
    JianMobileVideoPeer *peer = malloc(sizeof *peer);
    if (peer == NULL) {
        return 0;
    }
    peer->owner = (*env)->NewGlobalRef(env, self);
    if (peer->owner == NULL) {
        free(peer);
        return 0;
    }
    return (jlong) (intptr_t) peer;
}
