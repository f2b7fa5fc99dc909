/* Stand-in for the native document models (com.ralritia.algorithm): file helpers shared by
 * libalgorithm.so and libimage_util.so. There is no model here; each call answers a new file
 * holding the image it was given. */
#ifndef XH_STUB_FILES_H
#define XH_STUB_FILES_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* Copies src to dst; 0 on success. */
static int copy_file(const char *src, const char *dst) {
    FILE *in = fopen(src, "rb");
    if (in == NULL) return -1;
    FILE *out = fopen(dst, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    char buf[8192];
    size_t n;
    int rc = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            rc = -1;
            break;
        }
    }
    fclose(in);
    if (fclose(out) != 0) rc = -1;
    return rc;
}

/* "/a/b.jpg" with suffix "_gray" gives "/a/b_gray.jpg"; the caller frees the result. */
static char *suffixed_path(const char *path, const char *suffix) {
    const char *slash = strrchr(path, '/');
    const char *dot = strrchr(path, '.');
    size_t stem = (dot != NULL && (slash == NULL || dot > slash)) ? (size_t) (dot - path) : strlen(path);
    char *out = malloc(strlen(path) + strlen(suffix) + 1);
    if (out == NULL) return NULL;
    memcpy(out, path, stem);
    strcpy(out + stem, suffix);
    strcat(out, path + stem);
    return out;
}

/* Copies the image at img into a new file named with suffix and answers its path; null (with an
 * IOException) when the image can't be read or written. */
static jstring copy_to_new_file(JNIEnv *env, jstring img, const char *suffix) {
    if (img == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "img");
        return NULL;
    }
    const char *src = (*env)->GetStringUTFChars(env, img, NULL);
    char *dst = suffixed_path(src, suffix);
    jstring result = NULL;
    if (dst != NULL && copy_file(src, dst) == 0) {
        result = (*env)->NewStringUTF(env, dst);
    } else {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), src);
    }
    free(dst);
    (*env)->ReleaseStringUTFChars(env, img, src);
    return result;
}

#endif
