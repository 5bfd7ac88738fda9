package org.elroro.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Wrapper class for JSCH functions to execute ssh comamnds and scp files.
 *
 */
public class SSHUtils
{
	private static final Hashtable<String, String> config;
	private static final int BUFFER_SIZE = 1024;
	
	static
	{
		// Shared by every session. With StrictHostKeyChecking "yes", JSch refuses any host whose
		// key is not already in the known_hosts file set in getSession.
		config = new Hashtable<String, String>();
		config.put("StrictHostKeyChecking", "yes");
	}
	
	/**
	 * Executes the given ssh command on server with user and password in the 
	 * given directory. The results (output and error) are appended to a single
	 * stream and returned. If non-zero error status, a general exception is
	 * thrown with the stream contents. If timeout is null, no timeout is used.
	 */
	public static String executeCommand
	(
		String server
		, int port
		, String user
		, String password
		, String directory
		, String command
		, Integer timeout
	) throws GeneralException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Session session = null;
		ChannelExec channel = null;
		// Starts non-zero and is only replaced by the real status once the channel closes;
		// every earlier failure leaves by an exception instead.
		int exit = 1;
		
		try
		{
			//This is in seconds, convert.
			if(null != timeout)
			{
				// Callers pass seconds; JSch connect and the polling loop below use milliseconds,
				// so 30 becomes 30000.
				timeout *= 1000;
			}
			
			session = getSession(server, user, password, port, timeout);
			
			if(!StringUtil.isEmpty(directory))
			{
				// Joined with ';', so the command runs whether or not the cd succeeds, and the
				// exit status is the command's own.
				channel = getExecChannel(session, "cd " + directory + ";" + command);
			}
			else
			{
				channel = getExecChannel(session, command);
			}
			
			// Both stdout and stderr go to one buffer, so error text reaches the exception message
			// when the status is non-zero.
			channel.setOutputStream(os);
			channel.setExtOutputStream(os);
			
			if(null != timeout)
			{
				channel.connect(timeout);
			}
			else
			{
				channel.connect();
			}
			
			// The timeout clock starts after the channel connects; the connect steps have their
			// own timeouts.
			long current = System.currentTimeMillis();
			
			//Wait for the command to return and the channel to close.
			while(!channel.isClosed())
			{
				long check = System.currentTimeMillis();

				if(null != timeout && check > (current + timeout))
				{
					throw new GeneralException("timeout exceeded");
				}
				
				// Polling every 500 ms means a timeout can overshoot by up to half a second.
				Thread.sleep(500);
			}
			
			exit = channel.getExitStatus();
		}
		catch(InterruptedException ie)
		{
			throw new GeneralException(ie.getMessage(), ie);
		}
		catch(JSchException je)
		{
			throw new GeneralException(je.getMessage(), je);
		}
		finally
		{
			// Runs on every path, including the timeout exception, so the session is always
			// released.
			FileUtil.flush(os);
			disconnect(session, channel);	
		}
		
		// Checked after the finally block, so the buffer already holds all output when it is used
		// as the message.
		if((0 != exit))//throw if non-zero status
		{
			throw new GeneralException(os.toString());
		}
		
		return os.toString();
	}
	
	public static String executeCommand
	(
		String server, String user, String password, String command
	) throws GeneralException
	{
		return executeCommand(server, 22, user, password, null, command, null);
	}
	
	/** 
	 * Scp's the list of SCP file designators, including children if they 
	 * represent a directory to baseDir on the remote server. Returns when all 
	 * the files have been send, or throws a general exception on error.
	 */
	public static void scpFiles
	(
		String server
		, int port
		, String user
		, String password
		, String baseDir
		, SCPFile[] files
		, Integer timeout
	) throws GeneralException
	{
		Session session = null;
		ChannelExec channel = null;
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
			//This is in seconds, convert.
			if(null != timeout)
			{
				timeout *= 1000;
			}
			
			session = getSession(server, user, password, port, timeout);
			// Starts the remote scp as a sink (-t) writing into baseDir. Every header sent below
			// must be acknowledged by it before the next step.
			channel = getExecChannel(session, "scp -r -d -t " + baseDir);
			in = channel.getInputStream();
			out = channel.getOutputStream();
			
			if(null != timeout)
			{
				channel.connect(timeout);
			}
			else
			{
				channel.connect();
			}
			
			// The sink sends an acknowledgement when it is ready; no header may be written before
			// it arrives.
			IOUtils.waitForSSHAck(in);
			
			for(SCPFile next : files)
			{
				//find top file/dir in the chain for each one--may contain siblings and be redundant
				SCPFile top = next.generateAncestorChain();
				
				if(top.isDirectory())
				{
					sendDirectoryToRemote(top, in, out);
				}
				else
				{
					sendFileToRemote(top, in, out);
				}
			}
		} 
		catch(JSchException e) 
		{
			throw new GeneralException(e);
		}
		catch(IOException e)
		{
			throw new GeneralException(e);
		}
		finally
		{
			// Streams are closed before the channel and session are disconnected.
			FileUtil.close(in);
			FileUtil.close(out);
			
			disconnect(session, channel);
		}
	}
	
	/** 
	 * Scp's the list of SCP file designators, including children if they 
	 * represent a directory to baseDir on the remote server. Returns when all 
	 * the files have been send, or throws a general exception on error.
	 */
	public static void scpFiles
	(
		String server, int port, String user, String password, String baseDir, SCPFile[] files
	) throws GeneralException
	{
		scpFiles(server, port, user, password, baseDir, files, null);
	}
	
	/**
	 * Deletes the given files and directories in the given baseDirectory. 
	 * If timeout is null, no timeout is used. Will throw a general exception 
	 * if a non-zero status is receives.
	 */
	public static void deleteFiles
	(
		String server
		, int port
		, String user
		, String password
		, String baseDir
		, String[] files
		, Integer timeout
	) throws GeneralException
	{
		// A null or empty list returns without opening a connection.
		if(ArrayUtils.isEmpty(files))
		{
			return;
		}
		
		StringBuffer remove = new StringBuffer();
		
		for(String file : files)
		{
			Log.debug("SSHUtils.deleteFiles() : deleting file ['" 
					+ baseDir + File.separator + file + "']");
			
			// Each path is single-quoted and escaped. With -f, rm exits zero for paths that do not
			// exist, so only real failures raise an exception.
			remove.append(" rm -rf '" + escapeSingleQuotes(baseDir + File.separator + file) + "';");
		}
		
		// A single space passes StringUtil.isEmpty, so the shell first runs a bare "cd" to the
		// login home; paths therefore resolve against baseDir as given.
		executeCommand(server, port, user, password, " ", remove.toString(), timeout);
	}
	
	/**
	 * Deletes the given files and directories in the given baseDirectory. Will
	 * throw a general exception if a non-zero status is receives.
	 */
	public static void deleteFiles
	(
		String server
		, int port
		, String user
		, String password
		, String baseDir
		, String[] files
	) throws GeneralException
	{
		deleteFiles(server, port, user, password, baseDir, files, null);
	}
	
	//makes the string safe to place inside a single-quoted shell argument
	private static String escapeSingleQuotes(String str)
	{
		// Ends the quote, adds an escaped quote, then reopens it. For example, it's becomes
		// it'\''s.
		return str.replace("'", "'\\''");
	}
	
	private static void sendDirectoryToRemote(SCPFile dir, InputStream in, OutputStream out) 
		throws GeneralException
	{ 
		// SCP directory header: mode, a length of 0, then the name. It must be balanced by the "E"
		// line sent below.
		String command="D0755" + ' ' + '0' + ' ' + dir.getRemoteName() + '\n';
		
		try
		{
			out.write(command.getBytes());
			out.flush();
			
			IOUtils.waitForSSHAck(in);
	
			//now send each child file/directory under the directory given
			for(SCPFile file : dir.getChildFiles())
			{
				sendFileToRemote(file, in, out);
			}
			
			for(SCPFile directory : dir.getChildDirs())
			{
				sendDirectoryToRemote(directory, in, out);	
			}
			
			// Now off the directory!
			out.write("E\n".getBytes());
			out.flush();
			
			IOUtils.waitForSSHAck(in);
		}
		catch(IOException ioe)
		{
			throw new GeneralException(ioe);
		}
	}
	
	private static void sendFileToRemote(SCPFile localFile, InputStream in, OutputStream out) 
		throws GeneralException
	{
		Log.debug("SSHUtils.sendFileToRemote() : sending file [" + localFile.getFile() + "]");
		
        long filesize = localFile.getFile().length();
        
        // SCP file header. Exactly filesize bytes must follow it, so the size is read once, before
        // the content.
        String command = "C0644" + ' ' + filesize + ' ' + localFile.getRemoteName() + '\n' ;
        
        FileInputStream fis = null;
        
        try
        {
			out.write(command.getBytes());
	        out.flush();
	        
	        IOUtils.waitForSSHAck(in);
	        
	        fis = new FileInputStream(localFile.getFile());
	        
	        byte[] buf = new byte[BUFFER_SIZE];
	        
	        for(int len = fis.read(buf, 0, buf.length); len > -1; len = fis.read(buf, 0, buf.length))
	        {
	          out.write(buf, 0, len);
	        }
	        
	        out.flush();
	        
	        // A zero byte marks the end of the file content; the remote side's acknowledgement
	        // then confirms the file.
	        IOUtils.sendSSHAck(out);
	        IOUtils.waitForSSHAck(in);
        }
        catch(Exception e)
        {
        	throw new GeneralException(e);
        }
        finally
        {
        	FileUtil.close(fis);
        }
	}
	
	private static Session getSession(String server, String user, String password, 
			Integer port, Integer timeout) throws GeneralException
	{
		try
		{
			JSch jsch = new JSch();
			// Host keys are read from ~/.ssh/known_hosts of the user running the JVM.
			jsch.setKnownHosts(new File(System.getProperty("user.home"), 
					".ssh" + File.separator + "known_hosts").getPath());
		    Session session = jsch.getSession(user, server, port); 
		    session.setPassword(password);
		    session.setConfig(config);
		    
		    if(null != timeout)
		    {
		    	session.connect(timeout);
		    }
		    else
		    {
		    	session.connect();
		    }
		    
		    return session;
		} 
		catch(JSchException e)
		{
			throw new GeneralException(e);
		}
	}
	
	private static ChannelExec getExecChannel(Session session, String cmd) throws GeneralException
	{
		try
		{
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
		    channel.setCommand(cmd);
		    
		    return channel;
		} 
		catch(JSchException e)
		{
			throw new GeneralException(e);
		}
	}
	
	/**
	 * Either one may be null when a failure happened before it was created. The channel is closed
	 * before its session.
	 */
	private static void disconnect(Session session, Channel channel)
	{
		if(channel != null)
		{
			channel.disconnect();
		}
		
		if(session != null)
		{
			session.disconnect();
		}
	}
}
