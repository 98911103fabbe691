/*
 * The native part of SafekeyboardDialog, called through NativeJni: it shuffles the keys and
 * encrypts the digits. JNI only, so that the host's gcc and the NDK build the same file.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char KEY[16] = "safekeyboard-key";

JNIEXPORT jintArray JNICALL
Java_com_calmeto_safekeyboard_NativeJni_getRandomKey(JNIEnv *env, jclass clazz)
{
	jint keys[10];
	int i;

	for (i = 0; i < 10; i++)
		keys[i] = i;
	/* Fisher-Yates with the system's random source. */
	for (i = 9; i > 0; i--) {
		int j = arc4random_uniform(i + 1);
		jint tmp = keys[i];
		keys[i] = keys[j];
		keys[j] = tmp;
	}
	jintArray result = (*env)->NewIntArray(env, 10);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, 10, keys);
	return result;
}

static jbyteArray toBytes(JNIEnv *env, const char *data, jsize len)
{
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	if (bytes != NULL)
		(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) data);
	return bytes;
}

/*
 * Runs javax.crypto.Cipher "AES/ECB/PKCS5Padding" under KEY. A Java exception raised on the way
 * is left pending, so it reaches the caller as it is, and NULL is returned.
 */
JNIEXPORT jstring JNICALL
Java_com_calmeto_safekeyboard_NativeJni_encrypt(JNIEnv *env, jclass clazz, jstring data)
{
	const char *plain = (*env)->GetStringUTFChars(env, data, NULL);
	if (plain == NULL)
		return NULL;
	jbyteArray input = toBytes(env, plain, strlen(plain));
	(*env)->ReleaseStringUTFChars(env, data, plain);
	jbyteArray keyBytes = toBytes(env, KEY, sizeof(KEY));
	if ((*env)->ExceptionCheck(env))
		return NULL;

	jclass specClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
	if (specClass == NULL)
		return NULL;
	jmethodID specInit = (*env)->GetMethodID(env, specClass, "<init>", "([BLjava/lang/String;)V");
	jobject key = (*env)->NewObject(env, specClass, specInit, keyBytes,
			(*env)->NewStringUTF(env, "AES"));
	jclass cipherClass = (*env)->FindClass(env, "javax/crypto/Cipher");
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jmethodID getInstance = (*env)->GetStaticMethodID(env, cipherClass, "getInstance",
			"(Ljava/lang/String;)Ljavax/crypto/Cipher;");
	jobject cipher = (*env)->CallStaticObjectMethod(env, cipherClass, getInstance,
			(*env)->NewStringUTF(env, "AES/ECB/PKCS5Padding"));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jfieldID encryptMode = (*env)->GetStaticFieldID(env, cipherClass, "ENCRYPT_MODE", "I");
	jmethodID init = (*env)->GetMethodID(env, cipherClass, "init", "(ILjava/security/Key;)V");
	(*env)->CallVoidMethod(env, cipher, init,
			(*env)->GetStaticIntField(env, cipherClass, encryptMode), key);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jmethodID doFinal = (*env)->GetMethodID(env, cipherClass, "doFinal", "([B)[B");
	jbyteArray output = (*env)->CallObjectMethod(env, cipher, doFinal, input);
	if ((*env)->ExceptionCheck(env))
		return NULL;

	jsize len = (*env)->GetArrayLength(env, output);
	jbyte *bytes = (*env)->GetByteArrayElements(env, output, NULL);
	char *hex = malloc(2 * len + 1);
	jsize i;
	for (i = 0; i < len; i++) {
		hex[2 * i] = "0123456789abcdef"[(bytes[i] >> 4) & 0xf];
		hex[2 * i + 1] = "0123456789abcdef"[bytes[i] & 0xf];
	}
	hex[2 * len] = '\0';
	(*env)->ReleaseByteArrayElements(env, output, bytes, JNI_ABORT);
	jstring result = (*env)->NewStringUTF(env, hex);
	free(hex);
	return result;
}
