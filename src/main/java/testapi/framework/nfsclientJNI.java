/*
 * Binds NFS functions from the native "sapi" library. The instance wrappers forward their
 * arguments and return the native result unchanged. nfsmount always calls nfsmount3, while
 * nfsmount4 remains reachable only as a public static native.
 */
package testapi.framework;

public class nfsclientJNI {

	static {
		System.loadLibrary("sapi");
	}

	public final static native int nfsmount3(String server, String path);

	public final static native int nfsmount4(String server, String path);

	public final static native long nfs_upload(String localPath,
			String remotePath);

	public final static native long nfs_download(String localPath,
			String remotePath);

	/**
	 * Uses the version 3 mount call; nfsmount4 is not reached from this wrapper.
	 */
	public int nfsmount(String server, String path) {
		return nfsmount3(server, path);
	}

	public long nfsupload(String localPath, String remotePath) {
		return nfs_upload(localPath, remotePath);
	}

	public long nfsdownload(String localPath, String remotePath) {
		return nfs_download(localPath, remotePath);
	}
}
