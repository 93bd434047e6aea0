/*
 * Sends plain HTTP requests over raw sockets opened through native calls in the "pdsapi" library.
 * Each public method splits the URL after "//" into a host[:port] part and a path, and opens a
 * socket with create_http. It builds the request text by hand: a request line, one "key:value\r\n"
 * line per header, a blank line and an optional body. It sends the text with Tsend, closes the
 * socket with Tclose and returns the native reply, or "error" when the socket could not be opened.
 * No fields exist, so each call works on its own socket.
 */
package pds.api;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public class httpapi {
	
	public static native String Tsend(int socket,String message);	
	/**
	 * Returns a socket handle on success; create_http treats -3, -2 and -9 as failures.
	 */
	public static native int Tcon(String ip, int port);			   
	public static native void Tclose(int socket);		
	
	static{
        // Runs once at class initialisation, so the library must be loadable before any native
        // method here is called.
        System.loadLibrary("pdsapi");
    }
	
	
	/**
	 * Splits "host:port" on ':'; "example.org:8080" gives port 8080, and plain "example.org" gives
	 * port 80. A non-numeric port throws NumberFormatException. It returns 0 for the three known
	 * Tcon error codes and passes any other Tcon result through, so callers test for 0.
	 */
	private int create_http(String uri){
		int port = 0;
		String host = "";
		String[] uris = uri.split(":");			//不一定是冒号，http是//和/
		if(uris.length>1){
			host = uris[0];
			port = Integer.valueOf(uris[1]);
		}else{
			host = uris[0];
			port = 80;
		}
		int t = Tcon(host,port);
		if(t==-3){
			System.out.println("connect error !");
			return 0;
		}
		else if(t==-2){
			System.out.println("invalid socket!");
			return 0;
		}
		else if(t==-9){
			System.out.println("域名无法解析成ip");
			return 0;
		}
		else
			return t;
			
	}
	
	/**
	 * Same host/port split as create_http, with port 443 as the default; the Tcon result is
	 * returned without any error check.
	 */
	private int create_https(String uri){
		int port = 0;
		String host = "";
		if(uri.split(":").length>1){
			host =  uri.split(":")[0];
			port = Integer.valueOf(uri.split(":")[1]);
		}else{
			host =  uri.split(":")[0];
			port = 443;
		}
		
		return Tcon(host,port);
			
	}
	
	
	public String http_get(String url,Map<String,String> head,String body){
		// Without "//", indexOf gives -1, so the substring starts at index 1.
		String uri =  url.substring(url.indexOf("//")+2,url.length());
		String uri1;
		String uri2;
		if(uri.indexOf("/")>0){
			uri1 =  uri.substring(0,uri.indexOf("/"));
			uri2 = uri.substring(uri.indexOf("/"),uri.length());
		}else{
			uri1 = uri;
			uri2 = "/";
		}
		
		// A URL starting with "https" opens and immediately closes a connection, sends nothing and
		// returns "error".
		if(url.indexOf("https")==0){
			Tclose(create_https(uri1));	
			return "error";
		}
		
		int t = create_http(uri1);
		
		if(t==0)
			return "error";
			
		String msg = "";
			
		// Header lines follow the map's iteration order and carry no space after the colon; a null
		// map throws NullPointerException.
		Iterator iter = head.entrySet().iterator();
		Map.Entry entry;
		Object key ;
		Object val ;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString()+":"+val.toString()+ "\r\n";
		}
		// HTTP/1.1 only when a Host header was supplied
		if(msg.contains("Host:"))
			msg = "GET "+uri2+" HTTP/1.1\r\n" + msg;
		else
			msg = "GET "+uri2+" HTTP/1.0\r\n" + msg;
		// With no body, one extra CRLF ends the header block. Otherwise, for body "hello", this
		// appends "Content-Length: 5\r\n\r\nhello", counting the UTF-8 bytes of body.
		if(body== null)
			msg = msg + "\r\n";
		else{
			int len = body.getBytes(StandardCharsets.UTF_8).length;
			msg = msg + String.format("Content-Length: %d\r\n", len);
			msg = msg + "\r\n"+body;
		}
		// The socket is closed right after Tsend, so each request uses a fresh connection.
		String res =  Tsend(t,msg);
		Tclose(t);
		return res;
		
	}
	
	
	
	/**
	 * Same URL handling, connection and body framing as http_get, but the request line always says
	 * HTTP/1.1 whatever headers are given.
	 */
	public String http_delete(String url,Map<String,String> head,String body){
		String uri =  url.substring(url.indexOf("//")+2,url.length());
		String uri1;
		String uri2;
		if(uri.indexOf("/")>0){
			uri1 =  uri.substring(0,uri.indexOf("/"));
			uri2 = uri.substring(uri.indexOf("/"),uri.length());
		}else{
			uri1 = uri;
			uri2 = "/";
		}
		
		if(url.indexOf("https")==0){
			Tclose(create_https(uri1));	
			return "error";
		}
		
		int t = create_http(uri1);
		
		if(t==0)
			return "error";
		String msg = "DELETE "+uri2+" HTTP/1.1\r\n";
		Iterator iter = head.entrySet().iterator();
		Map.Entry entry;
		Object key ;
		Object val ;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString()+":"+val.toString()+ "\r\n";
		}
		if(body==null)
			msg = msg + "\r\n";
		else{
			int len = body.getBytes(StandardCharsets.UTF_8).length;
			msg = msg + String.format("Content-Length: %d\r\n", len);
			msg = msg + "\r\n"+body;
		}
		String res =  Tsend(t,msg);
		Tclose(t);
		return res;
		
	}
	
	
	
	/**
	 * Same flow as http_delete, with a POST request line.
	 */
	public String http_post(String url,Map<String,String> head,String body){
		String uri =  url.substring(url.indexOf("//")+2,url.length());
		String uri1;
		String uri2;
		if(uri.indexOf("/")>0){
			uri1 =  uri.substring(0,uri.indexOf("/"));
			uri2 = uri.substring(uri.indexOf("/"),uri.length());
		}else{
			uri1 = uri;
			uri2 = "/";
		}
		
		if(url.indexOf("https")==0){
			Tclose(create_https(uri1));	
			return "error";
		}
		
		int t = create_http(uri1);
		
		if(t==0)
			return "error";
		String msg = "POST "+uri2+" HTTP/1.1\r\n";
		Iterator iter = head.entrySet().iterator();
		Map.Entry entry;
		Object key ;
		Object val ;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString()+":"+val.toString()+ "\r\n";
		}
		if(body==null)
			msg = msg + "\r\n";
		else{
			int len = body.getBytes(StandardCharsets.UTF_8).length;
			msg = msg + String.format("Content-Length: %d\r\n", len);
			msg = msg + "\r\n"+body;
		}
		String res =  Tsend(t,msg);
		Tclose(t);
		return res;
		
	}
	
	
	
	/**
	 * Same flow as http_delete, with a PUT request line.
	 */
	public String http_put(String url,Map<String,String> head,String body){
		String uri =  url.substring(url.indexOf("//")+2,url.length());
		String uri1;
		String uri2;
		if(uri.indexOf("/")>0){
			uri1 =  uri.substring(0,uri.indexOf("/"));
			uri2 = uri.substring(uri.indexOf("/"),uri.length());
		}else{
			uri1 = uri;
			uri2 = "/";
		}
		
		if(url.indexOf("https")==0){
			Tclose(create_https(uri1));	
			return "error";
		}
		
		int t = create_http(uri1);
		
		if(t==0)
			return "error";
		String msg = "PUT "+uri2+" HTTP/1.1\r\n";
		Iterator iter = head.entrySet().iterator();
		Map.Entry entry;
		Object key ;
		Object val ;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString()+":"+val.toString()+ "\r\n";
		}
		if(body==null)
			msg = msg + "\r\n";
		else{
			int len = body.getBytes(StandardCharsets.UTF_8).length;
			msg = msg + String.format("Content-Length: %d\r\n", len);
			msg = msg + "\r\n"+body;
		}
		String res =  Tsend(t,msg);
		Tclose(t);
		return res;
		
	}
	
	

	/**
	 * Same flow as http_delete, with an OPTIONS request line.
	 */
	public String http_option(String url,Map<String,String> head,String body){
		String uri =  url.substring(url.indexOf("//")+2,url.length());
		String uri1;
		String uri2;
		if(uri.indexOf("/")>0){
			uri1 =  uri.substring(0,uri.indexOf("/"));
			uri2 = uri.substring(uri.indexOf("/"),uri.length());
		}else{
			uri1 = uri;
			uri2 = "/";
		}
		
		if(url.indexOf("https")==0){
			Tclose(create_https(uri1));	
			return "error";
		}
		
		int t = create_http(uri1);
		
		if(t==0)
			return "error";
		String msg = "OPTIONS "+uri2+" HTTP/1.1\r\n";
		Iterator iter = head.entrySet().iterator();
		Map.Entry entry;
		Object key ;
		Object val ;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			key = entry.getKey();
			val = entry.getValue();
			msg = msg + key.toString()+":"+val.toString()+ "\r\n";
		}
		if(body==null)
			msg = msg + "\r\n";
		else{
			int len = body.getBytes(StandardCharsets.UTF_8).length;
			msg = msg + String.format("Content-Length: %d\r\n", len);
			msg = msg + "\r\n"+body;
		}
		String res =  Tsend(t,msg);
		Tclose(t);
		return res;
		
	}
}
