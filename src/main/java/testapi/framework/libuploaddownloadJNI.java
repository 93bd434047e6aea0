/*
 * Binds the native "sapi" library. Public instance wrappers forward to its private static
 * functions, pass every argument through and return results unchanged. head is header text already
 * joined into "key:value\r\n" lines by libuploaddownload.
 */
package testapi.framework;

public class libuploaddownloadJNI {
	static {
		// nfsclientJNI loads the same library name; a second System.loadLibrary of an already
		// loaded library in the same class loader has no effect.
		System.loadLibrary("sapi");
	}

	private static native String uploadfile(String url, String filePath,
			String head, String exportPath);
	
	private static native int ftpupload(String source, String target,
			String user, String password);
	
	private static native int ftpdownload(String source, String target,
			String user, String password);

	private static native String downloadfile(String url, String filePath,
			String head, String exportPath);

	private static native String get(String url, String head, String body);

	private static native String post(String url, String head, String body);

	private static native String del(String url, String head, String body);

	private static native String put(String url, String head, String body);

	private static native String http(String method, String url, String head,
			String body);

	/**
	 * The socket is identified by a String here, unlike the int sockets in pds.api.httpapi.
	 */
	private static native void httpclose(String socket);

	private static native void httpinit();

	public String upload(String url, String filePath, String head,
			String exportPath) {
		return uploadfile(url, filePath, head, exportPath);
	}

	public String download(String url, String filePath, String head,
			String exportPath) {
		return downloadfile(url, filePath, head, exportPath);
	}

	public int downloadftp(String source, String target, String user, String password) {
		return ftpdownload(source, target, user, password);
	}

	public String posthttp(String url, String head, String body) {
		return post(url, head, body);
	}

	/**
	 * method is forwarded as given, so the native side picks the HTTP verb.
	 */
	public String httpmeth(String method, String url, String head, String body) {
		return http(method, url, head, body);
	}

	public String httpput(String url, String head, String body) {
		return put(url, head, body);
	}

	public int ftp(String source, String target, String user, String password) {
		return ftpupload(source, target, user, password);
	}

	/**
	 * Forwards the socket string to the native httpclose.
	 */
	public void close(String socket) {
		httpclose(socket);
	}

	public void inithttp() {
		httpinit();
	}

	public String httpget(String url, String head, String body) {
		return get(url, head, body);
	}

	public String httpdel(String url, String head, String body) {
		return del(url, head, body);
	}

}
