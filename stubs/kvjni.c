/*
 * Stand-in for the native key-value stores behind KVrangedb (a store on a KV-SSD device, which is
 * not rebuilt here) and KVleveldb. This one file is built twice, with KVCLASS naming the Java
 * class, into libkvrangedbjni.so and libkvleveldbjni.so. Both keep their data in Debian's LevelDB,
 * in the folder named by the environment variable KVJNI_PATH (default /tmp/<KVCLASS>), and read
 * their batch size from KVJNI_BATCH_SIZE (default 128) at init.
 *
 * WriteBatch.put's last argument: 0 puts the entry, 1 deletes its key.
 * WriteBatch and ReadOptions keep their native object in their field cppPtr.
 */
#include <jni.h>
#include <leveldb/c.h>
#include <stdlib.h>

#define JNI_NAME2(cls, method) Java_com_yahoo_ycsb_db_##cls##_##method
#define JNI_NAME(cls, method) JNI_NAME2(cls, method)
#define STRING2(x) #x
#define STRING(x) STRING2(x)

static leveldb_t *db;
static leveldb_writeoptions_t *write_options;
static leveldb_readoptions_t *read_options;
static int batch_size = 128;

static jfieldID ptr_field(JNIEnv *env, jobject obj) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "cppPtr", "J");
}

static void *get_ptr(JNIEnv *env, jobject obj) {
    return (void *) (intptr_t) (*env)->GetLongField(env, obj, ptr_field(env, obj));
}

static void set_ptr(JNIEnv *env, jobject obj, void *ptr) {
    (*env)->SetLongField(env, obj, ptr_field(env, obj), (jlong) (intptr_t) ptr);
}

/* A copy of the first len bytes of a Java array; the caller frees it. */
static char *copy(JNIEnv *env, jbyteArray array, jint len) {
    char *bytes = malloc(len > 0 ? len : 1);
    if (array != NULL && len > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) bytes);
    }
    return bytes;
}

static jboolean ok(char *err) {
    if (err != NULL) {
        leveldb_free(err);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(KVCLASS, init)(JNIEnv *env, jobject self) {
    char *err = NULL;
    const char *path = getenv("KVJNI_PATH");
    const char *size = getenv("KVJNI_BATCH_SIZE");
    if (db != NULL) {
        return JNI_TRUE;
    }
    leveldb_options_t *options = leveldb_options_create();
    leveldb_options_set_create_if_missing(options, 1);
    db = leveldb_open(options, path != NULL ? path : "/tmp/" STRING(KVCLASS), &err);
    leveldb_options_destroy(options);
    if (size != NULL) {
        batch_size = atoi(size);
    }
    write_options = leveldb_writeoptions_create();
    read_options = leveldb_readoptions_create();
    return ok(err);
}

JNIEXPORT jboolean JNICALL JNI_NAME(KVCLASS, close)(JNIEnv *env, jobject self) {
    if (db == NULL) {
        return JNI_FALSE;
    }
    leveldb_close(db);
    leveldb_writeoptions_destroy(write_options);
    leveldb_readoptions_destroy(read_options);
    db = NULL;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL JNI_NAME(KVCLASS, getBatchSize)(JNIEnv *env, jobject self) {
    return batch_size;
}

/* The value, or null for a missing key. */
JNIEXPORT jbyteArray JNICALL JNI_NAME(KVCLASS, get)(JNIEnv *env, jobject self, jbyteArray key, jint klen) {
    char *err = NULL;
    size_t vlen = 0;
    char *k = copy(env, key, klen);
    char *value = leveldb_get(db, read_options, k, klen, &vlen, &err);
    jbyteArray result = NULL;
    free(k);
    if (ok(err) && value != NULL) {
        result = (*env)->NewByteArray(env, (jsize) vlen);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) vlen, (jbyte *) value);
    }
    leveldb_free(value);
    return result;
}

static jboolean put(JNIEnv *env, jbyteArray key, jint klen, jbyteArray value, jint vlen) {
    char *err = NULL;
    char *k = copy(env, key, klen);
    char *v = copy(env, value, vlen);
    leveldb_put(db, write_options, k, klen, v, vlen, &err);
    free(k);
    free(v);
    return ok(err);
}

JNIEXPORT jboolean JNICALL JNI_NAME(KVCLASS, insert)(JNIEnv *env, jobject self, jbyteArray key, jint klen,
        jbyteArray value, jint vlen) {
    return put(env, key, klen, value, vlen);
}

JNIEXPORT jboolean JNICALL JNI_NAME(KVCLASS, update)(JNIEnv *env, jobject self, jbyteArray key, jint klen,
        jbyteArray value, jint vlen) {
    return put(env, key, klen, value, vlen);
}

JNIEXPORT jboolean JNICALL JNI_NAME(KVCLASS, delete)(JNIEnv *env, jobject self, jbyteArray key, jint klen) {
    char *err = NULL;
    char *k = copy(env, key, klen);
    leveldb_delete(db, write_options, k, klen, &err);
    free(k);
    return ok(err);
}

JNIEXPORT jboolean JNICALL JNI_NAME(KVCLASS, writeBatch)(JNIEnv *env, jobject self, jobject batch) {
    char *err = NULL;
    leveldb_write(db, write_options, get_ptr(env, batch), &err);
    return ok(err);
}

JNIEXPORT void JNICALL Java_com_yahoo_ycsb_db_WriteBatch_init(JNIEnv *env, jobject self) {
    set_ptr(env, self, leveldb_writebatch_create());
}

JNIEXPORT void JNICALL Java_com_yahoo_ycsb_db_WriteBatch_destory(JNIEnv *env, jobject self) {
    leveldb_writebatch_destroy(get_ptr(env, self));
    set_ptr(env, self, NULL);
}

JNIEXPORT void JNICALL Java_com_yahoo_ycsb_db_WriteBatch_put(JNIEnv *env, jobject self, jbyteArray key, jint klen,
        jbyteArray value, jint vlen, jbyte type) {
    char *k = copy(env, key, klen);
    char *v = copy(env, value, vlen);
    if (type == 1) {
        leveldb_writebatch_delete(get_ptr(env, self), k, klen);
    } else {
        leveldb_writebatch_put(get_ptr(env, self), k, klen, v, vlen);
    }
    free(k);
    free(v);
}

JNIEXPORT void JNICALL Java_com_yahoo_ycsb_db_WriteBatch_clear(JNIEnv *env, jobject self) {
    leveldb_writebatch_clear(get_ptr(env, self));
}

JNIEXPORT void JNICALL Java_com_yahoo_ycsb_db_ReadOptions_init(JNIEnv *env, jobject self, jbyteArray prefix, jint len) {
    set_ptr(env, self, leveldb_readoptions_create());
}

JNIEXPORT void JNICALL Java_com_yahoo_ycsb_db_ReadOptions_destory(JNIEnv *env, jobject self) {
    leveldb_readoptions_destroy(get_ptr(env, self));
    set_ptr(env, self, NULL);
}
