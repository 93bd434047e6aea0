import java.util.Map;

import pds.api.httpapi;
import testapi.common.Result;
import testapi.framework.libuploaddownload;

/**
 * Sends a GET to the URL on the command line through both packages and prints both answers.
 */
public class Example {

	public static void main(String[] args) {
		System.out.println(new httpapi().http_get(args[0], Map.of(), null));
		libuploaddownload lib = new libuploaddownload();
		lib.init();
		Result result = lib.get(args[0], Map.of(), null);
		System.out.println(result == null ? "no answer" : result.getCode() + " " + result.getBody());
	}
}
