package testapi.common;

/**
 * The status code and body that libuploaddownload parses out of an HTTP response.
 */
public class Result {

	private int code;

	private String body;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
