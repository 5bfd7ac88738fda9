/*
 * Runs SSHUtils against a local OpenSSH server and covers several cases: command output, working
 * directory, a non-zero exit with stderr as the exception message, timeout, host-key refusal, scp
 * upload and deletion, and how SCPFile builds its tree. Every remote call goes through the fixed
 * host, port and credentials below. The scp test works in a fresh remote directory and removes it
 * at the end.
 */
package org.elroro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSHUtils against the OpenSSH server of src/test/servers/setup-ssh.sh (127.0.0.1:2222,
 * sshtest / sshpass, its keys in ~/.ssh/known_hosts).
 */
public class SSHUtilsTest {
	/**
	 * Must be the IP address, because unknownHostKeyIsRefused shows that the same server reached
	 * as "localhost" is rejected.
	 */
	static final String HOST = "127.0.0.1";
	static final int PORT = 2222;
	static final String USER = "sshtest";
	static final String PASS = "sshpass";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * dir may be null to run in the default directory, and timeout may be null for no limit.
	 */
	private static String run(String dir, String command, Integer timeout) throws GeneralException {
		return SSHUtils.executeCommand(HOST, PORT, USER, PASS, dir, command, timeout);
	}

	@Test
	public void executeCommandInDirectoryWithErrorsAndTimeout() throws Exception {
		assertEquals("/tmp", run("/tmp", "pwd", 30).trim());
		assertEquals("hello", run(null, "echo hello", null).trim());
		// Stdout and stderr are closed before the sleep, so the output stream ends while the
		// command still runs, and "done" must still be returned.
		assertEquals("output ends before the command does", "done", run(null, "echo done; exec >&- 2>&-; sleep 1", 30).trim());
		try {
			// Exit code 3 must throw, and the text written to stderr becomes the exception
			// message.
			run(null, "echo broken >&2; exit 3", 30);
			fail("non-zero exit");
		} catch (GeneralException expected) {
			assertEquals("broken", expected.getMessage().trim());
		}
		try {
			// A limit of 1 against a 5-second sleep must abort with exactly "timeout exceeded".
			run(null, "sleep 5", 1);
			fail("timeout");
		} catch (GeneralException expected) {
			assertEquals("timeout exceeded", expected.getMessage());
		}
	}

	@Test
	public void unknownHostKeyIsRefused() {
		try {
			// The same server is reached by a name with no known_hosts entry, and the refusal
			// message names HostKey.
			SSHUtils.executeCommand("localhost", PORT, USER, PASS, null, "pwd", 10);
			fail("localhost:2222 is not in known_hosts");
		} catch (GeneralException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("HostKey"));
		}
	}

	@Test
	public void scpFilesAndTreesThenDelete() throws Exception {
		File local = tmp.getRoot();
		Files.write(new File(local, "root.txt").toPath(), "root".getBytes(StandardCharsets.UTF_8));
		File dir = new File(local, "tree/sub");
		dir.mkdirs();
		Files.write(new File(local, "tree/one.txt").toPath(), "one".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "two.txt").toPath(), "two".getBytes(StandardCharsets.UTF_8));
		File nested = new File(local, "a/b");
		nested.mkdirs();
		Files.write(new File(nested, "deep.txt").toPath(), "deep".getBytes(StandardCharsets.UTF_8));

		// nanoTime gives a remote directory name that differs between runs.
		String remote = "/tmp/scp-" + System.nanoTime();
		run(null, "mkdir " + remote, 30);
		// Covers three cases: a single file, a whole local tree under "tree", and a nested remote
		// name "a/b/deep.txt" whose parent directories must be created on the remote side.
		SSHUtils.scpFiles(HOST, PORT, USER, PASS, remote, new SCPFile[] {new SCPFile("root.txt", new File(local, "root.txt")),
				new SCPFile("tree", new File(local, "tree")), new SCPFile("a/b/deep.txt", new File(nested, "deep.txt"))}, 30);
		// Each file is printed on its own line and paste joins the lines with '|', so order and
		// content are checked in one comparison.
		assertEquals("root|one|two|deep", run(remote, "for f in root.txt tree/one.txt tree/sub/two.txt a/b/deep.txt; do cat $f; echo; done | paste -sd '|'", 30).trim());

		// Deleting "tree" removes its whole subtree, so only "a" remains.
		SSHUtils.deleteFiles(HOST, PORT, USER, PASS, remote, new String[] {"tree", "root.txt"});
		assertEquals("a", run(remote, "ls", 30).trim());
		SSHUtils.deleteFiles(HOST, PORT, USER, PASS, remote, null);
		run(null, "rm -rf " + remote, 30);
		try {
			SSHUtils.scpFiles(HOST, PORT, USER, PASS, "/no/such/dir", new SCPFile[] {new SCPFile("root.txt", new File(local, "root.txt"))}, 30);
			fail("remote directory missing");
		} catch (GeneralException expected) {
		}
	}

	@Test
	public void scpFileTrees() throws Exception {
		File dir = new File(tmp.getRoot(), "d");
		new File(dir, "s").mkdirs();
		new File(dir, "f.txt").createNewFile();
		// generateAncestorChain turns "x/y/d" into the chain x → y → d and returns the top, x; d's
		// children come from the local directory, with f.txt as a file and s as a directory.
		SCPFile top = new SCPFile("x/y/d", dir).generateAncestorChain();
		assertEquals("x", top.getRemoteName());
		assertTrue(top.isDirectory());
		assertEquals("y", top.getChildDirs()[0].getRemoteName());
		SCPFile d = top.getChildDirs()[0].getChildDirs()[0];
		assertEquals("d", d.getRemoteName());
		assertEquals("f.txt", d.getChildFiles()[0].getRemoteName());
		assertEquals("s", d.getChildDirs()[0].getRemoteName());
		assertFalse(d.getChildFiles()[0].isDirectory());
	}
}
