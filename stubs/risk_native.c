/*
 * Stand-in for the closed native engine that the SDK loads (both of its libraries).
 * It implements only the RiskNative methods that the Java code calls: eda9fef and ef13fa9
 * keep a store in memory, by handle and key; the other calls print one line on stderr naming what
 * they received.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct entry {
    jlong handle;
    char *key;
    char *value;
    struct entry *next;
};

static struct entry *store;

static struct entry *find(jlong handle, const char *key) {
    struct entry *e;
    for (e = store; e != NULL; e = e->next) {
        if (e->handle == handle && strcmp(e->key, key) == 0) {
            return e;
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_RiskNative_eda9fef(JNIEnv *env, jclass cls,
        jlong handle, jstring key, jstring value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    struct entry *e = find(handle, k);
    if (e == NULL) {
        e = calloc(1, sizeof(*e));
        e->handle = handle;
        e->key = strdup(k);
        e->next = store;
        store = e;
    } else {
        free(e->value);
    }
    e->value = strdup(v);
    (*env)->ReleaseStringUTFChars(env, value, v);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT jstring JNICALL Java_com_dx_mobile_risk_core_RiskNative_ef13fa9(JNIEnv *env, jclass cls,
        jlong handle, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    struct entry *e = find(handle, k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return e == NULL ? NULL : (*env)->NewStringUTF(env, e->value);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_RiskNative_e5ba099(JNIEnv *env, jclass cls,
        jlong handle, jstring appId, jobjectArray params, jlong privacyFlag) {
    const char *id = (*env)->GetStringUTFChars(env, appId, NULL);
    jsize i, n = params == NULL ? 0 : (*env)->GetArrayLength(env, params);
    fprintf(stderr, "e5ba099: appId=%s privacyFlag=%lld params=[", id, (long long) privacyFlag);
    for (i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, params, i);
        const char *c = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
        fprintf(stderr, "%s%s", i ? ", " : "", c == NULL ? "null" : c);
        if (c != NULL) {
            (*env)->ReleaseStringUTFChars(env, s, c);
        }
    }
    fprintf(stderr, "]\n");
    (*env)->ReleaseStringUTFChars(env, appId, id);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_RiskNative_e63ee40(JNIEnv *env, jclass cls,
        jlong flag) {
    fprintf(stderr, "e63ee40: flag=0x%llx\n", (long long) flag);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_RiskNative_e513ceb(JNIEnv *env, jclass cls,
        jint type, jint code, jstring message) {
    const char *m = (*env)->GetStringUTFChars(env, message, NULL);
    fprintf(stderr, "e513ceb: %d %d %s\n", type, code, m);
    (*env)->ReleaseStringUTFChars(env, message, m);
}
