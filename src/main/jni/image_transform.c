/* The native part of com.renvevex.libyuv.ImageTransform, loaded as "yuv": the camera's NV12 and NV21
 * frames rotated into I420 over libyuv. The build (tools/AndroidBuild.java) compiles it for the JVM. */
#include <jni.h>
#include <libyuv.h>

/* src: width x height NV12 (NV21 when swap_uv), a direct buffer; dst: a direct buffer that takes the
 * frame turned clockwise by rotation (0, 90, 180, 270) as I420, Y, U and V planes back to back.
 * Returns 0, or -1 for a heap or too small buffer or another rotation. */
static jint rotate_to_i420(JNIEnv *env, jobject src, jint width, jint height, jint rotation, jobject dst,
                           int swap_uv) {
    uint8_t *in = (*env)->GetDirectBufferAddress(env, src);
    uint8_t *out = (*env)->GetDirectBufferAddress(env, dst);
    int turned = rotation == 90 || rotation == 270;
    int out_w = turned ? height : width, out_h = turned ? width : height;
    int uv_w = (out_w + 1) / 2, uv_size = uv_w * ((out_h + 1) / 2);
    int in_uv_stride = (width + 1) & ~1;
    if (in == NULL || out == NULL || width <= 0 || height <= 0
            || (*env)->GetDirectBufferCapacity(env, src) < (jlong) width * height + uv_size * 2
            || (*env)->GetDirectBufferCapacity(env, dst) < (jlong) out_w * out_h + uv_size * 2)
        return -1;
    uint8_t *u = out + out_w * out_h, *v = u + uv_size;
    return NV12ToI420Rotate(in, width, in + width * height, in_uv_stride, out, out_w,
                            swap_uv ? v : u, uv_w, swap_uv ? u : v, uv_w, width, height,
                            (enum RotationMode) rotation);
}

JNIEXPORT jint JNICALL Java_com_renvevex_libyuv_ImageTransform_rotateNV12toI420(
        JNIEnv *env, jclass cls, jobject src, jint width, jint height, jint rotation, jobject dst) {
    return rotate_to_i420(env, src, width, height, rotation, dst, 0);
}

JNIEXPORT jint JNICALL Java_com_renvevex_libyuv_ImageTransform_rotateNV21toI420(
        JNIEnv *env, jclass cls, jobject src, jint width, jint height, jint rotation, jobject dst) {
    return rotate_to_i420(env, src, width, height, rotation, dst, 1);
}
