/*
 * Builds a small local directory tree before each test and deletes it afterwards. It then checks
 * how SCPFile walks from a file up to its top ancestor and lists children, and runs a remote pwd
 * through SSHUtils.executeCommand. Every setUp call reassigns the static fields, so each test sees
 * a fresh tree.
 */
package org.elroro.util;

import java.io.File;

import junit.framework.TestCase;

public class SSHTest extends TestCase 
{
	private static final String server = "ssh-host.example";
	private static final Integer port = 22;
	private static final String user = "www";
	private static final String pass = "PASSWORD_PLACEHOLDER";
	private static final String d = File.separator;
	
	private static File tempDir;
	private static File scpDir;
	private static SCPFile rootFile;
	private static SCPFile file;
	private static String remoteFile;
	private static SCPFile directory;

	@Override
	protected void setUp() throws Exception 
	{
		// The layout made here is tempDir/root.txt, tempDir/blaa/test.txt,
		// tempDir/blaa/dir/first.txt and tempDir/blaa/dir/sub/low.txt; each SCPFile pairs a path
		// relative to tempDir with the real file.
		tempDir = FileUtil.createTempDir();
		scpDir = FileUtil.createTempDir();
		
		String path = tempDir + d + "blaa" + d;
		String relative = "blaa" + d;
		File file = new File(path);
		file.mkdirs();
		
		rootFile = new SCPFile("root.txt", new File(tempDir + d + "root.txt"));
		rootFile.getFile().createNewFile();
		
		this.file = new SCPFile(relative + "test.txt", new File(path + "test.txt"));
		this.file.getFile().createNewFile();
		
		remoteFile = scpDir.getAbsolutePath() + d + "blaa" + d + "test.txt";
		
		directory = new SCPFile(relative + "dir", new File(path + "dir"));
		directory.getFile().mkdirs();

		File child = new File(directory.getFile() + d + "first.txt");
		child.createNewFile();
		
		File subDir = new File(directory.getFile() + d + "sub");
		subDir.mkdir();
		
		child = new File(subDir +  d + "low.txt");
		child.createNewFile();
	}

	@Override
	protected void tearDown() throws Exception 
	{
		FileUtil.delete(tempDir);
		FileUtil.delete(scpDir);
	}

	public void testSCPFileObject()
	{
		System.out.println("SCP Directory [" + tempDir.getAbsolutePath() +"]");
		
		// root.txt has no directory part, so it is expected to be its own top.
		assertEquals(rootFile, rootFile.generateAncestorChain());
		
		// For blaa/test.txt the top is the blaa directory, and it is expected to hold only
		// test.txt and not its sibling dir, so the chain carries just the path down to the file.
		SCPFile top = this.file.generateAncestorChain();
		assertEquals("blaa", top.getRemoteName());
		assertEquals(0, top.getChildDirs().length);
		assertEquals(1, top.getChildFiles().length);
		assertEquals(top.getChildFiles()[0].getRelativePath(), this.file.getRelativePath());
		
		// Unlike the chain, the directory itself lists its real children: first.txt and sub.
		assertEquals(1, directory.getChildDirs().length);
		assertEquals(1, directory.getChildFiles().length);
		
		System.out.println("Iterate Children for [" + directory.getFile().getAbsolutePath() + "]");
		iterateChildren(directory.generateAncestorChain());
	}
	
	public void testRunCommand()
	{
		try 
		{
			// The directory "/" makes the command run as "cd /;pwd", so the trimmed output is "/";
			// the 30 is in seconds, and a non-zero exit throws and becomes a failure.
			String result = SSHUtils.executeCommand(server, port, user, pass, "/" ,"pwd", 30).trim();
			System.out.println("Result [" + result + "]");
			
			assertNotNull(result);
			assertEquals("/", result);
			
			SSHUtils.executeCommand(server, user, pass, "pwd");
		} 
		catch (GeneralException e) 
		{
			e.printStackTrace();
			fail(e.getMessage());
		}
	}
	
	/**
	 * Prints the tree depth-first, files before subdirectories, the same order the scp sender
	 * uses.
	 */
	private void iterateChildren(SCPFile next)
	{
		System.out.println("Parent [" + next.getRelativePath() + "]");
		
		for(SCPFile child : next.getChildFiles())
		{
			System.out.println("Next Child File [" + child.getRelativePath() + "]");
		}
		
		for(SCPFile child : next.getChildDirs())
		{
			System.out.println("Next Child Dir [" + child.getRelativePath() + "]");
			iterateChildren(child);
		}
		
		System.out.println("Parent [" + next.getRelativePath() + "] done");
	}
}
