package org.elroro.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * This class gathers utility methods for working with subversion.
 **/
public class SubversionUtils
{
    /**
     * Cache of connections keyed by URL alone, so the credentials given on the first call for a
     * URL are kept for every later call with that URL. Access goes only through the synchronized
     * getRepository.
     */
    private static HashMap<String, SVNRepository> repositories = new HashMap<String, SVNRepository>();

    static
    {
        // Registers the http and https protocols with SVNKit. Otherwise
        // SVNRepositoryFactory.create cannot open those URLs.
        DAVRepositoryFactory.setup();
    }

    /**
     * The subversion operations
     */
    public static enum Operation { A, M, D };

    /**
     * This method returns a list of all the revisions in the given repository.
     * @param url        The url of the repository (cannot be null)
     * @param username   The username if required (null if not necessary)
     * @param password   The password if required (null if not necessary)
     * @param forUser    Filter to revisions created by this user (null if no filter required)
     * @param limit      The maximum number of results to return (0 for no limit)
     * @return An array of revisions (maybe empty but never null)
     * @throws GeneralException if unable to retrieve the revisions if error
     */
    public static Revision[] getRevisions(String url, String username, String password, String forUser, int limit) throws GeneralException
    {
        Vector<Revision> revisions = new Vector<Revision>();

        try
        {
            // get connection as specified
    		SVNRepository repository = SubversionUtils.getRepository(url, username, password);

    		// retrieve history from head backwards
            long latestRevision = repository.getLatestRevision();
            // A limit of 0 becomes the head revision number, e.g. head 120 gives limit 120. The
            // limit counts matching revisions, not revisions visited, so a user filter may scan
            // back to revision 1. Revision 0 is never read.
            if (limit == 0) limit = (int) latestRevision;
            Log.console("SubversionUtils.getRevisions() : retrieve revisions for url [" + url + "]. Latest revision is " + latestRevision);
    		// Walks from head downwards with one log request per revision, so results are newest
    		// first.
    		while (latestRevision > 0 && revisions.size() < limit)
    		{
    		    Revision rev = SubversionUtils.getRevision(url, username, password, latestRevision);
                if (rev != null)
                {
                    // An empty filter accepts all. A revision with no author never matches a
                    // non-empty filter.
                    if (StringUtil.isEmpty(forUser) || forUser.equals(rev.getUser()))
                    {
                        revisions.add(rev);
                    }
                }
                latestRevision--;
    		}
        }
        catch (SVNException se)
        {
            throw new GeneralException(se);
        }

        return revisions.toArray(new Revision[0]);
    }

    /**
     * Returns revisions, newest first, whose changed paths include one of the names, matched
     * exactly as the log reports them. Returns null, not an empty array, when filenames is null or
     * empty.
     */
    public static Revision[] getFileRevisions(String url, String username, String password, String[] filenames, int limit)
        throws GeneralException
    {
        // easy part
        if (ArrayUtils.isEmpty(filenames)) return null;

        // loop
        Vector<Revision> revisions = new Vector<Revision>();
        try
        {
            SVNRepository repository = SubversionUtils.getRepository(url, username, password);
            long latestRevision = repository.getLatestRevision();
            if (limit == 0) limit = (int) latestRevision;
            Log.console("SubversionUtils.getFileRevisions() : retrieve " + filenames.length + " file(s). Latest is " + latestRevision);
            while (latestRevision > 0 && revisions.size() < limit)
            {
                Revision rev = getRevision(url, username, password, latestRevision);
                if (rev != null)
                {
                    for (RevisionFile rfile : rev.getFiles())
                    {
                        if (StringUtil.contains(filenames, rfile.getName()))
                        {
                            revisions.add(rev);
                            // Stops after the first match so a revision touching several listed
                            // files is added once.
                            break;
                        }
                    }
                }
                latestRevision--;
            }
        }
        catch (SVNException se)
        {
            throw new GeneralException(se);
        }

        return revisions.toArray(new Revision[0]);
    }

    /**
     * This method returns a list of all revision information for those numbers specified.
     * @param url       The url (cannot be null)
     * @param username  The username if necessary
     * @param password  The password if necessary
     * @param revisions The revisions to retrieve
     * @return List of revisions (null if revisions is null - will not pick up null objects)
     * @throws GeneralException if unable to retrieve revisions
     */
    public static Revision[] getRevisions(String url, String username, String password, Long[] revisions) throws GeneralException
    {
        if (revisions == null) return null;

        Vector<Revision> results = new Vector<Revision>(revisions.length);

        for (Long revision : revisions)
        {
            if (revision != null)
            {
                // A revision that getRevision cannot find is still added, as a null element.
                results.add(getRevision(url, username, password, revision));
            }
        }

        return results.toArray(new Revision[0]);
    }

    /**
     * This method returns information around a specific revision.
     * @return null if revision does not exist.
     * @throws GeneralException if unable to contact subversion
     */
    public static Revision getRevision(String url, String username, String password, long revision) throws GeneralException
    {
        SVNRepository repository = null;
        Collection logs = null;

        // retrieve the logs for this revision
        try
        {
            // retrieve single revision
            repository = SubversionUtils.getRepository(url, username, password);
            // Asks for changed paths so getChangedPaths is filled. Passing no handler makes SVNKit
            // return the entries as a collection.
            logs = repository.log(new String[] { "" }, null, revision, revision, true, true);
        }
        catch (SVNException se)
        {
            throw new GeneralException(se);
        }

        // check only a single result was found
        if (logs.size() != 1) return null;
        // Reached only when exactly one log entry came back.
        SVNLogEntry svnlog = (SVNLogEntry) logs.iterator().next();

        // build resulting structures
        Vector<RevisionFile> files = new Vector<RevisionFile>();
        Map paths = svnlog.getChangedPaths();
        for (Object key : svnlog.getChangedPaths().keySet())
        {
            SVNLogEntryPath path = (SVNLogEntryPath) paths.get(key);
            Operation op = convertOp(path.getType());
            files.add(new RevisionFile(key.toString(), op));
        }

        // The date is kept as Date.toString text, in the JVM's default time zone.
        return new Revision(svnlog.getRevision(), files.toArray(new RevisionFile[0]), svnlog.getAuthor(), svnlog.getMessage(), svnlog.getDate().toString());
    }

    /**
     * This method checks out the given files and returns an array containing references to where the files were downloaded.
     * This method will accept both directories and files.
     * @param url           The url pointing to the repository (cannot be null)
     * @param username      The username if required
     * @param password      The password if required
     * @param relativeFiles The file paths of the files to check out (cannot be null)
     * @param directory     The directory to download the files into (cannot be null, must exist)
     * @return An array of checkout files (not null but maybe empty)
     * @throws GeneralException if anything happens
     */
    public static RevisionCheckoutFile[] checkOutFiles(String url, String username, String password, String[] relativeFiles, File directory, long revision) throws GeneralException
    {
        Vector<RevisionCheckoutFile> files = new Vector<RevisionCheckoutFile>();

        try
        {
            SVNRepository repos = SubversionUtils.getRepository(url, username, password);
            // The first path missing at the revision aborts the whole call. Files already written
            // stay on disk.
            for (String relative : relativeFiles)
            {
                // check if file exists
                SVNDirEntry info = repos.info(relative, revision);
                if (info == null)
                {
                    throw new GeneralException("SubversionUtils.checkOutFiles() : file [" + relative + "] does not exist at revision " + revision);
                }

                // download file or directory
                File next = null;
                String base = directory.getAbsolutePath();
                if (info.getKind().equals(SVNNodeKind.DIR))
                {
                    next = checkOutDirectory(repos, base, relative, null, revision, username, password);
                }
                else
                {
                    next = checkOutFile(repos, base, relative, null, revision);
                }

                // add result
                files.add(new RevisionCheckoutFile(relative, next));
            }
        }
        catch (Exception e)
        {
            // Also catches the GeneralException from the missing-file check, which is wrapped a
            // second time.
            throw new GeneralException(e);
        }

        return files.toArray(new RevisionCheckoutFile[0]);
    }

    /**
     * This method is called recursively to download an entire directory to a local directory.
     * @param baseDir         The base directory to download to
     * @param relativePath    The name of the relative path
     * @param replaceRegex    Maybe null, an array of 2 strings to replace 1st with 2nd in files and directories with (right BEFORE creating the file locally)
     * @return the top-level directory being downloaded to (not null)
     */
    private static File checkOutDirectory(SVNRepository repository, String baseDir, String relativePath, String[] replaceRegex, Long revision, String username, String password) throws SVNException, IOException
    {
        Vector<SVNDirEntry> results = new Vector<SVNDirEntry>();
        SVNProperties props = new SVNProperties();
        // Also fills props with the directory's properties, which is where svn:externals is read
        // from.
        repository.getDir(relativePath, revision, props, results);

        for (SVNDirEntry direntry : results)
        {
            String path = relativePath + "/" + direntry.getRelativePath();
            // Recursion keeps the same baseDir, so the local tree mirrors repository paths below
            // it.
            if (direntry.getKind().equals(SVNNodeKind.DIR))
            {
                checkOutDirectory(repository, baseDir, path, replaceRegex, revision, username, password);
            }
            else
            {
                checkOutFile(repository, baseDir, path, replaceRegex, revision);
            }
        }

        // rather than naming this after the end of the relativePath (which may point to a single file), let's announce the top-level directory
        File result = resolveLocalFile(baseDir, relativePath);
        if (!result.exists())
        {
            // Needed for empty directories, which have no files to create their parents.
            result.mkdirs();
        }

        // handle sub-externals
        processExternals(props.getStringValue("svn:externals"), result.getAbsolutePath(), username, password);

        return result;
    }

    private static File checkOutFile(SVNRepository repository, String baseDir, String relativePath, String[] replaceRegex, Long revision) throws IOException, SVNException
    {
        FileOutputStream fos = null;
        String realPath = relativePath;
        if (replaceRegex != null && replaceRegex.length == 2)
        {
            realPath = relativePath.replaceFirst(replaceRegex[0], replaceRegex[1]);
        }

        try
        {
            File next = resolveLocalFile(baseDir, realPath);
            // Files are written before their directory is created at the end of checkOutDirectory,
            // so parents are made here.
            next.getParentFile().mkdirs();
            fos = new FileOutputStream(next);
            // The repository is read with the original relativePath. Only the local target uses
            // the renamed realPath.
            repository.getFile(relativePath, revision, null, fos);
            fos.flush();
            // Closing here reports a close failure to the caller. The finally block covers
            // failures from getFile.
            fos.close();
            return next;
        }
        finally
        {
            FileUtil.close(fos);
        }
    }

    /**
     * Builds the local file for a repository path below the given base directory.
     * @throws IOException if the path resolves to a location outside the base directory
     */
    private static File resolveLocalFile(String baseDir, String relativePath) throws IOException
    {
        File local = new File(baseDir + File.separator + relativePath);
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = local.getCanonicalPath();
        // A root base such as "/" already ends with the separator, so it is not doubled.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // Canonical paths resolve ".." and symbolic links. Comparing against base plus separator
        // stops a base of /a/base from accepting /a/base2. A path resolving to the base itself is
        // allowed.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
        {
            throw new IOException("SubversionUtils : path [" + relativePath + "] resolves outside of [" + baseDir + "]");
        }
        return local;
    }

    private static void processExternals(String value, String baseDir, String username, String password) throws SVNException, IOException
    {
        if (StringUtil.isEmpty(value)) return;
        for (String external : value.split("\n"))
        {
            // Only lines of exactly two space-separated tokens, "name location", are processed.
            // Lines with more tokens, such as those carrying a revision option, are ignored.
            String[] keys = external.split(" ");
            if (keys.length == 2)
            {
                // keys[0] = external name
                // keys[1] = external location; the newer format gives "location name"
                if (keys[1].indexOf('/') < 0)
                {
                    keys = new String[] { keys[1], keys[0] };
                }
                String relative = keys[1].substring(keys[1].lastIndexOf('/') + 1);
                keys[1] = keys[1].substring(0, keys[1].lastIndexOf('/'));

                // get repository for external
                SVNRepository repos = getRepository(keys[1], username, password);
                // The first element is used as a regular expression, so characters such as '.' in
                // the folder name act as pattern characters. Only the local path is renamed from
                // the last path segment to the external's name.
                String[] regex = new String[] { relative, keys[0] };
                // Externals are always fetched at the head revision of their own repository, not
                // at the revision requested by the caller. They use the same credentials.
                checkOutDirectory(repos, baseDir, relative, regex, repos.getLatestRevision(), username, password);
            }
        }

    }

    /**
     * This class indicates the details for a revision in subversion
     */
    public static class Revision
    {
        private String comment;
        private String date;
        private RevisionFile[] files;
        private Long number;
        private String user;

        /**
         * Default Revision
         * @param number   The revision number
         * @param files    The files added to this revision
         * @param user     The username that committed the revision
         * @param comment  The comment used when committing the revision
         * @param date     The date of the revision
         */
        public Revision(Long number, RevisionFile[] files, String user, String comment, String date)
        {
            this.comment = comment;
            this.date = date;
            this.files = files;
            this.number = number;
            this.user = user;
        }

        /**
         * @return the comment
         */
        public String getComment()
        {
            return this.comment;
        }
        /**
         * @return the date
         */
        public String getDate()
        {
            return this.date;
        }
        /**
         * @return the files
         */
        public RevisionFile[] getFiles()
        {
            return this.files;
        }
        /**
         * @param files the files to set
         */
        public void setFiles(RevisionFile[] files)
        {
            this.files = files;
        }
        /**
         * @return the number
         */
        public Long getNumber()
        {
            return this.number;
        }
        /**
         * @return the user
         */
        public String getUser()
        {
            return this.user;
        }
    }

    /**
     * This class encapsulates the files within a revision
     */
    public static class RevisionFile
    {
        private String name;
        private SubversionUtils.Operation operation;

        public RevisionFile(String name, SubversionUtils.Operation op)
        {
            this.name = name;
            this.operation = op;
        }

        /**
         * @return the name
         */
        public String getName()
        {
            return this.name;
        }

        /**
         * @return the operation
         */
        public SubversionUtils.Operation getOperation()
        {
            return this.operation;
        }
    }

    public static class RevisionCheckoutFile extends RevisionFile
    {
        private File file;

        public RevisionCheckoutFile(String name, File file)
        {
            // A checked-out file carries no operation, so getOperation returns null.
            super(name, null);
            this.file = file;
        }

        public File getFile()
        {
            return this.file;
        }
    }

    // private methods

	/**
	 * This method will return the SVNRepository object identifying the domain.
	 */
	private static synchronized SVNRepository getRepository(String url, String username, String password) throws SVNException
	{
	    // only create once for each url and account
	    String key = url + '\n' + username + '\n' + password;
	    if (SubversionUtils.repositories.get(key) != null)
	    {
	        return SubversionUtils.repositories.get(key);
	    }

		// create & init repository
	    Log.console("SubversionUtils.getRevisions() : repository url [" + url + "] auth user [" + username + "] password [****]");
		SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
		// Null username and password are passed through as given.
		ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(username, password);
		repository.setAuthenticationManager(authManager);

		SubversionUtils.repositories.put(key, repository);

		return repository;
	}

	/**
	 * This method converts a character revision area into an enumeration.
	 * @param op                        The SVN character o operation
	 * @return The operation enumeration
	 */
	private static SubversionUtils.Operation convertOp(char op)
	{
		switch (op)
		{
			case 'A':
				return SubversionUtils.Operation.A;
			case 'M':
			    return SubversionUtils.Operation.M;
			case 'D':
				return SubversionUtils.Operation.D;
			// Any other action letter, such as 'R', is reported as M.
			default:
				return SubversionUtils.Operation.M;
		}
	}
}
