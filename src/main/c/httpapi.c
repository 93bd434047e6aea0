/* The socket natives of pds.api.httpapi, built into libpdsapi. */
#define _GNU_SOURCE
#include <netdb.h>
#include <stdio.h>
#include <sys/socket.h>
#include <unistd.h>
#include "jnihelp.h"

int tcp_connect(const char *host, int port)
{
	struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM }, *addr;
	char service[16];
	int fd;

	snprintf(service, sizeof service, "%d", port);
	if (getaddrinfo(host, service, &hints, &addr) != 0)
		return -9;
	fd = socket(addr->ai_family, addr->ai_socktype, 0);
	if (fd >= 0 && connect(fd, addr->ai_addr, addr->ai_addrlen) < 0) {
		close(fd);
		fd = -3;
	} else if (fd < 0)
		fd = -2;
	freeaddrinfo(addr);
	return fd;
}

JNIEXPORT jint JNICALL Java_pds_api_httpapi_Tcon(JNIEnv *env, jclass cls, jstring ip, jint port)
{
	char *host = cstr(env, ip);
	int fd = tcp_connect(host, port);

	free(host);
	return fd;
}

/* Where the value of header name starts, if it stands among the headers that end at end. */
static const char *header(const char *reply, const char *end, const char *name)
{
	const char *at = strcasestr(reply, name);

	return at != NULL && at < end ? at + strlen(name) : NULL;
}

/* Whether a chunked body that starts at chunk has come up to its closing zero chunk. */
static int chunks_done(const char *chunk, const char *stop)
{
	char *line;
	unsigned long size;

	while (chunk < stop) {
		size = strtoul(chunk, &line, 16);
		if ((line = memmem(line, stop - line, "\r\n", 2)) == NULL)
			return 0;
		if (size == 0)
			return memmem(line, stop - line, "\r\n\r\n", 4) != NULL;
		chunk = line + 2 + size + 2;
	}
	return 0;
}

/* Whether reply holds a whole response: its Content-Length or its closing chunk. */
static int reply_done(const char *reply, size_t len)
{
	const char *end = memmem(reply, len, "\r\n\r\n", 4), *value;

	if (end == NULL)
		return 0;
	end += 4;
	if ((value = header(reply, end, "\r\nContent-Length:")) != NULL)
		return len >= end - reply + strtoul(value, NULL, 10);
	return header(reply, end, "chunked") != NULL && chunks_done(end, reply + len);
}

/* Reads from socket until the reply is whole or the server closes; NULL when a read fails. */
static char *read_reply(int socket, size_t *len)
{
	size_t size = 4096;
	char *reply = malloc(size + 1);
	ssize_t got = 1;

	*len = 0;
	while (got > 0 && !reply_done(reply, *len)) {
		if (*len == size)
			reply = realloc(reply, (size *= 2) + 1);
		got = recv(socket, reply + *len, size - *len, 0);
		*len += got > 0 ? got : 0;
		reply[*len] = '\0';
	}
	if (got < 0) {
		free(reply);
		return NULL;
	}
	return reply;
}

JNIEXPORT jstring JNICALL Java_pds_api_httpapi_Tsend(JNIEnv *env, jclass cls, jint socket, jstring message)
{
	char *msg = cstr(env, message), *reply = NULL;
	size_t len = strlen(msg), sent = 0;
	ssize_t n = 0;
	jstring res;

	while (sent < len && (n = send(socket, msg + sent, len - sent, MSG_NOSIGNAL)) > 0)
		sent += n;
	if (sent == len)
		reply = read_reply(socket, &len);
	res = reply != NULL ? bytes_to_string(env, reply, len) : (*env)->NewStringUTF(env, "error");
	free(msg);
	free(reply);
	return res;
}

JNIEXPORT void JNICALL Java_pds_api_httpapi_Tclose(JNIEnv *env, jclass cls, jint socket)
{
	close(socket);
}
