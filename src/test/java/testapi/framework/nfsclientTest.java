/*
 * Starts real rpcbind and nfs-ganesha servers unless something already answers on their ports. It
 * mounts EXPORT over NFSv3 through libuploaddownload and over NFSv4 through nfsclientJNI. Upload
 * and download then use paths inside the mounted export, so each round trip depends on the mount
 * its test made first.
 */
package testapi.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class nfsclientTest {

	private static final Path EXPORT = Path.of("/tmp/testapi-nfs");

	private static Process rpcbind;

	private static Process ganesha;

	private final libuploaddownload lib = new libuploaddownload();

	/**
	 * Starts rpcbind and nfs-ganesha, exporting EXPORT over NFSv3 and 4 on 127.0.0.1, unless
	 * something answers there already; they need root.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Files.createDirectories(EXPORT);
		// Port 111 is rpcbind's; -f keeps it in the foreground so destroy can stop it.
		if (!answers(111))
			rpcbind = new ProcessBuilder("rpcbind", "-w", "-f").inheritIO().start();
		// Port 2049 is NFS; a server already there is used as is, and it must export EXPORT for
		// the tests to pass.
		if (answers(2049))
			return;
		Path conf = Files.createTempFile("ganesha", ".conf");
		// Graceless skips the NFSv4 grace period so mounts work at once, and a Pseudo equal to
		// Path gives NFSv4 the same path as NFSv3.
		Files.writeString(conf, "NFS_CORE_PARAM { Protocols = 3, 4; Bind_addr = 127.0.0.1; }\n"
				+ "NFSV4 { Graceless = true; }\n"
				+ "EXPORT { Export_ID = 1; Path = " + EXPORT + "; Pseudo = " + EXPORT + "; Access_Type = RW;"
				+ " Squash = No_Root_Squash; FSAL { Name = VFS; } }\n");
		ganesha = new ProcessBuilder("ganesha.nfsd", "-F", "-f", conf.toString(), "-L", conf + ".log", "-p",
				conf + ".pid").inheritIO().start();
		// Waits up to 100 × 200 ms, about 20 s, and goes on even if NFS never answers.
		for (int i = 0; i < 100 && !answers(2049); i++)
			Thread.sleep(200);
	}

	@AfterClass
	public static void stop() {
		for (Process process : new Process[] { ganesha, rpcbind })
			if (process != null)
				process.destroy();
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Uploads a file as name into the mounted export, then downloads it into another file. */
	private void roundTrip(String name) throws Exception {
		Path source = Files.writeString(Files.createTempFile("nfs", ".txt"), name + " bytes");
		Path back = Files.createTempFile("back", ".txt");
		// The file holds name plus " bytes", six more ASCII characters, so for v3.txt both calls
		// must return 12, the file's length.
		assertEquals(name.length() + 6, lib.nfsupload(source.toString(), "/" + name));
		// Reads the export directly on disk to check that the file reached the server.
		assertEquals(name + " bytes", Files.readString(EXPORT.resolve(name)));
		assertEquals(name.length() + 6, lib.nfsdownload(back.toString(), "/" + name));
		assertEquals(name + " bytes", Files.readString(back));
	}

	@Test
	public void mountUploadDownloadOverNfs3() throws Exception {
		assertEquals(0, lib.nfsmount("127.0.0.1", EXPORT.toString()));
		roundTrip("v3.txt");
	}

	@Test
	public void mountUploadDownloadOverNfs4() throws Exception {
		assertEquals(0, nfsclientJNI.nfsmount4("127.0.0.1", EXPORT.toString()));
		roundTrip("v4.txt");
	}

	@Test
	public void missingExportFailsAndLeavesNothingMounted() {
		assertTrue(lib.nfsmount("127.0.0.1", "/no/such/export") < 0);
		// The upload after the failed mount must fail too, so no mount made by an earlier test may
		// remain.
		assertTrue(lib.nfsupload(new File("pom.xml").getAbsolutePath(), "/pom.xml") < 0);
	}
}
