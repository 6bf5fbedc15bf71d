/* Stand-in for the INTL SDK's native libINTLCore (the maker's code is not here): the INTLConfig
 * natives that the Java side calls, over one string map per project id. Booleans are stored as
 * "1" and "0"; any other stored value reads as false. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

struct entry {
    char *project, *key, *value;
    struct entry *next;
};

static struct entry *entries;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct entry *find(const char *project, const char *key) {
    for (struct entry *e = entries; e; e = e->next)
        if (!strcmp(e->project, project) && !strcmp(e->key, key)) return e;
    return NULL;
}

static void put(const char *project, const char *key, const char *value) {
    struct entry *e = find(project, key);
    if (!e) {
        e = calloc(1, sizeof *e);
        e->project = strdup(project);
        e->key = strdup(key);
        e->next = entries;
        entries = e;
    } else {
        free(e->value);
    }
    e->value = strdup(value);
}

/* The stored value of key in project as a new Java string, or NULL when there is none. */
static jstring lookup(JNIEnv *env, jstring key, jstring projectId) {
    if (!key || !projectId) return NULL;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *p = (*env)->GetStringUTFChars(env, projectId, NULL);
    jstring result = NULL;
    pthread_mutex_lock(&lock);
    struct entry *e = find(p, k);
    if (e) result = (*env)->NewStringUTF(env, e->value);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, projectId, p);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_fenvitix_api_config_INTLConfig_setConfig(
        JNIEnv *env, jclass cls, jobject config, jstring projectId) {
    if (!config || !projectId) return JNI_FALSE;
    jclass mapClass = (*env)->FindClass(env, "java/util/Map");
    jclass setClass = (*env)->FindClass(env, "java/util/Set");
    jclass iteratorClass = (*env)->FindClass(env, "java/util/Iterator");
    jclass entryClass = (*env)->FindClass(env, "java/util/Map$Entry");
    jmethodID entrySet = (*env)->GetMethodID(env, mapClass, "entrySet", "()Ljava/util/Set;");
    jmethodID iterator = (*env)->GetMethodID(env, setClass, "iterator", "()Ljava/util/Iterator;");
    jmethodID hasNext = (*env)->GetMethodID(env, iteratorClass, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, iteratorClass, "next", "()Ljava/lang/Object;");
    jmethodID getKey = (*env)->GetMethodID(env, entryClass, "getKey", "()Ljava/lang/Object;");
    jmethodID getValue = (*env)->GetMethodID(env, entryClass, "getValue", "()Ljava/lang/Object;");

    const char *p = (*env)->GetStringUTFChars(env, projectId, NULL);
    jobject it = (*env)->CallObjectMethod(env, (*env)->CallObjectMethod(env, config, entrySet), iterator);
    while ((*env)->CallBooleanMethod(env, it, hasNext)) {
        jobject e = (*env)->CallObjectMethod(env, it, next);
        jstring key = (*env)->CallObjectMethod(env, e, getKey);
        jstring value = (*env)->CallObjectMethod(env, e, getValue);
        if (key && value) {
            const char *k = (*env)->GetStringUTFChars(env, key, NULL);
            const char *v = (*env)->GetStringUTFChars(env, value, NULL);
            pthread_mutex_lock(&lock);
            put(p, k, v);
            pthread_mutex_unlock(&lock);
            (*env)->ReleaseStringUTFChars(env, key, k);
            (*env)->ReleaseStringUTFChars(env, value, v);
        }
        (*env)->DeleteLocalRef(env, e);
    }
    (*env)->ReleaseStringUTFChars(env, projectId, p);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_fenvitix_api_config_INTLConfig_getConfig(
        JNIEnv *env, jclass cls, jstring key, jstring defaultValue, jstring projectId) {
    jstring value = lookup(env, key, projectId);
    return value ? value : defaultValue;
}

JNIEXPORT jstring JNICALL Java_com_fenvitix_api_config_INTLConfig_getString(
        JNIEnv *env, jclass cls, jstring key, jstring defaultValue, jstring projectId) {
    return Java_com_fenvitix_api_config_INTLConfig_getConfig(env, cls, key, defaultValue, projectId);
}

JNIEXPORT jboolean JNICALL Java_com_fenvitix_api_config_INTLConfig_getBool(
        JNIEnv *env, jclass cls, jstring key, jboolean defaultValue, jstring projectId) {
    jstring value = lookup(env, key, projectId);
    if (!value) return defaultValue;
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    jboolean result = strcmp(v, "1") == 0;
    (*env)->ReleaseStringUTFChars(env, value, v);
    return result;
}
