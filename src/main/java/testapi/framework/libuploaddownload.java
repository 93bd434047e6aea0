/*
 * Sends HTTP, FTP and NFS operations to native code from the "sapi" library. Each HTTP method
 * flattens the header map into "key:value\r\n" lines and passes them to the matching
 * libuploaddownloadJNI call. It then parses the raw reply into a Result: the status code is the
 * second space-separated token of the first line, and the body is the text after the first blank
 * line. A null reply yields null instead of a Result. The FTP and NFS methods return the native
 * numeric result unchanged.
 */
package testapi.framework;

import java.util.Iterator;
import java.util.Map;

import testapi.common.Result;

public class libuploaddownload {

	/**
	 * Created once in the constructor and shared by all NFS calls on this instance.
	 */
	nfsclientJNI nfs;
	
	/**
	 * Created once in the constructor and shared by all HTTP and FTP calls on this instance.
	 */
	libuploaddownloadJNI http;

	public libuploaddownload() {
		this.nfs = new nfsclientJNI();
		this.http = new libuploaddownloadJNI();
	}

	/**
	 * Uploads filename_path through the native uploadfile; export_path is passed through as is.
	 */
	public Result uploadfile(String url, String filename_path,
			Map<String, String> head, String export_path) {
		Result resp = new Result();

		String msg = "";
		Object key = null;
		Object val = null;
		// Headers are joined in map iteration order with no space after the colon; a null map
		// throws NullPointerException.
		Iterator iter = head.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString() + ":" + val.toString() + "\r\n";
		}
		String response = http.upload(url, filename_path, msg, export_path);
		if (response != null) {
			// For "HTTP/1.1 200 OK\r\n...", the first line splits on spaces to give "200". A
			// status line without a space throws ArrayIndexOutOfBoundsException, and a non-numeric
			// token throws NumberFormatException.
			int code = Integer.valueOf(response.split("\r\n")[0].split(" ")[1]);
			resp.setCode(code);
			// All the text after the first "\r\n\r\n" becomes the body. split drops trailing
			// empty strings, so an empty body after the separator gives null.
			if (response.split("\r\n\r\n").length > 1)
				resp.setBody(response.split("\r\n\r\n", 2)[1]);
			else
				resp.setBody(null);
			return resp;
		} else
			return null;
	}

	/**
	 * Same header flattening and reply parsing as uploadfile, using the native del call.
	 */
	public Result del(String url, Map<String, String> head, String body) {
		Result resp = new Result();
		String msg = "";
		Object key = null;
		Object val = null;
		Iterator iter = head.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString() + ":" + val.toString() + "\r\n";
		}
		String response = http.httpdel(url, msg, body);
		if (response != null) {
			int code = Integer.valueOf(response.split("\r\n")[0].split(" ")[1]);
			resp.setCode(code);
			if (response.split("\r\n\r\n").length > 1)
				resp.setBody(response.split("\r\n\r\n", 2)[1]);
			else
				resp.setBody(null);
			return resp;
		} else
			return null;
	}

	/**
	 * Same pattern, using the native post call.
	 */
	public Result post(String url, Map<String, String> head, String body) {
		Result resp = new Result();
		String msg = "";
		Object key = null;
		Object val = null;
		Iterator iter = head.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString() + ":" + val.toString() + "\r\n";
		}
		String response = http.posthttp(url, msg, body);
		if (response != null) {
			int code = Integer.valueOf(response.split("\r\n")[0].split(" ")[1]);
			resp.setCode(code);
			if (response.split("\r\n\r\n").length > 1)
				resp.setBody(response.split("\r\n\r\n", 2)[1]);
			else
				resp.setBody(null);
			return resp;
		} else
			return null;
	}

	/**
	 * Same pattern, using the native put call.
	 */
	public Result put(String url, Map<String, String> head, String body) {
		Result resp = new Result();
		String msg = "";
		Object key = null;
		Object val = null;
		Iterator iter = head.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString() + ":" + val.toString() + "\r\n";
		}
		String response = http.httpput(url, msg, body);
		if (response != null) {
			int code = Integer.valueOf(response.split("\r\n")[0].split(" ")[1]);
			resp.setCode(code);
			if (response.split("\r\n\r\n").length > 1)
				resp.setBody(response.split("\r\n\r\n", 2)[1]);
			else
				resp.setBody(null);
			return resp;
		} else
			return null;
	}

	/**
	 * meth is passed to native code unchanged, so any method name can be sent; the reply is parsed
	 * as in the other HTTP methods.
	 */
	public Result http(String meth, String url, Map<String, String> head,
			String body) {
		Result resp = new Result();
		String msg = "";
		Object key = null;
		Object val = null;
		Iterator iter = head.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString() + ":" + val.toString() + "\r\n";
		}
		String response = http.httpmeth(meth, url, msg, body);
		if (response != null) {
			int code = Integer.valueOf(response.split("\r\n")[0].split(" ")[1]);
			resp.setCode(code);
			if (response.split("\r\n\r\n").length > 1)
				resp.setBody(response.split("\r\n\r\n", 2)[1]);
			else
				resp.setBody(null);
			return resp;
		} else
			return null;
	}

	/**
	 * Same pattern, using the native get call; body is passed even for GET.
	 */
	public Result get(String url, Map<String, String> head, String body) {
		Result resp = new Result();
		String msg = "";
		Object key = null;
		Object val = null;
		Iterator iter = head.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString() + ":" + val.toString() + "\r\n";
		}
		String response = http.httpget(url, msg, body);
		if (response != null) {
			int code = Integer.valueOf(response.split("\r\n")[0].split(" ")[1]);
			resp.setCode(code);
			if (response.split("\r\n\r\n").length > 1)
				resp.setBody(response.split("\r\n\r\n", 2)[1]);
			else
				resp.setBody(null);
			return resp;
		} else
			return null;
	}

	/**
	 * Returns the native FTP upload result unchanged.
	 */
	public int ftpupload(String source, String target, String user,
			String password) {
		return http.ftp(source, target, user, password);
	}

	public int ftpdownload(String source, String target, String user,
			String password) {
		return http.downloadftp(source, target, user, password);
	}

	/**
	 * Same header flattening and reply parsing as uploadfile, using the native download call.
	 */
	public Result downloadfile(String url, String filePath,
			Map<String, String> head, String exportPath) {
		Result resp = new Result();
		String msg = "";
		Object key = null;
		Object val = null;
		Iterator iter = head.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString() + ":" + val.toString() + "\r\n";
		}
		String response = http.download(url, filePath, msg, exportPath);
		if (response != null) {
			int code = Integer.valueOf(response.split("\r\n")[0].split(" ")[1]);
			resp.setCode(code);
			if (response.split("\r\n\r\n").length > 1)
				resp.setBody(response.split("\r\n\r\n", 2)[1]);
			else
				resp.setBody(null);
			return resp;
		} else
			return null;
	}

	

	/**
	 * Calls the native httpinit through the shared JNI wrapper.
	 */
	public void init() {
		http.inithttp();
	}
	

	

	/**
	 * Mounts through nfsclientJNI.nfsmount, which uses the version 3 native call.
	 */
	public int nfsmount(String server, String path) {
		return nfs.nfsmount(server, path);
	}

	public long nfsupload(String localPath, String remotePath) {
		return nfs.nfsupload(localPath, remotePath);
	}

	public long nfsdownload(String localPath, String remotePath) {
		return nfs.nfsdownload(localPath, remotePath);
	}

	public static void main(String[] args) {

	}

}
