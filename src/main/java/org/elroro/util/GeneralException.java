package org.elroro.util;

/**
 * General checked exception thrown by the utility classes, carrying a message, a cause, or both.
 */
public class GeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeneralException(String message) {
		super(message);
	}

	public GeneralException(Throwable cause) {
		super(cause);
	}

	public GeneralException(String message, Throwable cause) {
		super(message, cause);
	}
}
