/* The libnfs natives of testapi.framework.nfsclientJNI, built into libsapi. */
#include <fcntl.h>
#include <sys/time.h>
#include <nfsc/libnfs.h>
#include <stdio.h>
#include "jnihelp.h"

/* The one mount that the uploads and downloads use; NULL when nothing is mounted. */
static struct nfs_context *mounted;

/* Replaces the mount with the export path of server over NFS version; 0, or libnfs's error. */
static jint mount(JNIEnv *env, jstring server, jstring path, int version)
{
	char *host = cstr(env, server), *export = cstr(env, path);
	int res;

	if (mounted != NULL)
		nfs_destroy_context(mounted);
	mounted = nfs_init_context();
	nfs_set_version(mounted, version);
	res = nfs_mount(mounted, host, export);
	if (res != 0) {
		nfs_destroy_context(mounted);
		mounted = NULL;
	}
	free(host);
	free(export);
	return res;
}

JNIEXPORT jint JNICALL Java_testapi_framework_nfsclientJNI_nfsmount3(JNIEnv *env, jclass cls,
		jstring server, jstring path)
{
	return mount(env, server, path, 3);
}

JNIEXPORT jint JNICALL Java_testapi_framework_nfsclientJNI_nfsmount4(JNIEnv *env, jclass cls,
		jstring server, jstring path)
{
	return mount(env, server, path, 4);
}

/* Opens remote to read, or to write, truncated or created. */
static int open_remote(const char *remote, int upload, struct nfsfh **fh)
{
	if (!upload)
		return nfs_open(mounted, remote, O_RDONLY, fh);
	/* Over NFSv4, libnfs's create fails on a file that exists, so that one is opened instead. */
	if (nfs_open(mounted, remote, O_WRONLY | O_TRUNC, fh) == 0)
		return 0;
	return nfs_create(mounted, remote, O_WRONLY | O_TRUNC, 0644, fh);
}

/* Copies the local file to remote, or back when upload is 0; the bytes copied, or -1. */
static jlong copy(JNIEnv *env, jstring localPath, jstring remotePath, int upload)
{
	char *name = cstr(env, localPath), *remote = cstr(env, remotePath), buf[65536];
	FILE *local = mounted != NULL ? fopen(name, upload ? "rb" : "wb") : NULL;
	struct nfsfh *fh = NULL;
	jlong total = -1;
	int n;

	if (local != NULL && open_remote(remote, upload, &fh) == 0) {
		total = 0;
		while ((n = upload ? fread(buf, 1, sizeof buf, local) : nfs_read(mounted, fh, sizeof buf, buf)) > 0
				&& (upload ? nfs_write(mounted, fh, n, buf) : fwrite(buf, 1, n, local)) == n)
			total += n;
		nfs_close(mounted, fh);
	}
	if (local != NULL)
		fclose(local);
	free(name);
	free(remote);
	return total;
}

JNIEXPORT jlong JNICALL Java_testapi_framework_nfsclientJNI_nfs_1upload(JNIEnv *env, jclass cls,
		jstring localPath, jstring remotePath)
{
	return copy(env, localPath, remotePath, 1);
}

JNIEXPORT jlong JNICALL Java_testapi_framework_nfsclientJNI_nfs_1download(JNIEnv *env, jclass cls,
		jstring localPath, jstring remotePath)
{
	return copy(env, localPath, remotePath, 0);
}
