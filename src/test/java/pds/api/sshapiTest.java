/*
 * Logs in to an embedded Apache SSHD server on loopback with password authentication and runs
 * commands through sshapi. A session is a long handle, with 0 meaning the login failed, and it is
 * passed to each command call until ssh_shutdown.
 */
package pds.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class sshapiTest {

	private static SshServer server;

	private final sshapi api = new sshapi();

	/**
	 * One user, tester with password secret, whose commands run in /bin/sh.
	 */
	@BeforeClass
	public static void start() throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> user.equals("tester")
				&& password.equals("secret"));
		// Commands run as local processes of the test's own user.
		server.setCommandFactory(new ProcessShellCommandFactory());
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void loginRunsCommandsPlainAndThroughSudo() {
		long session = api.ssh_login_password("127.0.0.1", server.getPort(), "tester", "secret");
		assertNotEquals(0, session);
		assertEquals("hi\n", api.ssh_exec_command(session, "echo hi"));
		// Output written to standard error is returned as well.
		assertEquals("err\n", api.ssh_exec_command(session, "echo err >&2"));
		// A uid of 0 means the command ran as root through sudo, so this test needs the local sudo
		// to accept that password or ask for none.
		assertEquals("0\n", api.ssh_exec_whith_super(session, "id -u", "secret"));
		api.ssh_shutdown(session);
	}

	@Test
	public void wrongPasswordGivesNoSession() {
		assertEquals(0, api.ssh_login_password("127.0.0.1", server.getPort(), "tester", "wrong"));
	}
}
