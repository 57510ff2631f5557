/*
 * easypki: the native side of it.valrevan.easypki.cert.X509Certificate and AsymmetricKey, on OpenSSL.
 * A handle is the address of an X509 or an EVP_PKEY; 0 stands for none or for a failure.
 */
#include <jni.h>
#include <string.h>
#include <openssl/bio.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define CERT(name) Java_it_valrevan_easypki_cert_X509Certificate__1##name
#define KEY(name) Java_it_valrevan_easypki_cert_AsymmetricKey__1##name
#define X(h) ((X509 *)(intptr_t)(h))
#define PKEY(h) ((EVP_PKEY *)(intptr_t)(h))

static jbyteArray bio_to_array(JNIEnv *env, BIO *bio) {
    char *data;
    long len = BIO_get_mem_data(bio, &data);
    jbyteArray array = (*env)->NewByteArray(env, (jsize)len);
    if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, (jsize)len, (const jbyte *)data);
    BIO_free(bio);
    return array;
}

static BIO *array_to_bio(JNIEnv *env, jbyteArray array) {
    jsize len = (*env)->GetArrayLength(env, array);
    BIO *bio = BIO_new(BIO_s_mem());
    jbyte *data = (*env)->GetByteArrayElements(env, array, NULL);
    BIO_write(bio, data, len);
    (*env)->ReleaseByteArrayElements(env, array, data, JNI_ABORT);
    return bio;
}

/* Adds name=value to a certificate name; an empty or missing value adds nothing. */
static void add_name_entry(JNIEnv *env, X509_NAME *xname, jstring name, jstring value) {
    if (value == NULL) return;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    if (*v) X509_NAME_add_entry_by_txt(xname, n, MBSTRING_UTF8, (const unsigned char *)v, -1, -1, 0);
    (*env)->ReleaseStringUTFChars(env, value, v);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

static jstring get_name_entry(JNIEnv *env, X509_NAME *xname, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int nid = OBJ_txt2nid(n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    int i = nid == NID_undef ? -1 : X509_NAME_get_index_by_NID(xname, nid, -1);
    if (i < 0) return NULL;
    unsigned char *utf8;
    if (ASN1_STRING_to_UTF8(&utf8, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(xname, i))) < 0) return NULL;
    jstring s = (*env)->NewStringUTF(env, (const char *)utf8);
    OPENSSL_free(utf8);
    return s;
}

/* A date as "yyyyMMddHHmmssZ" (GeneralizedTime) */
static jstring get_date(JNIEnv *env, const ASN1_TIME *time) {
    ASN1_GENERALIZEDTIME *g = time == NULL ? NULL : ASN1_TIME_to_generalizedtime(time, NULL);
    if (g == NULL) return NULL;
    char buf[32];
    int len = ASN1_STRING_length(g) < 31 ? ASN1_STRING_length(g) : 31;
    memcpy(buf, ASN1_STRING_get0_data(g), len);
    buf[len] = 0;
    ASN1_GENERALIZEDTIME_free(g);
    return (*env)->NewStringUTF(env, buf);
}

static void set_date(JNIEnv *env, ASN1_TIME *time, jstring date) {
    const char *d = (*env)->GetStringUTFChars(env, date, NULL);
    ASN1_TIME_set_string_X509(time, d);
    (*env)->ReleaseStringUTFChars(env, date, d);
}

static const EVP_MD *digest_of(jint code) {
    switch (code) {
    case 2: return EVP_sha224();
    case 3: return EVP_sha256();
    case 4: return EVP_sha384();
    case 5: return EVP_sha512();
    default: return EVP_sha1(); /* 0 "SHA" and 1 "SHA-1" */
    }
}

JNIEXPORT jlong JNICALL CERT(alloc)(JNIEnv *env, jclass cls) {
    X509 *x = X509_new();
    if (x != NULL) X509_set_version(x, 2);
    return (jlong)(intptr_t)x;
}

JNIEXPORT void JNICALL CERT(free)(JNIEnv *env, jclass cls, jlong handle) {
    X509_free(X(handle));
}

JNIEXPORT jlong JNICALL CERT(fromDer)(JNIEnv *env, jclass cls, jbyteArray buffer) {
    BIO *bio = array_to_bio(env, buffer);
    X509 *x = d2i_X509_bio(bio, NULL);
    BIO_free(bio);
    return (jlong)(intptr_t)x;
}

JNIEXPORT jlong JNICALL CERT(fromPem)(JNIEnv *env, jclass cls, jbyteArray buffer) {
    BIO *bio = array_to_bio(env, buffer);
    X509 *x = PEM_read_bio_X509(bio, NULL, NULL, NULL);
    BIO_free(bio);
    return (jlong)(intptr_t)x;
}

JNIEXPORT jstring JNICALL CERT(getEndDate)(JNIEnv *env, jclass cls, jlong handle) {
    return get_date(env, X509_get0_notAfter(X(handle)));
}

JNIEXPORT jstring JNICALL CERT(getStartDate)(JNIEnv *env, jclass cls, jlong handle) {
    return get_date(env, X509_get0_notBefore(X(handle)));
}

JNIEXPORT void JNICALL CERT(setEndDate)(JNIEnv *env, jclass cls, jlong handle, jstring date) {
    set_date(env, X509_getm_notAfter(X(handle)), date);
}

JNIEXPORT void JNICALL CERT(setStartDate)(JNIEnv *env, jclass cls, jlong handle, jstring date) {
    set_date(env, X509_getm_notBefore(X(handle)), date);
}

JNIEXPORT jstring JNICALL CERT(getIssuerNameEntry)(JNIEnv *env, jclass cls, jlong handle, jstring name) {
    jstring s = get_name_entry(env, X509_get_issuer_name(X(handle)), name);
    return s != NULL ? s : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL CERT(getSubjectNameEntry)(JNIEnv *env, jclass cls, jlong handle, jstring name) {
    return get_name_entry(env, X509_get_subject_name(X(handle)), name);
}

JNIEXPORT void JNICALL CERT(setIssuerNameEntry)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring value) {
    add_name_entry(env, X509_get_issuer_name(X(handle)), name, value);
}

JNIEXPORT void JNICALL CERT(setSubjectNameEntry)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring value) {
    add_name_entry(env, X509_get_subject_name(X(handle)), name, value);
}

JNIEXPORT jlong JNICALL CERT(getSerialNumber)(JNIEnv *env, jclass cls, jlong handle) {
    return (jlong)ASN1_INTEGER_get(X509_get0_serialNumber(X(handle)));
}

JNIEXPORT void JNICALL CERT(setSerialNumber)(JNIEnv *env, jclass cls, jlong handle, jlong serial) {
    ASN1_INTEGER_set(X509_get_serialNumber(X(handle)), (long)serial);
}

JNIEXPORT void JNICALL CERT(setPublicKey)(JNIEnv *env, jclass cls, jlong handle, jlong key) {
    X509_set_pubkey(X(handle), PKEY(key));
}

JNIEXPORT jboolean JNICALL CERT(hasExtension)(JNIEnv *env, jclass cls, jlong handle, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int nid = OBJ_txt2nid(n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return nid != NID_undef && X509_get_ext_by_NID(X(handle), nid, -1) >= 0;
}

/* Adds the X509V3 extension name=value to cert, with issuer as the issuer of the context. */
JNIEXPORT jboolean JNICALL CERT(addExtension)(JNIEnv *env, jclass cls, jlong cert, jstring name, jstring value,
                                             jlong issuer) {
    if (value == NULL) return JNI_FALSE;
    X509V3_CTX ctx;
    X509V3_set_ctx(&ctx, X(issuer), X(cert), NULL, NULL, 0);
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    X509_EXTENSION *ext = X509V3_EXT_nconf(NULL, &ctx, n, v);
    (*env)->ReleaseStringUTFChars(env, value, v);
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (ext == NULL) return JNI_FALSE;
    int ok = X509_add_ext(X(cert), ext, -1);
    X509_EXTENSION_free(ext);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The issuer certHandle's key signs subjectCertHandle. */
JNIEXPORT jboolean JNICALL CERT(sign)(JNIEnv *env, jclass cls, jlong certHandle, jlong keyHandle,
                                     jlong subjectCertHandle, jint digest) {
    if (keyHandle == 0) return JNI_FALSE;
    return X509_sign(X(subjectCertHandle), PKEY(keyHandle), digest_of(digest)) > 0;
}

JNIEXPORT jbyteArray JNICALL CERT(toDer)(JNIEnv *env, jclass cls, jlong handle) {
    BIO *bio = BIO_new(BIO_s_mem());
    i2d_X509_bio(bio, X(handle));
    return bio_to_array(env, bio);
}

JNIEXPORT jbyteArray JNICALL CERT(toPem)(JNIEnv *env, jclass cls, jlong handle) {
    BIO *bio = BIO_new(BIO_s_mem());
    PEM_write_bio_X509(bio, X(handle));
    return bio_to_array(env, bio);
}

/* PKCS#12 of the certificate and its key, with the CA in the chain */
JNIEXPORT jbyteArray JNICALL CERT(toPkcs12)(JNIEnv *env, jclass cls, jlong certHandle, jlong keyHandle,
                                           jlong caHandle, jstring password) {
    STACK_OF(X509) *chain = sk_X509_new_null();
    if (caHandle != 0) sk_X509_push(chain, X(caHandle));
    const char *pass = password == NULL ? NULL : (*env)->GetStringUTFChars(env, password, NULL);
    PKCS12 *p12 = PKCS12_create(pass, NULL, PKEY(keyHandle), X(certHandle), chain, 0, 0, 0, 0, 0);
    if (password != NULL) (*env)->ReleaseStringUTFChars(env, password, pass);
    sk_X509_free(chain);
    if (p12 == NULL) return NULL;
    BIO *bio = BIO_new(BIO_s_mem());
    i2d_PKCS12_bio(bio, p12);
    PKCS12_free(p12);
    return bio_to_array(env, bio);
}

JNIEXPORT jstring JNICALL CERT(toString)(JNIEnv *env, jclass cls, jlong handle) {
    BIO *bio = BIO_new(BIO_s_mem());
    X509_print(bio, X(handle));
    BIO_write(bio, "", 1);
    char *data;
    BIO_get_mem_data(bio, &data);
    jstring s = (*env)->NewStringUTF(env, data);
    BIO_free(bio);
    return s;
}

struct progress {
    JNIEnv *env;
    jobject callback;
    jmethodID method;
};

/* Hands generation progress to AsymmetricKey.Callback; its false stops the generation. */
static int on_progress(EVP_PKEY_CTX *ctx) {
    struct progress *p = EVP_PKEY_CTX_get_app_data(ctx);
    if (p->callback == NULL) return 1;
    jboolean go = (*p->env)->CallBooleanMethod(p->env, p->callback, p->method, EVP_PKEY_CTX_get_keygen_info(ctx, 0),
                                               EVP_PKEY_CTX_get_keygen_info(ctx, 1));
    return go && !(*p->env)->ExceptionCheck(p->env);
}

JNIEXPORT jlong JNICALL KEY(generate)(JNIEnv *env, jclass cls, jint bits, jobject callback) {
    struct progress p = {env, callback, NULL};
    if (callback != NULL)
        p.method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onKeyGenerationProgress", "(II)Z");
    EVP_PKEY *key = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(EVP_PKEY_RSA, NULL);
    if (ctx != NULL && EVP_PKEY_keygen_init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, bits) > 0) {
        EVP_PKEY_CTX_set_app_data(ctx, &p);
        EVP_PKEY_CTX_set_cb(ctx, on_progress);
        if (EVP_PKEY_keygen(ctx, &key) <= 0) key = NULL;
    }
    EVP_PKEY_CTX_free(ctx);
    return (jlong)(intptr_t)key;
}

JNIEXPORT void JNICALL KEY(free)(JNIEnv *env, jclass cls, jlong handle) {
    EVP_PKEY_free(PKEY(handle));
}

/* Gives the secret as the password, and never asks on the terminal as OpenSSL's default does */
static int password_cb(char *buf, int size, int rwflag, void *secret) {
    if (secret == NULL) return -1;
    int len = (int)strlen(secret);
    if (len > size) len = size;
    memcpy(buf, secret, len);
    return len;
}

/* The private key when secret opens it, else the public key stored beside it, else 0 */
JNIEXPORT jlong JNICALL KEY(fromPem)(JNIEnv *env, jclass cls, jbyteArray pem, jstring secret) {
    const char *pass = secret == NULL ? NULL : (*env)->GetStringUTFChars(env, secret, NULL);
    BIO *bio = array_to_bio(env, pem);
    EVP_PKEY *key = PEM_read_bio_PrivateKey(bio, NULL, password_cb, (void *)pass);
    BIO_free(bio);
    if (secret != NULL) (*env)->ReleaseStringUTFChars(env, secret, pass);
    unsigned char *data;
    long len;
    if (key == NULL) {
        bio = array_to_bio(env, pem);
        if (PEM_bytes_read_bio(&data, &len, NULL, PEM_STRING_PUBLIC, bio, password_cb, NULL)) {
            const unsigned char *p = data;
            key = d2i_PUBKEY(NULL, &p, len);
            OPENSSL_free(data);
        }
        BIO_free(bio);
    }
    ERR_clear_error();
    return (jlong)(intptr_t)key;
}

JNIEXPORT jboolean JNICALL KEY(isPrivate)(JNIEnv *env, jclass cls, jlong handle) {
    EVP_PKEY *key = PKEY(handle);
    BIGNUM *d = NULL;
    int has = EVP_PKEY_get_bn_param(key, "d", &d);
    BN_free(d);
    return has ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL KEY(getKeyLength)(JNIEnv *env, jclass cls, jlong handle) {
    return EVP_PKEY_get_bits(PKEY(handle));
}

/* PKCS#8 private key, encrypted with password when one is given */
static void write_private(JNIEnv *env, BIO *bio, EVP_PKEY *key, jstring password) {
    const char *pass = password == NULL ? NULL : (*env)->GetStringUTFChars(env, password, NULL);
    if (pass != NULL && *pass)
        PEM_write_bio_PKCS8PrivateKey(bio, key, EVP_aes_256_cbc(), pass, (int)strlen(pass), NULL, NULL);
    else
        PEM_write_bio_PKCS8PrivateKey(bio, key, NULL, NULL, 0, NULL, NULL);
    if (password != NULL) (*env)->ReleaseStringUTFChars(env, password, pass);
}

/* The stored form: the private key encrypted with the secret, then the public key in clear */
JNIEXPORT jbyteArray JNICALL KEY(getEncryptedKey)(JNIEnv *env, jclass cls, jlong handle, jstring secret) {
    BIO *bio = BIO_new(BIO_s_mem());
    write_private(env, bio, PKEY(handle), secret);
    PEM_write_bio_PUBKEY(bio, PKEY(handle));
    return bio_to_array(env, bio);
}

JNIEXPORT jbyteArray JNICALL KEY(toPem)(JNIEnv *env, jclass cls, jlong handle, jstring password) {
    BIO *bio = BIO_new(BIO_s_mem());
    write_private(env, bio, PKEY(handle), password);
    return bio_to_array(env, bio);
}

JNIEXPORT jbyteArray JNICALL KEY(toDer)(JNIEnv *env, jclass cls, jlong handle) {
    BIO *bio = BIO_new(BIO_s_mem());
    i2d_PKCS8PrivateKey_bio(bio, PKEY(handle), NULL, NULL, 0, NULL, NULL);
    return bio_to_array(env, bio);
}
