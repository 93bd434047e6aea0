/* The libssh2 natives of pds.api.sshapi, built into libpdsapi beside httpapi.c. */
#define _GNU_SOURCE
#include <libssh2.h>
#include <stdio.h>
#include <unistd.h>
#include "jnihelp.h"

/* What a session handle points to. */
struct ssh {
	int socket;
	LIBSSH2_SESSION *session;
};

static void ssh_free(struct ssh *ssh)
{
	if (ssh->session != NULL) {
		libssh2_session_disconnect(ssh->session, "bye");
		libssh2_session_free(ssh->session);
	}
	if (ssh->socket >= 0)
		close(ssh->socket);
	free(ssh);
}

JNIEXPORT jlong JNICALL Java_pds_api_sshapi_ssh_1login_1by_1password(JNIEnv *env, jclass cls,
		jstring hostname, jint port, jstring username, jstring password)
{
	char *host = cstr(env, hostname), *user = cstr(env, username), *pass = cstr(env, password);
	struct ssh *ssh = calloc(1, sizeof *ssh);
	int ok;

	ssh->socket = tcp_connect(host, port);
	ok = ssh->socket >= 0 && (ssh->session = libssh2_session_init()) != NULL
		&& libssh2_session_handshake(ssh->session, ssh->socket) == 0
		&& libssh2_userauth_password(ssh->session, user, pass) == 0;
	if (!ok) {
		ssh_free(ssh);
		ssh = NULL;
	}
	free(host);
	free(user);
	free(pass);
	return (jlong)(intptr_t)ssh;
}

/* Runs command on a new channel, writing input to it first, and returns its merged output. */
static jstring run(JNIEnv *env, jlong session, const char *command, const char *input)
{
	LIBSSH2_CHANNEL *channel = libssh2_channel_open_session(((struct ssh *)(intptr_t)session)->session);
	size_t len = 0;
	ssize_t got = 1;
	char *out = NULL;
	jstring res;

	if (channel == NULL)
		return NULL;
	libssh2_channel_handle_extended_data2(channel, LIBSSH2_CHANNEL_EXTENDED_DATA_MERGE);
	if (libssh2_channel_exec(channel, command) == 0) {
		if (input != NULL)
			libssh2_channel_write(channel, input, strlen(input));
		libssh2_channel_send_eof(channel);
		while (got > 0) {
			out = realloc(out, len + 4096);
			got = libssh2_channel_read(channel, out + len, 4096);
			len += got > 0 ? got : 0;
		}
	}
	libssh2_channel_close(channel);
	libssh2_channel_free(channel);
	res = bytes_to_string(env, out, len);
	free(out);
	return res;
}

JNIEXPORT jstring JNICALL Java_pds_api_sshapi_ssh_1exec(JNIEnv *env, jclass cls, jlong session,
		jstring commandline)
{
	char *command = cstr(env, commandline);
	jstring res = run(env, session, command, NULL);

	free(command);
	return res;
}

JNIEXPORT jstring JNICALL Java_pds_api_sshapi_ssh_1exec_1with_1sudo(JNIEnv *env, jclass cls,
		jlong session, jstring commandline, jstring passwd)
{
	char *command = cstr(env, commandline), *pass = cstr(env, passwd), *sudo, *input;
	jstring res;

	asprintf(&sudo, "sudo -S -p '' %s", command);
	asprintf(&input, "%s\n", pass);
	res = run(env, session, sudo, input);
	free(command);
	free(pass);
	free(sudo);
	free(input);
	return res;
}

JNIEXPORT void JNICALL Java_pds_api_sshapi_ssh_1close(JNIEnv *env, jclass cls, jlong session)
{
	ssh_free((struct ssh *)(intptr_t)session);
}
