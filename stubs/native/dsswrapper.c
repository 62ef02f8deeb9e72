/*
 * Stand-in for libdsswrapper.so, the native library behind ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper,
 * which can't be had. Nonces and entropy are done here with the kernel's random pool. The key work (handles, HMAC,
 * key import and export, key containers, certificate install and requests, PFX) needs GOST R 34.10/34.11-2012 and
 * is handed on, with the same arguments, to the Java class dsswrapper.DssWrapper (stubs/java), which uses Bouncy
 * Castle. Only the natives that the SDK calls are here.
 */
#include <jni.h>
#include <stdio.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_ru_zaltevio_mydss_sdk_v2_core_DSSNativeLibraryWrapper_##name
/* Calls the static method of the same name of dsswrapper.DssWrapper; a missing one leaves its exception pending. */
#define HAND_ON(kind, name, sig, ...) { \
    jclass k = (*e)->FindClass(e, "dsswrapper/DssWrapper"); \
    jmethodID m = k ? (*e)->GetStaticMethodID(e, k, #name, sig) : NULL; \
    return m ? (*e)->CallStatic##kind##Method(e, k, m, __VA_ARGS__) : 0; }

static jint log_level;

/* Reads n random bytes into buf, or stirs buf into the pool; 0 on success. */
static int urandom(JNIEnv *e, jbyteArray buf, int writing) {
    jsize n = (*e)->GetArrayLength(e, buf);
    jbyte *b = (*e)->GetByteArrayElements(e, buf, NULL);
    FILE *f = fopen("/dev/urandom", writing ? "wb" : "rb");
    size_t done = !f ? 0 : writing ? fwrite(b, 1, n, f) : fread(b, 1, n, f);
    int failed = !f || fclose(f) != 0 || done != (size_t) n;
    (*e)->ReleaseByteArrayElements(e, buf, b, writing ? JNI_ABORT : 0);
    if (failed && log_level)
        fprintf(stderr, "dsswrapper: /dev/urandom %s failed\n", writing ? "write" : "read");
    return failed;
}

NATIVE(void, setLogLevel)(JNIEnv *e, jclass c, jint level) { log_level = level; }

NATIVE(jint, genNonce)(JNIEnv *e, jclass c, jbyteArray nonce) { return urandom(e, nonce, 0); }

NATIVE(jint, addEntropy)(JNIEnv *e, jclass c, jbyteArray entropy) { return urandom(e, entropy, 1); }

NATIVE(jint, getTransportKey)(JNIEnv *e, jclass c, jlongArray handle)
    HAND_ON(Int, getTransportKey, "([J)I", handle)

NATIVE(jbyteArray, getPublicKeyInfo)(JNIEnv *e, jclass c, jlong handle, jintArray error)
    HAND_ON(Object, getPublicKeyInfo, "(J[I)[B", handle, error)

NATIVE(jbyteArray, decryptEncryptedKey)(JNIEnv *e, jclass c, jlong handle, jbyteArray key, jint keyLen, jbyteArray blobs,
                                        jint blobsLen, jintArray error)
    HAND_ON(Object, decryptEncryptedKey, "(J[BI[BI[I)[B", handle, key, keyLen, blobs, blobsLen, error)

NATIVE(jint, importEncryptedKey)(JNIEnv *e, jclass c, jbyteArray label, jint labelLen, jbyteArray blob, jbyteArray password,
                                 jint passwordLen, jlongArray handle, jbyteArray flags)
    HAND_ON(Int, importEncryptedKey, "([BI[B[BI[J[B)I", label, labelLen, blob, password, passwordLen, handle, flags)

NATIVE(jbyteArray, exportKey)(JNIEnv *e, jclass c, jlong handle, jbyteArray label, jint labelLen, jbyteArray password,
                              jint passwordLen, jint algorithm, jbyteArray flags, jintArray error)
    HAND_ON(Object, exportKey, "(J[BI[BII[B[I)[B", handle, label, labelLen, password, passwordLen, algorithm, flags, error)

NATIVE(jint, generateHMAC)(JNIEnv *e, jclass c, jlong handle, jbyteArray data, jint dataLen, jint algorithm, jbyteArray hmac)
    HAND_ON(Int, generateHMAC, "(J[BII[B)I", handle, data, dataLen, algorithm, hmac)

NATIVE(jint, freeHandle)(JNIEnv *e, jclass c, jlong handle)
    HAND_ON(Int, freeHandle, "(J)I", handle)

NATIVE(jbyteArray, encryptData)(JNIEnv *e, jclass c, jbyteArray password, jint passwordLen, jbyteArray data, jint dataLen,
                                jintArray error)
    HAND_ON(Object, encryptData, "([BI[BI[I)[B", password, passwordLen, data, dataLen, error)

NATIVE(jbyteArray, decryptData)(JNIEnv *e, jclass c, jbyteArray password, jint passwordLen, jbyteArray data, jint dataLen,
                                jintArray error)
    HAND_ON(Object, decryptData, "([BI[BI[I)[B", password, passwordLen, data, dataLen, error)

NATIVE(jstring, createKey)(JNIEnv *e, jclass c, jstring provName, jint provType, jboolean exportable, jstring container,
                           jstring pin, jstring puk, jstring mediaFilter, jintArray error)
    HAND_ON(Object, createKey, "(Ljava/lang/String;IZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[I)Ljava/lang/String;",
            provName, provType, exportable, container, pin, puk, mediaFilter, error)

NATIVE(jint, deleteKeyPair)(JNIEnv *e, jclass c, jstring provName, jint provType, jstring container)
    HAND_ON(Int, deleteKeyPair, "(Ljava/lang/String;ILjava/lang/String;)I", provName, provType, container)

NATIVE(jint, changePin)(JNIEnv *e, jclass c, jstring provName, jint provType, jstring container, jstring oldPin, jstring newPin)
    HAND_ON(Int, changePin, "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)I",
            provName, provType, container, oldPin, newPin)

NATIVE(jint, installCertificate)(JNIEnv *e, jclass c, jstring provName, jint provType, jstring container, jstring pin,
                                 jbyteArray cert, jint certLen)
    HAND_ON(Int, installCertificate, "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;[BI)I",
            provName, provType, container, pin, cert, certLen)

NATIVE(jbyteArray, signCertificateRequest)(JNIEnv *e, jclass c, jstring provName, jint provType, jstring container,
                                           jstring pin, jbyteArray request, jint requestLen, jintArray error)
    HAND_ON(Object, signCertificateRequest, "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;[BI[I)[B",
            provName, provType, container, pin, request, requestLen, error)

NATIVE(jbyteArray, exportPFX)(JNIEnv *e, jclass c, jstring provName, jint provType, jstring container, jstring pin,
                              jbyteArray nonce, jlong hmacHandle, jintArray error)
    HAND_ON(Object, exportPFX, "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;[BJ[I)[B",
            provName, provType, container, pin, nonce, hmacHandle, error)

NATIVE(jstring, importPFX)(JNIEnv *e, jclass c, jstring container, jstring pin, jboolean exportable, jbyteArray nonce,
                           jbyteArray data, jint dataLen, jlong hmacHandle, jintArray provType, jintArray error)
    HAND_ON(Object, importPFX, "(Ljava/lang/String;Ljava/lang/String;Z[B[BIJ[I[I)Ljava/lang/String;",
            container, pin, exportable, nonce, data, dataLen, hmacHandle, provType, error)
