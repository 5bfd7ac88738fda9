/*
 * Runs targets of tasks.xml through a fresh Ant Project per call, feeding typed answers through a
 * replaced System.in and collecting every Ant message into antLog. Each test first prepares its
 * input: files in a temporary folder, in-memory H2 databases, a local Jetty site, or two database
 * servers on local ports. It then runs one target with user properties and checks the files,
 * properties or log text it produced, or the BuildException it threw. restoreStdin runs after
 * every test, so a replaced stdin never reaches the next test.
 */
package org.elroro.util.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.elroro.util.LogCapture;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The targets of tasks.xml, run through Ant's own Project. */
public class AntTasksTest {
	/**
	 * TemporaryFolder gives each test an empty directory and deletes it afterwards, so fixed names
	 * such as patterns.txt or sub never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Filled by the listener in run. JUnit makes a new instance for each test method, so the list
	 * holds the messages of every run call within one test only.
	 */
	private final List<String> antLog = new ArrayList<String>();
	/**
	 * Captured when the instance is built, before any run replaces System.in, so restoreStdin can
	 * put back the real stream.
	 */
	private final InputStream stdin = System.in;

	@After
	public void restoreStdin() {
		System.setIn(stdin);
	}

	/**
	 * Builds a new Project on every call, so no property set by an earlier run carries over. props
	 * are name/value pairs, and the i + 1 check drops an unpaired trailing name. A null input
	 * leaves System.in unchanged. The target runs synchronously, and a failing target surfaces
	 * here as a BuildException.
	 */
	private Project run(String target, String input, String... props) {
		if (input != null) {
			System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		}
		Project p = new Project();
		// Overriding messageLogged replaces DefaultLogger's printing, so messages are only
		// recorded and assertions can look them up by exact text.
		p.addBuildListener(new DefaultLogger() {
			public void messageLogged(BuildEvent event) {
				antLog.add(event.getMessage());
			}
		});
		for (int i = 0; i + 1 < props.length; i += 2) {
			// User properties are set before the build file is parsed, and Ant never lets a build
			// file override a user property, so these values beat any defaults in tasks.xml.
			p.setUserProperty(props[i], props[i + 1]);
		}
		// init must come before configureProject because it loads Ant's built-in task and type
		// definitions that tasks.xml uses.
		p.init();
		// A relative path, so tasks.xml is read from the working directory the tests run in.
		ProjectHelper.configureProject(p, new File("tasks.xml"));
		p.executeTarget(target);
		return p;
	}

	/**
	 * Creates any missing parent directories first, so nested names such as src/sub/b.java work.
	 * The content is written as UTF-8 and replaces any existing file.
	 */
	private File file(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Patterns are foo and baz. The ext filter drops c.txt, which leaves a.java, d.java and
	 * sub/b.java, so three files are searched. foo matches a.java and also d.java inside "ffoo",
	 * which gives "Matched 2 file(s) of 3", while baz reports "no files found".
	 */
	@Test
	public void findInFilesCountsPatterns() throws Exception {
		File patterns = file("patterns.txt", "foo\nbaz");
		file("src/a.java", "foo bar foo\nnothing");
		file("src/sub/b.java", "bar");
		file("src/c.txt", "foo");
		file("src/d.java", "ffoo");
		try (LogCapture log = new LogCapture()) {
			// The report is read from LogCapture, not from antLog.
			run("find-in-files", null, "patterns", patterns.getPath(), "dir", new File(tmp.getRoot(), "src").getPath(), "ext", "java");
			String out = log.text();
			// (?s) lets .* span newlines. The optional d.java group accepts d.java printed before
			// a.java, and the check below covers d.java anywhere, so the order of files is not
			// fixed.
			assertTrue(out, out.matches("(?s).*Pattern \\[foo\\]\n-{41}\n(\\S*d.java \\(line 1\\): ffoo\n)?" + new File(tmp.getRoot(), "src/a.java").getAbsolutePath() + " \\(line 1\\): foo bar foo\n.*"));
			assertTrue(out.contains("Pattern [baz]\n-----------------------------------------\nno files found"));
			assertTrue(out, out.contains(new File(tmp.getRoot(), "src/d.java").getAbsolutePath() + " (line 1): ffoo\n"));
			assertTrue(out.contains("Matched 2 file(s) of 3"));
		}
	}

	/**
	 * Copies the compiled StringTest into an otherwise empty folder, so the chooser offers exactly
	 * one class and the answer 1 selects it. In the second run, "1\n4\n" answers two prompts,
	 * class then method, and the fourth method is expected to be testNormalizePath.
	 */
	@Test
	public void chooseTestThenIndividualTest() throws Exception {
		File classes = tmp.newFolder("classes");
		File target = new File(classes, "org/elroro/util/StringTest.class");
		target.getParentFile().mkdirs();
		// Needs StringTest.class already compiled under target/classes. Files.copy throws
		// NoSuchFileException if it is absent.
		Files.copy(new File("target/classes/org/elroro/util/StringTest.class").toPath(), target.toPath());
		Project p = run("choose-test", "1\n", "tests", classes.getPath());
		assertEquals("org.elroro.util.StringTest", p.getProperty("test.class"));

		p = run("choose-ind-test", "1\n4\n", "tests", classes.getPath());
		assertEquals("org.elroro.util.StringTest", p.getProperty("test.class"));
		assertEquals("testNormalizePath", p.getProperty("test.method"));
		try {
			// A non-numeric answer must abort the build rather than pick a default.
			run("choose-test", "one\n", "tests", classes.getPath());
			fail("not a number");
		} catch (BuildException expected) {
		}
	}

	/**
	 * The first run gives no test.cp, so StringTest must load from the test JVM's own classpath.
	 * The FailingCase runs add target/test-classes.
	 */
	@Test
	public void runIndividualTestWithAndWithoutClasspath() throws Exception {
		run("run-ind-test", null, "test.class", "org.elroro.util.StringTest", "test.method", "testQueryParse");
		assertTrue(antLog.contains("Running test [testQueryParse]"));
		run("run-ind-test", null, "test.class", "org.elroro.util.ant.FailingCase", "test.method", "testPasses", "test.cp", "target/test-classes");
		try {
			run("run-ind-test", null, "test.class", "org.elroro.util.ant.FailingCase", "test.method", "testFails", "test.cp", "target/test-classes");
			fail("failing method");
		} catch (BuildException expected) {
			// A failing method becomes the fixed message "Test failed", while the assertion's own
			// message still reaches the Ant log.
			assertEquals("Test failed", expected.getMessage());
			assertTrue(antLog.contains("the expected failure message"));
		}
	}

	@Test
	public void requestPropertySetsTypedAnswer() {
		// The typed line, without its newline, becomes the value of the property named by the
		// "name" property.
		assertEquals("blue", run("request-property", "blue\n", "name", "colour", "message", "Colour?").getProperty("colour"));
		try {
			run("request-property", "x\n", "message", "no name");
			fail();
		} catch (BuildException expected) {
			// Leaving out name fails even though message is set.
			assertEquals("Must define message and name", expected.getMessage());
		}
	}

	/**
	 * One archive sits in a subfolder, and the output is expected next to each archive without the
	 * .gz suffix, e.g. sub/y.txt.gz becomes sub/y.txt.
	 */
	@Test
	public void multiGunzipThroughMapper() throws Exception {
		File dir = tmp.newFolder("gz");
		for (String name : new String[] {"x.txt", "sub/y.txt"}) {
			File gz = new File(dir, name + ".gz");
			gz.getParentFile().mkdirs();
			try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
				out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
			}
		}
		run("multi-gunzip", null, "gz.dir", dir.getPath());
		assertEquals("content of sub/y.txt", new String(Files.readAllBytes(new File(dir, "sub/y.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(dir, "x.txt").exists());

		// Built directly instead of from tasks.xml. setProject is needed because the task raises
		// its errors and logs through its project.
		MultiGunzip task = new MultiGunzip();
		task.setProject(new Project());
		try {
			task.execute();
			fail();
		} catch (BuildException expected) {
			assertEquals("Must set mapper element", expected.getMessage());
		}
		// Adds only a mapper, so execution gets past the mapper check to the fileset check. The
		// mapper is therefore checked first.
		task.createMapper();
		try {
			task.execute();
			fail();
		} catch (BuildException expected) {
			assertEquals("Must add fileset", expected.getMessage());
		}
	}

	@Test
	public void urlGeneratorCrawlsLocalSite() throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so Jetty binds a free one at start. getLocalPort is read only after
		// server.start().
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ResourceHandler site = new ResourceHandler();
		site.setResourceBase("src/test/resources/site");
		server.setHandler(site);
		server.start();
		try {
			String root = "http://127.0.0.1:" + connector.getLocalPort();
			run("url-generator", null, "root", root, "out", tmp.getRoot().getPath());
			// The internal list holds the root plus each page found, in sorted order. missing.html
			// is listed even though it also appears among the failures.
			assertArrayEquals(new String[] {root, root + "/a.html", root + "/b.html", root + "/index.html", root + "/missing.html",
					root + "/sub/b.html", root + "/sub/c.html"}, Files.readAllLines(new File(tmp.getRoot(), "urls-internal.txt").toPath()).toArray());
			assertEquals("[http://example.org/x]", Files.readAllLines(new File(tmp.getRoot(), "urls-external.txt").toPath()).toString());
			assertEquals("[b.html, missing.html]", Files.readAllLines(new File(tmp.getRoot(), "urls-failed.txt").toPath()).toString());
			File fromSub = tmp.newFolder("sub");
			// Crawling from /sub/c.html treats links outside that start URL as external, which is
			// why root/b.html and root/sub/b.html land in urls-external.txt.
			run("url-generator", null, "root", root + "/sub/c.html", "out", fromSub.getPath());
			assertEquals("a host-relative link from a root with a path", "[" + root + "/b.html, " + root + "/sub/b.html]",
					Files.readAllLines(new File(fromSub, "urls-external.txt").toPath()).toString());
		} finally {
			// In finally, so the port is released even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void mysqlDbCopyReplicatesThroughSudo() throws Exception {
		try (Connection remote = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3307/", "jscan", "jscan")) {
			remote.createStatement().execute("CREATE DATABASE IF NOT EXISTS repl_test");
			remote.createStatement().execute("CREATE OR REPLACE TABLE repl_test.item (id INT PRIMARY KEY, name VARCHAR(20))");
			remote.createStatement().execute("INSERT INTO repl_test.item VALUES (1, 'one'), (2, 'two')");
		}
		try (Connection local = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "jscan", "jscan")) {
			// Dropping the copy first means the target must create the database itself rather than
			// find old rows.
			local.createStatement().execute("DROP DATABASE IF EXISTS repl_test");
		}
		File logdir = tmp.newFolder("repl");
		run("mysql-db-copy", null, "user", "jscan", "password", "jscan", "host", "127.0.0.1:3307", "db", "repl_test", "logdir", logdir.getPath());
		try (Connection local = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/repl_test", "jscan", "jscan");
				ResultSet rs = local.createStatement().executeQuery("SELECT name FROM item ORDER BY id")) {
			rs.next();
			assertEquals("one", rs.getString(1));
			rs.next();
			assertEquals("two", rs.getString(1));
		}
		// replication.log in logdir reports one table copied.
		assertTrue(new String(Files.readAllBytes(new File(logdir, "replication.log").toPath())).contains("done: 1 table(s)"));
		try {
			// A wrong password for the source must fail the build.
			run("mysql-db-copy", null, "user", "jscan", "password", "wrong", "host", "127.0.0.1:3307", "db", "repl_test", "logdir", logdir.getPath());
			fail("wrong password");
		} catch (BuildException expected) {
		}
	}

	@Test
	public void copyDbDataBetweenDatabases() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps each named in-memory database alive, so the task's own
		// connections, opened by name, reach the same data.
		Connection src = DriverManager.getConnection("jdbc:h2:mem:copy-src;DB_CLOSE_DELAY=-1", "sa", "x");
		src.createStatement().execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(20), born DATE)");
		src.createStatement().execute("INSERT INTO person VALUES (1, 'Ann', '1970-01-02'), (2, 'Bob', NULL)");
		src.createStatement().execute("CREATE TABLE audit (id INT)");
		src.createStatement().execute("INSERT INTO audit VALUES (9)");
		// The destination tables are created empty by the test. Only the data is copied.
		Connection dst = DriverManager.getConnection("jdbc:h2:mem:copy-dst;DB_CLOSE_DELAY=-1", "sa", "");
		dst.createStatement().execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(20), born DATE)");
		dst.createStatement().execute("CREATE TABLE audit (id INT)");
		File props = file("to.properties", "user=sa\npassword=\n");
		// Each endpoint is driver|url|user|password|schema. The destination credentials are
		// "ignored" and to.props supplies the real user with an empty password. skip uses the
		// upper-case name under which H2 stores the unquoted table.
		run("copy-db-data", null, "from", "org.h2.Driver|jdbc:h2:mem:copy-src|sa|x|PUBLIC", "to",
				"org.h2.Driver|jdbc:h2:mem:copy-dst|ignored|ignored|PUBLIC", "to.props", props.getPath(),
				"skip", "AUDIT", "extra", "CREATE TABLE extra_done (id INT)");
		ResultSet rs = dst.createStatement().executeQuery("SELECT name, born FROM person ORDER BY id");
		rs.next();
		assertEquals("Ann", rs.getString(1));
		assertEquals("1970-01-02", rs.getString(2));
		rs.next();
		// A NULL date in the source stays NULL after the copy.
		assertEquals(null, rs.getString(2));
		rs = dst.createStatement().executeQuery("SELECT COUNT(*) FROM audit");
		rs.next();
		// audit stays empty because it was skipped.
		assertEquals("skipped", 0, rs.getInt(1));
		// executeQuery throws if extra_done is missing, so this line checks that the extra SQL ran
		// on the destination.
		dst.createStatement().executeQuery("SELECT * FROM extra_done");
		try {
			// A three-field "from" value must fail the build.
			run("copy-db-data", null, "from", "org.h2.Driver|jdbc:h2:mem:copy-src|sa", "to", "org.h2.Driver|jdbc:h2:mem:copy-dst|sa|x|PUBLIC");
			fail("four fields");
		} catch (BuildException expected) {
		}
		src.close();
		dst.close();
	}

	@Test
	public void extractDbDataWritesInserts() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:h2:mem:extract;DB_CLOSE_DELAY=-1", "sa", "");
		c.createStatement().execute("CREATE TABLE note (id INT PRIMARY KEY, txt VARCHAR(40), secret VARCHAR(10))");
		// Row 1 holds a doubled quote and "--" inside a literal. Row 2 holds a NULL text.
		c.createStatement().execute("INSERT INTO note VALUES (1, 'O''Brien -- said', 'pw'), (2, NULL, 'pw')");
		File out = new File(tmp.getRoot(), "data.sql");
		// skip SECRET leaves that column out of each INSERT.
		run("extract-db-data", null, "driver", "org.h2.Driver", "url", "jdbc:h2:mem:extract", "username", "sa", "password", "",
				"schema", "PUBLIC", "file", out.getPath(), "skip", "SECRET");
		List<String> lines = Files.readAllLines(out.toPath());
		// One INSERT line per row.
		assertEquals(2, lines.size());
		// Column order is not fixed, so both orders are accepted. The quote stays doubled, and
		// "--" stays inside the literal.
		assertTrue(lines.get(0), lines.get(0).matches("INSERT INTO NOTE \\((ID,TXT|TXT,ID)\\) VALUES \\((1,'O''Brien -- said'|'O''Brien -- said',1)\\);"));
		// The NULL column is written as the word null.
		assertTrue(lines.get(1), lines.get(1).contains("null"));
		c.close();
	}
}
