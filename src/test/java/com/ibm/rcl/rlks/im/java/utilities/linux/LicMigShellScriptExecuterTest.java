/*
 * Runs LicMigShellScriptExecuter against a temporary copy of lic_mig.sh, using an in-memory
 * InstallationManager profile as the host, and checks the offering user data it records, the
 * rewritten server license and the start marker file. Each test builds arguments with run, then
 * reads results back through userData under the linux x86 offering id. A licmig.result of "1" is
 * expected when a telelogic VENDOR line is present, "0" when it is absent, and "2" on failure.
 * licportWrite.result reports the port rewrite.
 */
package com.ibm.rcl.rlks.im.java.utilities.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.InstallationManager;

public class LicMigShellScriptExecuterTest {
	private static final String OFFERING = "com.ibm.rational.license.key.server.linux.x86";
	private static final String MIGRATION = "SERVER myhost ANY 27000\nVENDOR ibmratl\nVENDOR telelogic\nINCREMENT a ibmratl 1.0\n";
	private static final String NO_MIGRATION = "SERVER myhost ANY 27000\nVENDOR ibmratl\nINCREMENT a ibmratl 1.0\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private InstallationManager im = new InstallationManager();
	private File scriptFolder;
	private File serverLicense;
	private File startFile;

	@Before
	public void setUp() throws IOException {
		scriptFolder = tmp.newFolder("licmig");
		// The source path is relative, so the tests must run with the project root as the working
		// directory.
		Files.copy(Paths.get("stubs/licmig/lic_mig.sh"), scriptFolder.toPath().resolve("lic_mig.sh"));
		serverLicense = new File(tmp.getRoot(), "server.lic");
		startFile = new File(tmp.getRoot(), "start_server_after_install");
		// The port goes under the linux x86 offering id, which matches InstallationManager's
		// default getOS and getArch when the im.os and im.arch properties are unset.
		im.setOfferingUserData("user.com.ibm.rcl.rlks.portNumber", "27123", OFFERING);
	}

	/**
	 * Writes the text to a fresh file in the temporary folder and returns its path, for use as the
	 * license the user chose.
	 */
	private String license(String text) throws IOException {
		File file = tmp.newFile();
		Files.writeString(file.toPath(), text);
		return file.getPath();
	}

	/**
	 * Gives a path that is never created, so the executer meets a file that does not exist.
	 */
	private String missing(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private void run(String... args) {
		// The first three arguments are the shell, the script folder and the script name. The
		// caller adds the chosen license, the server license and the action after them.
		String[] all = { "sh", scriptFolder.getPath(), "lic_mig.sh" };
		String[] joined = new String[all.length + args.length];
		System.arraycopy(all, 0, joined, 0, all.length);
		System.arraycopy(args, 0, joined, all.length, args.length);
		// The writer's output is dropped; the tests check only user data and files.
		new LicMigShellScriptExecuter().run(im, joined, new PrintWriter(new StringWriter()), new NullProgressMonitor());
	}

	private String userData(String key) {
		return im.getOfferingUserData("user.com.ibm.rcl.rlks." + key, OFFERING);
	}

	@Test
	public void installMigratesLicenseAndWritesPort() throws IOException {
		run(license(MIGRATION), serverLicense.getPath(), "install");
		assertEquals("1", userData("licmig.result"));
		assertEquals(serverLicense.getPath(), userData("licenseFilePath.server"));
		assertEquals(new File(scriptFolder, "lic_mig.sh").getPath(), userData("licMigScript.loc"));
		assertEquals("0", userData("licportWrite.result"));
		assertEquals(MIGRATION.replace("27000", "27123"), Files.readString(serverLicense.toPath()));
		assertTrue(Files.readString(startFile.toPath()).contains("./server_start_stop.sh start"));
	}

	@Test
	public void installWithoutMigrationWritesPort() throws IOException {
		run(license(NO_MIGRATION), serverLicense.getPath(), "install");
		assertEquals("0", userData("licmig.result"));
		assertEquals("0", userData("licportWrite.result"));
		assertEquals(NO_MIGRATION.replace("27000", "27123"), Files.readString(serverLicense.toPath()));
		assertTrue(startFile.exists());
	}

	@Test
	public void updateAndRollbackCheckTheServerLicense() throws IOException {
		for (String action : new String[] { "update", "rollback" }) {
			Files.writeString(serverLicense.toPath(), MIGRATION);
			// The result is cleared on each pass so that a value left by the previous action
			// cannot satisfy the assertion.
			im.setOfferingUserData("user.com.ibm.rcl.rlks.licmig.result", null, OFFERING);
			// The chosen license is missing, yet "1" is still expected, because for these actions
			// the server license written above is what gets read.
			run(missing("chosen.lic"), serverLicense.getPath(), action);
			assertEquals(action, "1", userData("licmig.result"));
		}
	}

	@Test
	public void failuresRecordMigrationResultTwo() throws IOException {
		// The three failure cases are: no action, a missing chosen license on install, and a
		// server license whose directory does not exist.
		String[][] failures = { { license(MIGRATION), serverLicense.getPath() }, { missing("chosen.lic"), serverLicense.getPath(), "install" },
				{ license(MIGRATION), missing("missing/server.lic"), "install" } };
		for (String[] args : failures) {
			im.setOfferingUserData("user.com.ibm.rcl.rlks.licmig.result", null, OFFERING);
			run(args);
			assertEquals(String.join(" ", args), "2", userData("licmig.result"));
		}
		// None of the failing runs may reach the port write or create the start file.
		assertNull(userData("licportWrite.result"));
		assertFalse(startFile.exists());
	}

	@Test
	public void offeringIdForEachPlatform() {
		String[][] platforms = { { "linux", "x86", "linux.x86" }, { "linux", "ppc", "linux.ppc" }, { "solaris", "x86", "solaris.x86" },
				{ "solaris", "sparc", "solaris.sparc" }, { "aix", "ppc", "aix.ppc" }, { "hpux", "ia64", "hpux.itanium" },
				{ "linux", "ia64", null }, { "win32", "x86", null } };
		for (String[] platform : platforms) {
			// Overrides only OS and architecture, so each row asks for its own id; hpux ia64 maps
			// to itanium, and unlisted pairs give null.
			InstallationManager profile = new InstallationManager() {
				public String getOS() {
					return platform[0];
				}

				public String getArch() {
					return platform[1];
				}
			};
			String expected = platform[2] == null ? null : "com.ibm.rational.license.key.server." + platform[2];
			assertEquals(expected, new LicMigShellScriptExecuter().getOfferingIDForthisPlatformArch(profile));
		}
	}

	@Test
	public void serverLineGetsThePort() throws IOException {
		// The port replaces the fourth field or is appended after the host fields, and any
		// trailing option stays after it. Only the first uncommented SERVER line changes.
		String[][] lines = { { "SERVER h ANY 27000", "SERVER h ANY 27123" }, { "SERVER h ANY", "SERVER h ANY 27123" },
				{ "SERVER h ANY PORT_OPTION", "SERVER h ANY 27123 PORT_OPTION" },
				{ "# SERVER h\nSERVER h ANY 27000\nSERVER h2 ANY 27000\nUSE_SERVER", "# SERVER h\nSERVER h ANY 27123\nSERVER h2 ANY 27000\nUSE_SERVER" } };
		for (String[] line : lines) {
			run(license(line[0] + "\nVENDOR ibmratl\n"), serverLicense.getPath(), "install");
			assertEquals(line[1] + "\nVENDOR ibmratl\n", Files.readString(serverLicense.toPath()));
		}
		// The server license's directory does not exist, so the port write fails and records "1".
		run(license(NO_MIGRATION), missing("missing/server.lic"), "install");
		assertEquals("1", userData("licportWrite.result"));
	}
}
