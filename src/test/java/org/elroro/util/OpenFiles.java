package org.elroro.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Whether this JVM holds a file open (/proc/self/fd), and open connections to a port (Linux). */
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

	/** Established TCP connections on this machine to the port, from /proc/net/tcp and tcp6. */
	public static int connectionsTo(int port) throws IOException {
		int count = 0;
		for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] f = line.trim().split("\\s+");
				if (f.length > 3 && f[2].endsWith(String.format(":%04X", port)) && "01".equals(f[3])) {
					count++;
				}
			}
		}
		return count;
	}
}
