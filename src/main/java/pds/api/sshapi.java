/*
 * Exposes native SSH calls from "pdsapi" as instance methods. ssh_login_password returns a long
 * session handle. The exec methods take that handle to run a command, optionally with a sudo
 * password, and return its output as text. ssh_shutdown hands the handle to the native close.
 */
package pds.api;

public class sshapi {
	private static native long ssh_login_by_password(String hostname, int port,
			String username, String password);

	private static native String ssh_exec_with_sudo(long session,
			String commandline, String passwd);

	private static native String ssh_exec(long session, String commandline);

	private static native String ssh_exec_ex(long session, String commandline,
			String passwd, String extra);

	private static native void ssh_close(long session);

	static {
		System.loadLibrary("pdsapi");
	}

	public long ssh_login_password(String hostname, int port, String username,
			String password) {
		return ssh_login_by_password(hostname, port, username, password);
	}

	public String ssh_exec_whith_super(long session, String commandline,
			String passwd) {
		return ssh_exec_with_sudo(session, commandline, passwd);
	}

	public String ssh_exec_command(long session, String commandline) {
		return ssh_exec(session, commandline);
	}

	public void ssh_shutdown(long session) {
		ssh_close(session);
	}
}
