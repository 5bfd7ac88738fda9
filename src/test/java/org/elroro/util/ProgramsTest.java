/*
 * Runs the CheckXML and ReplaceContent command-line programs through main on files in a temporary
 * folder. It judges their results by the log lines that LogCapture collects and by the file
 * contents afterwards.
 */
package org.elroro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CheckXML and ReplaceContent run through their main. */
public class ProgramsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates any missing parent directories so that nested paths such as "a/sub/bad.xml" can be
	 * written in one call; the content is written as UTF-8.
	 */
	private File file(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void checkXmlReportsFilesThatDoNotParse() throws Exception {
		file("a/good.xml", "<ok/>");
		File bad = file("a/sub/bad.xml", "<open>");
		try (LogCapture log = new LogCapture()) {
			// The second argument does not exist, and the run must still complete and report the
			// bad file.
			CheckXML.main(new String[] {new File(tmp.getRoot(), "a").getPath(), new File(tmp.getRoot(), "none").getPath()});
			String out = log.text();
			// Only the unparsable file, which lies in a subdirectory, is reported, so directories
			// are searched recursively; out is the failure message.
			assertTrue(out, out.contains("Unable to parse [" + bad + "]"));
			assertFalse(out.contains("good.xml"));
		}
	}

	@Test
	public void replaceContentRewritesMatchingFiles() throws Exception {
		File one = file("d1/one.txt", "colour colour");
		File two = file("d2/two.txt", "nothing here");
		File other = file("d1/skip.xml", "colour");
		try (LogCapture log = new LogCapture()) {
			// The arguments are regex, replacement, extension, then directories. "colou?r" matches
			// both words in one.txt, two.txt has no match, and skip.xml has the wrong extension,
			// so exactly one file is modified.
			ReplaceContent.main(new String[] {"colou?r", "shade", "txt", one.getParent(), two.getParent()});
			assertTrue(log.text().contains("ReplaceContent.replace() : 1 modified file(s)"));
		}
		assertEquals("shade shade", new String(Files.readAllBytes(one.toPath()), StandardCharsets.UTF_8));
		assertEquals("nothing here", new String(Files.readAllBytes(two.toPath()), StandardCharsets.UTF_8));
		assertEquals("colour", new String(Files.readAllBytes(other.toPath()), StandardCharsets.UTF_8));
	}
}
