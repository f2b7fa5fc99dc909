/* Stand-in for libalgorithm.so of com.ralritia.algorithm (native document models: cleaner and
 * locator). prepare copies the model asset to the model folder; a handle holds the model paths;
 * the cleaner and crop answer a new file holding the image; the locator answers the corners of the
 * frame it was given. No model runs here. */
#include "files.h"

typedef struct {
    char *paths[2];
} model_handle;

static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static jlong new_handle(JNIEnv *env, jstring first, jstring second) {
    model_handle *h = calloc(1, sizeof(model_handle));
    h->paths[0] = dup_string(env, first);
    h->paths[1] = dup_string(env, second);
    return (jlong) (intptr_t) h;
}

static void delete_handle(jlong handle) {
    model_handle *h = (model_handle *) (intptr_t) handle;
    if (h == NULL) return;
    free(h->paths[0]);
    free(h->paths[1]);
    free(h);
}

/* mkdir -p */
static void make_dirs(const char *dir) {
    char *p = strdup(dir);
    for (char *s = p + 1; *s; s++) {
        if (*s == '/') {
            *s = 0;
            mkdir(p, 0755);
            *s = '/';
        }
    }
    mkdir(p, 0755);
    free(p);
}

JNIEXPORT jstring JNICALL
Java_com_ralritia_algorithm_Model_prepare(JNIEnv *env, jobject self, jobject assets, jstring dir, jstring asset) {
    jclass amClass = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, amClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, assets, open, asset);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass isClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, isClass, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, isClass, "close", "()V");

    char *d = dup_string(env, dir);
    char *name = dup_string(env, asset);
    make_dirs(d);
    char *path = malloc(strlen(d) + strlen(name) + 2);
    sprintf(path, "%s/%s", d, name);
    FILE *out = fopen(path, "wb");
    jstring result = NULL;
    if (out == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), path);
    } else {
        jbyteArray buf = (*env)->NewByteArray(env, 8192);
        jint n;
        while ((n = (*env)->CallIntMethod(env, in, read, buf)) > 0) {
            jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
            fwrite(bytes, 1, (size_t) n, out);
            (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
        }
        fclose(out);
        if (!(*env)->ExceptionCheck(env)) result = (*env)->NewStringUTF(env, path);
    }
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, in, close);
    free(path);
    free(name);
    free(d);
    return result;
}

JNIEXPORT jlong JNICALL
Java_com_ralritia_algorithm_DocCleaner_newDocCleaner(JNIEnv *env, jobject self, jstring gcnet, jstring dmrnet) {
    return new_handle(env, gcnet, dmrnet);
}

JNIEXPORT void JNICALL
Java_com_ralritia_algorithm_DocCleaner_deleteDocCleaner(JNIEnv *env, jobject self, jlong handle) {
    delete_handle(handle);
}

JNIEXPORT jstring JNICALL
Java_com_ralritia_algorithm_DocCleaner_invoke(JNIEnv *env, jobject self, jstring img, jlong handle) {
    return copy_to_new_file(env, img, "_clean");
}

JNIEXPORT jlong JNICALL
Java_com_ralritia_algorithm_DocLocator_newDocLocator(JNIEnv *env, jobject self, jstring model) {
    return new_handle(env, model, NULL);
}

JNIEXPORT void JNICALL
Java_com_ralritia_algorithm_DocLocator_deleteDocLocator(JNIEnv *env, jobject self, jlong handle) {
    delete_handle(handle);
}

/* Fills pts with the frame's corners: top-left, top-right, bottom-right, bottom-left. */
JNIEXPORT void JNICALL
Java_com_ralritia_algorithm_DocLocator_invoke(JNIEnv *env, jobject self, jobject pts, jobjectArray imgData,
                                              jintArray frontWHC, jintArray middleWHC, jint width, jint height,
                                              jobject frame, jlong handle) {
    jclass rectClass = (*env)->GetObjectClass(env, frame);
    jint l = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, rectClass, "left", "I"));
    jint t = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, rectClass, "top", "I"));
    jint r = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, rectClass, "right", "I"));
    jint b = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, rectClass, "bottom", "I"));
    jclass listClass = (*env)->GetObjectClass(env, pts);
    jmethodID clear = (*env)->GetMethodID(env, listClass, "clear", "()V");
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jclass pointClass = (*env)->FindClass(env, "android/graphics/PointF");
    jmethodID newPoint = (*env)->GetMethodID(env, pointClass, "<init>", "(FF)V");
    jint xs[4] = {l, r, r, l};
    jint ys[4] = {t, t, b, b};
    (*env)->CallVoidMethod(env, pts, clear);
    for (int i = 0; i < 4; i++) {
        jobject p = (*env)->NewObject(env, pointClass, newPoint, (jfloat) xs[i], (jfloat) ys[i]);
        (*env)->CallBooleanMethod(env, pts, add, p);
        (*env)->DeleteLocalRef(env, p);
    }
}

JNIEXPORT jstring JNICALL
Java_com_ralritia_algorithm_DocLocator_00024Companion_crop(JNIEnv *env, jobject self, jstring img, jobject points) {
    return copy_to_new_file(env, img, "_crop");
}
