/*
 * Runs SubversionUtils against a Subversion repository served over HTTP. It checks revision lists,
 * the changes within one revision, and checkouts that include svn:externals. Revision lists are
 * compared as compact strings, and checkouts go to temporary folders that are checked file by
 * file.
 */
package org.elroro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import org.elroro.util.SubversionUtils.Revision;
import org.elroro.util.SubversionUtils.RevisionCheckoutFile;
import org.elroro.util.SubversionUtils.RevisionFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SubversionUtils against the repository of src/test/servers/setup-svn.sh, over HTTP. */
public class SubversionUtilsTest {
	static final String URL = "http://localhost:8081/svn/elroro";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each revision becomes its number plus the first letter of its user, so r5 by a user starting
	 * with 'a' gives "5a"; null entries show as "-".
	 */
	private static String numbers(Revision[] revisions) {
		StringBuilder sb = new StringBuilder();
		for (Revision r : revisions) {
			sb.append(r == null ? "-" : r.getNumber() + r.getUser().substring(0, 1));
		}
		return sb.toString();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void revisionsWithLimitAndUser() throws Exception {
		// A limit of 0 returns all five revisions, newest first.
		assertEquals("5a4b3a2b1a", numbers(SubversionUtils.getRevisions(URL, "anyone", "x", null, 0)));
		// A limit of 2 keeps the two newest revisions.
		assertEquals("5a4b", numbers(SubversionUtils.getRevisions(URL, "anyone", "x", null, 2)));
		// Only the revisions by "bob", r4 and r2, remain.
		assertEquals("4b2b", numbers(SubversionUtils.getRevisions(URL, "anyone", "x", "bob", 0)));
		// names match as substrings either way, so r3's change of /trunk counts for /trunk/a.txt
		assertEquals("3a2b1a", numbers(SubversionUtils.getFileRevisions(URL, "anyone", "x", new String[] {"/trunk/a.txt"}, 0)));
		assertEquals("4b1a", numbers(SubversionUtils.getFileRevisions(URL, "anyone", "x", new String[] {"/lib/util.txt"}, 0)));
		// An empty path list yields null rather than an empty array.
		assertNull(SubversionUtils.getFileRevisions(URL, "anyone", "x", new String[0], 0));
		// The null in the requested numbers leaves no "-" in the result, so it produces no entry.
		assertEquals("3a1a", numbers(SubversionUtils.getRevisions(URL, "anyone", "x", new Long[] {3L, null, 1L})));
	}

	@Test
	public void revisionContents() throws Exception {
		// The TreeMap below sorts the paths, so the string comparison does not depend on the
		// server's order.
		Revision r2 = SubversionUtils.getRevision(URL, "anyone", "x", 2);
		assertEquals("change a, add docs", r2.getComment());
		TreeMap<String, SubversionUtils.Operation> files = new TreeMap<String, SubversionUtils.Operation>();
		for (RevisionFile f : r2.getFiles()) {
			files.put(f.getName(), f.getOperation());
		}
		assertEquals("{/trunk/a.txt=M, /trunk/docs=A, /trunk/docs/readme.txt=A}", files.toString());
		// The first changed path of r5 is a deletion.
		assertEquals(SubversionUtils.Operation.D, SubversionUtils.getRevision(URL, "anyone", "x", 5).getFiles()[0].getOperation());
	}

	@Test
	public void checkOutFilesAndDirectoriesWithExternals() throws Exception {
		File dir = tmp.getRoot();
		// Checks out "trunk" at r3, and the first returned entry points to dir/trunk.
		RevisionCheckoutFile[] out = SubversionUtils.checkOutFiles(URL, "anyone", "x", new String[] {"trunk"}, dir, 3);
		assertEquals(new File(dir, "trunk").getAbsoluteFile(), out[0].getFile().getAbsoluteFile());
		assertEquals("second", read(new File(dir, "trunk/a.txt")));
		assertEquals("readme", read(new File(dir, "trunk/docs/readme.txt")));
		// The external shows "util 2" although the checkout is at r3, so externals are taken at
		// their own latest revision.
		assertEquals("external at its latest revision", "util 2", read(new File(dir, "trunk/ext/util.txt")));
		assertEquals("external in the newer form", "util 2", read(new File(dir, "trunk/ext2/util.txt")));

		File one = tmp.newFolder("one");
		// A single file at r1 is checked out under its parent "trunk", and nothing else appears at
		// the top level.
		SubversionUtils.checkOutFiles(URL, "anyone", "x", new String[] {"trunk/a.txt"}, one, 1);
		assertEquals("first", read(new File(one, "trunk/a.txt")));
		assertEquals(Arrays.asList("trunk"), Arrays.asList(one.list()));
		try {
			// readme.txt was added in r2, so asking for it at r1 must throw.
			SubversionUtils.checkOutFiles(URL, "anyone", "x", new String[] {"trunk/docs/readme.txt"}, one, 1);
			fail("not there at r1");
		} catch (GeneralException expected) {
		}
	}
}
