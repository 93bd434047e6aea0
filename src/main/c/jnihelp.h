/* Helpers shared by the JNI sources of pdsapi and sapi. */
#ifndef JNIHELP_H
#define JNIHELP_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Resolves host and connects a TCP socket to it: the descriptor, or -9, -2 or -3 (httpapi.c). */
int tcp_connect(const char *host, int port);

/* Copies a Java string as UTF-8 into a new C string that the caller frees; NULL for null. */
static inline char *cstr(JNIEnv *env, jstring s)
{
	jmethodID get_bytes;
	jbyteArray bytes;
	jsize len;
	char *copy;

	if (s == NULL)
		return NULL;
	get_bytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes",
			"(Ljava/lang/String;)[B");
	bytes = (*env)->CallObjectMethod(env, s, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
	len = (*env)->GetArrayLength(env, bytes);
	copy = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)copy);
	copy[len] = '\0';
	return copy;
}

/* Decodes len bytes as UTF-8 through new String(byte[], String). */
static inline jstring bytes_to_string(JNIEnv *env, const char *bytes, size_t len)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray array = (*env)->NewByteArray(env, len);

	(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)bytes);
	return (*env)->NewObject(env, cls, init, array, (*env)->NewStringUTF(env, "UTF-8"));
}

#endif
