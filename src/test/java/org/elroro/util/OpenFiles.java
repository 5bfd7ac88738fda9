package org.elroro.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Whether this JVM holds a file open, read from the links under /proc/self/fd (Linux). */
public final class OpenFiles {
	private OpenFiles() {
	}

	public static boolean isOpen(File file) throws IOException {
		Path target = file.getCanonicalFile().toPath();
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					if (Files.readSymbolicLink(fd).equals(target)) {
						return true;
					}
				} catch (IOException closedMeanwhile) {
					// not open any more
				}
			}
		}
		return false;
	}
}
