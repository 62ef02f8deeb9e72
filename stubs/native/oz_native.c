/*
 * Stand-in for liboz_native, the native part of the liveness SDK (NativeLibWrapper), which can't be
 * had. Built by build-res.sh with gcc into target/native/liboz_native.so for this machine.
 * - isLicenseValid always answers false: a licence stand-in refuses.
 * - encryptByteArray/decryptByteArray: a reversible transform under the key (a key byte, then the
 *   data XORed with a stream seeded by the key), so stored connections and journal rows read back.
 * - copyPlane, putPairsSwapped, extractPlaneCropped, sampleNV12: the plane copies for real.
 * - isVirtualEnvironmentDetected looks at the path of the app's files directory.
 * - decryptAsset: the model weights can't be had, so it builds the Interpreter stand-in
 *   (stubs/java/org/tensorflow/lite/Interpreter.java) on a buffer holding only the model's name.
 * - getJWTToken fails plainly: the key can't be had.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define FN(name) Java_com_zenmebex_liveness_sdk_core_NativeLibWrapper_##name

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

JNIEXPORT jboolean JNICALL FN(isLicenseValid)(JNIEnv *env, jobject self, jbyteArray key, jbyteArray message,
                                              jbyteArray sign) {
    return JNI_FALSE;
}

/* Paths of the usual app-cloning hosts ("parallel", "virtual", "dual" or "clone" spaces). */
JNIEXPORT jboolean JNICALL FN(isVirtualEnvironmentDetected)(JNIEnv *env, jobject self, jstring path) {
    static const char *markers[] = {"/virtual", "/parallel", "/dual", "/clone", "/multi"};
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jboolean found = JNI_FALSE;
    for (size_t i = 0; p && i < sizeof markers / sizeof *markers; i++)
        if (strstr(p, markers[i])) found = JNI_TRUE;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return found;
}

static void xor_stream(jbyte *data, jsize n, jbyte key) {
    uint32_t s = 0x9E3779B9u ^ ((uint32_t)(uint8_t)key * 0x85EBCA6Bu);
    for (jsize i = 0; i < n; i++) {
        s ^= s << 13; s ^= s >> 17; s ^= s << 5;
        data[i] ^= (jbyte)(s >> 24);
    }
}

JNIEXPORT jbyteArray JNICALL FN(encryptByteArray)(JNIEnv *env, jobject self, jbyteArray in, jint key) {
    jsize n = (*env)->GetArrayLength(env, in);
    jbyteArray out = (*env)->NewByteArray(env, n + 1);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    o[0] = (jbyte)key;
    (*env)->GetByteArrayRegion(env, in, 0, n, o + 1);
    xor_stream(o + 1, n, (jbyte)key);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    return out;
}

/* The key the data was encrypted under is its first byte. */
JNIEXPORT jbyteArray JNICALL FN(decryptByteArray)(JNIEnv *env, jobject self, jbyteArray in, jint key) {
    jsize n = (*env)->GetArrayLength(env, in);
    if (n < 1) {
        throw_new(env, "java/lang/IllegalArgumentException", "Not encrypted data");
        return NULL;
    }
    jbyte used;
    (*env)->GetByteArrayRegion(env, in, 0, 1, &used);
    jbyteArray out = (*env)->NewByteArray(env, n - 1);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    (*env)->GetByteArrayRegion(env, in, 1, n - 1, o);
    xor_stream(o, n - 1, used);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    return out;
}

JNIEXPORT jobject JNICALL FN(decryptAsset)(JNIEnv *env, jobject self, jobject assets, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    jsize len = (jsize)strlen(n);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *)n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    jclass buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject model = (*env)->CallStaticObjectMethod(
        env, buffer, (*env)->GetStaticMethodID(env, buffer, "wrap", "([B)Ljava/nio/ByteBuffer;"), bytes);
    jclass interpreter = (*env)->FindClass(env, "org/tensorflow/lite/Interpreter");
    if (!interpreter) return NULL;
    return (*env)->NewObject(env, interpreter,
                             (*env)->GetMethodID(env, interpreter, "<init>", "(Ljava/nio/ByteBuffer;)V"), model);
}

JNIEXPORT jstring JNICALL FN(getJWTToken)(JNIEnv *env, jobject self) {
    throw_new(env, "java/lang/IllegalStateException", "No activation token key in this build");
    return NULL;
}

/* A width x height plane from an array into a direct buffer, each with its own row and pixel stride. */
JNIEXPORT jboolean JNICALL FN(copyPlane)(JNIEnv *env, jobject self, jbyteArray from, jint fromOffset,
                                         jint fromRowStride, jint fromPixelStride, jobject to, jint toRowStride,
                                         jint toPixelStride, jint width, jint height) {
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, to);
    jlong cap = (*env)->GetDirectBufferCapacity(env, to);
    if (!dst || width <= 0 || height <= 0) return JNI_FALSE;
    if ((jlong)(height - 1) * toRowStride + (jlong)(width - 1) * toPixelStride >= cap) return JNI_FALSE;
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, from, NULL);
    if (!src) return JNI_FALSE;
    for (jint y = 0; y < height; y++)
        for (jint x = 0; x < width; x++)
            dst[y * toRowStride + x * toPixelStride] = src[fromOffset + y * fromRowStride + x * fromPixelStride];
    (*env)->ReleasePrimitiveArrayCritical(env, from, src, JNI_ABORT);
    return JNI_TRUE;
}

/* count byte pairs from the array into the buffer at position, each pair swapped (UV <-> VU). */
JNIEXPORT jboolean JNICALL FN(putPairsSwapped)(JNIEnv *env, jobject self, jobject to, jint position, jbyteArray from,
                                               jint offset, jint count) {
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, to);
    if (!dst || (jlong)position + 2L * count > (*env)->GetDirectBufferCapacity(env, to)) return JNI_FALSE;
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, from, NULL);
    if (!src) return JNI_FALSE;
    for (jint i = 0; i < count; i++) {
        dst[position + 2 * i] = src[offset + 2 * i + 1];
        dst[position + 2 * i + 1] = src[offset + 2 * i];
    }
    (*env)->ReleasePrimitiveArrayCritical(env, from, src, 0);
    return JNI_TRUE;
}

/*
 * The crop of a plane subsampled by 2^toShift (0 for luma, 1 for 4:2:0 chroma) into the array,
 * row after row, each pixel toPixelStride bytes after the previous one.
 */
JNIEXPORT jboolean JNICALL FN(extractPlaneCropped)(JNIEnv *env, jobject self, jobject from, jint fromRowStride,
                                                   jint fromPixelStride, jint fromLeft, jint fromTop, jint fromRight,
                                                   jint fromBottom, jbyteArray to, jint toOffset, jint toPixelStride,
                                                   jint toShift) {
    const uint8_t *src = (*env)->GetDirectBufferAddress(env, from);
    jlong cap = (*env)->GetDirectBufferCapacity(env, from);
    jint w = (fromRight - fromLeft) >> toShift, h = (fromBottom - fromTop) >> toShift;
    jint left = fromLeft >> toShift, top = fromTop >> toShift;
    if (!src || w <= 0 || h <= 0) return JNI_FALSE;
    if ((jlong)(top + h - 1) * fromRowStride + (jlong)(left + w - 1) * fromPixelStride >= cap) return JNI_FALSE;
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, to, NULL);
    if (!dst) return JNI_FALSE;
    for (jint y = 0; y < h; y++)
        for (jint x = 0; x < w; x++)
            dst[toOffset + (y * w + x) * toPixelStride] = src[(top + y) * fromRowStride + (left + x) * fromPixelStride];
    (*env)->ReleasePrimitiveArrayCritical(env, to, dst, 0);
    return JNI_TRUE;
}

/* An NV12 frame (luma, then interleaved chroma) downsampled by 2^sample, keeping every 2^sample-th pixel. */
JNIEXPORT jboolean JNICALL FN(sampleNV12)(JNIEnv *env, jobject self, jbyteArray to, jbyteArray from, jint width,
                                          jint height, jint sample) {
    jint tw = width >> sample, th = height >> sample;
    if (tw <= 0 || th <= 0) return JNI_FALSE;
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, to, NULL);
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, from, NULL);
    if (!dst || !src) {
        if (src) (*env)->ReleasePrimitiveArrayCritical(env, from, src, JNI_ABORT);
        if (dst) (*env)->ReleasePrimitiveArrayCritical(env, to, dst, JNI_ABORT);
        return JNI_FALSE;
    }
    for (jint y = 0; y < th; y++)
        for (jint x = 0; x < tw; x++)
            dst[y * tw + x] = src[(y << sample) * width + (x << sample)];
    for (jint y = 0; y < th / 2; y++)
        for (jint x = 0; x < tw / 2; x++)
            for (jint c = 0; c < 2; c++)
                dst[tw * th + y * tw + 2 * x + c] = src[width * height + (y << sample) * width + 2 * (x << sample) + c];
    (*env)->ReleasePrimitiveArrayCritical(env, from, src, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, to, dst, 0);
    return JNI_TRUE;
}
