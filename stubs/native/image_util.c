/* Stand-in for libimage_util.so of com.ralritia.algorithm.ImageUtil (a native image library):
 * toGray answers a new file holding the image it was given. */
#include "files.h"

JNIEXPORT jstring JNICALL
Java_com_ralritia_algorithm_ImageUtil_00024Companion_toGray(JNIEnv *env, jobject self, jstring img) {
    return copy_to_new_file(env, img, "_gray");
}
