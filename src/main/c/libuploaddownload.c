/* The libcurl natives of testapi.framework.libuploaddownloadJNI, built into libsapi. */
#define _GNU_SOURCE
#include <curl/curl.h>
#include <stdio.h>
#include <unistd.h>
#include "jnihelp.h"

/* The response text as it comes in. */
struct text {
	char *data;
	size_t len;
};

static size_t collect(char *data, size_t size, size_t count, void *userdata)
{
	struct text *text = userdata;

	text->data = realloc(text->data, text->len + count);
	memcpy(text->data + text->len, data, count);
	text->len += count;
	return count;
}

/* Each status line starts the text anew, so that only the final response stays. */
static size_t collect_header(char *data, size_t size, size_t count, void *userdata)
{
	if (count > 5 && strncmp(data, "HTTP/", 5) == 0)
		((struct text *)userdata)->len = 0;
	return collect(data, size, count, userdata);
}

/* Adds each "key:value\r\n" line of head as a request header. */
static struct curl_slist *header_list(JNIEnv *env, jstring head)
{
	char *lines = cstr(env, head), *line, *rest = NULL;
	struct curl_slist *list = NULL;

	for (line = strtok_r(lines, "\r\n", &rest); line != NULL; line = strtok_r(NULL, "\r\n", &rest))
		list = curl_slist_append(list, line);
	free(lines);
	return list;
}

/*
 * Sends method to url + path with head and body (path and body may be null). The request body
 * is read from in and the response body written to out where they are given. Returns the text
 * of the final response, or NULL when the request fails.
 */
static jstring request(JNIEnv *env, const char *method, jstring url, jstring path, jstring head,
		jstring body, FILE *in, FILE *out)
{
	CURL *curl = curl_easy_init();
	struct curl_slist *list = header_list(env, head);
	struct text text = { NULL, 0 };
	char *base = cstr(env, url), *tail = cstr(env, path), *data = cstr(env, body), *target;
	jstring res = NULL;

	asprintf(&target, "%s%s", base, tail != NULL ? tail : "");
	curl_easy_setopt(curl, CURLOPT_URL, target);
	curl_easy_setopt(curl, CURLOPT_CUSTOMREQUEST, method);
	curl_easy_setopt(curl, CURLOPT_HTTPHEADER, list);
	curl_easy_setopt(curl, CURLOPT_HEADERFUNCTION, collect_header);
	curl_easy_setopt(curl, CURLOPT_HEADERDATA, &text);
	if (out == NULL)
		curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, out != NULL ? (void *)out : (void *)&text);
	if (data != NULL) {
		curl_easy_setopt(curl, CURLOPT_POSTFIELDS, data);
		curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, (long)strlen(data));
	}
	if (in != NULL) {
		fseek(in, 0, SEEK_END);
		curl_easy_setopt(curl, CURLOPT_INFILESIZE_LARGE, (curl_off_t)ftell(in));
		rewind(in);
		curl_easy_setopt(curl, CURLOPT_UPLOAD, 1L);
		curl_easy_setopt(curl, CURLOPT_READDATA, in);
	}
	if (curl_easy_perform(curl) == CURLE_OK)
		res = bytes_to_string(env, text.data, text.len);
	curl_easy_cleanup(curl);
	curl_slist_free_all(list);
	free(text.data);
	free(base);
	free(tail);
	free(data);
	free(target);
	return res;
}

/* Opens the local file in mode, then sends the request with it as its source or its sink. */
static jstring transfer(JNIEnv *env, const char *method, jstring url, jstring file, jstring head,
		jstring path, const char *mode)
{
	char *name = cstr(env, file);
	FILE *local = fopen(name, mode);
	jstring res = NULL;

	free(name);
	if (local == NULL)
		return NULL;
	if (*mode == 'r')
		res = request(env, method, url, path, head, NULL, local, NULL);
	else
		res = request(env, method, url, path, head, NULL, NULL, local);
	fclose(local);
	return res;
}

/* Copies between the local file and the ftp:// URL; libcurl's code, or -1 when file can't open. */
static jint ftp(JNIEnv *env, jstring file, jstring url, jstring user, jstring password, int upload)
{
	char *name = cstr(env, file), *target = cstr(env, url), *login = cstr(env, user);
	char *pass = cstr(env, password);
	FILE *local = fopen(name, upload ? "rb" : "wb");
	CURL *curl;
	jint res = -1;

	if (local != NULL) {
		curl = curl_easy_init();
		curl_easy_setopt(curl, CURLOPT_URL, target);
		curl_easy_setopt(curl, CURLOPT_USERNAME, login);
		curl_easy_setopt(curl, CURLOPT_PASSWORD, pass);
		curl_easy_setopt(curl, CURLOPT_UPLOAD, (long)upload);
		curl_easy_setopt(curl, upload ? CURLOPT_READDATA : CURLOPT_WRITEDATA, local);
		res = curl_easy_perform(curl);
		curl_easy_cleanup(curl);
		fclose(local);
	}
	free(name);
	free(target);
	free(login);
	free(pass);
	return res;
}

JNIEXPORT jstring JNICALL Java_testapi_framework_libuploaddownloadJNI_uploadfile(JNIEnv *env,
		jclass cls, jstring url, jstring filePath, jstring head, jstring exportPath)
{
	return transfer(env, "PUT", url, filePath, head, exportPath, "rb");
}

JNIEXPORT jstring JNICALL Java_testapi_framework_libuploaddownloadJNI_downloadfile(JNIEnv *env,
		jclass cls, jstring url, jstring filePath, jstring head, jstring exportPath)
{
	return transfer(env, "GET", url, filePath, head, exportPath, "wb");
}

JNIEXPORT jint JNICALL Java_testapi_framework_libuploaddownloadJNI_ftpupload(JNIEnv *env,
		jclass cls, jstring source, jstring target, jstring user, jstring password)
{
	return ftp(env, source, target, user, password, 1);
}

JNIEXPORT jint JNICALL Java_testapi_framework_libuploaddownloadJNI_ftpdownload(JNIEnv *env,
		jclass cls, jstring source, jstring target, jstring user, jstring password)
{
	return ftp(env, target, source, user, password, 0);
}

JNIEXPORT jstring JNICALL Java_testapi_framework_libuploaddownloadJNI_get(JNIEnv *env, jclass cls,
		jstring url, jstring head, jstring body)
{
	return request(env, "GET", url, NULL, head, body, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_testapi_framework_libuploaddownloadJNI_post(JNIEnv *env, jclass cls,
		jstring url, jstring head, jstring body)
{
	return request(env, "POST", url, NULL, head, body, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_testapi_framework_libuploaddownloadJNI_del(JNIEnv *env, jclass cls,
		jstring url, jstring head, jstring body)
{
	return request(env, "DELETE", url, NULL, head, body, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_testapi_framework_libuploaddownloadJNI_put(JNIEnv *env, jclass cls,
		jstring url, jstring head, jstring body)
{
	return request(env, "PUT", url, NULL, head, body, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_testapi_framework_libuploaddownloadJNI_http(JNIEnv *env, jclass cls,
		jstring method, jstring url, jstring head, jstring body)
{
	char *name = cstr(env, method);
	jstring res = request(env, name, url, NULL, head, body, NULL, NULL);

	free(name);
	return res;
}

JNIEXPORT void JNICALL Java_testapi_framework_libuploaddownloadJNI_httpclose(JNIEnv *env,
		jclass cls, jstring socket)
{
	char *number = cstr(env, socket);

	close(atoi(number));
	free(number);
}

JNIEXPORT void JNICALL Java_testapi_framework_libuploaddownloadJNI_httpinit(JNIEnv *env, jclass cls)
{
	curl_global_init(CURL_GLOBAL_ALL);
}
