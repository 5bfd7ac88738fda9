/*
 * Compresses whatever a servlet writes, through either getOutputStream or getWriter, into one
 * GZIPOutputStream laid over the real response stream. That stream and the gzip headers are
 * created on first use, so a response that writes nothing gets neither. The caller must call
 * finishResponse after the chain returns; flushBuffer only flushes and leaves the stream open.
 */
package org.elroro.web.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper used by {@link GZIPFilter}: the body is written gzip-compressed with
 * <code>Content-Encoding: gzip</code>; {@link #finishResponse()} completes the stream.
 */
public class GZIPResponseWrapper extends HttpServletResponseWrapper {
	private GZIPOutputStream gzip;
	private ServletOutputStream stream;
	private PrintWriter writer;

	public GZIPResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * Content-Encoding is set before the underlying stream is taken, because headers cannot change
	 * once the response is committed.
	 */
	private GZIPOutputStream gzip() throws IOException {
		if (gzip == null) {
			HttpServletResponse response = (HttpServletResponse) getResponse();
			response.setHeader("Content-Encoding", "gzip");
			response.addHeader("Vary", "Accept-Encoding");
			gzip = new GZIPOutputStream(response.getOutputStream());
		}
		return gzip;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// The servlet rules allow only one of the stream and the writer per response.
		if (writer != null) {
			throw new IllegalStateException("getWriter() has already been called");
		}
		if (stream == null) {
			final GZIPOutputStream out = gzip();
			stream = new ServletOutputStream() {
				public void write(int b) throws IOException {
					out.write(b);
				}
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}
				public boolean isReady() {
					return true;
				}
				public void setWriteListener(WriteListener listener) {
				}
			};
		}
		return stream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (stream != null) {
			throw new IllegalStateException("getOutputStream() has already been called");
		}
		if (writer == null) {
			// Setting the reported encoding back on the response fixes the charset, so the bytes
			// the writer encodes match what the client is told.
			setCharacterEncoding(getCharacterEncoding());
			writer = new PrintWriter(new OutputStreamWriter(gzip(), getCharacterEncoding()));
		}
		return writer;
	}

	@Override
	public void setContentLength(int len) {
		// the compressed length differs
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		if (gzip != null) {
			gzip.flush();
		}
	}

	/** Completes the compressed body. */
	public void finishResponse() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		if (gzip != null) {
			// finish writes the gzip trailer; without it the client receives a truncated stream.
			gzip.finish();
			gzip.flush();
		}
	}
}
