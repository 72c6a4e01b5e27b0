package com.vallator.concurrent.exception;

/**
 * 
 * A RuntimeException extender thrown when a Back Pressure event occurs.
 *
 */
public class BackPressureInterrupted extends RuntimeException {

	/**
	 * Class constructor.
	 */
	public BackPressureInterrupted() {
		// Both the plain and the message form leave suppression on and the stack trace writable.
		super();
	}

	/**
	 * Class constructor.
	 * @param message Message to pass to super.
	 */
	public BackPressureInterrupted(String message) {
		super(message);
	}

	/**
	 * Class constructor.
	 * @param message Message to pass to super.
	 * @param cause Cause to pass to super.
	 */
	public BackPressureInterrupted(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Class constructor.
	 * @param cause Cause to pass to super.
	 */
	public BackPressureInterrupted(Throwable cause) {
		super(cause);
	}

	/**
	 * Class constructor.
	 * @param message Message to pass to super.
	 * @param cause Cause to pass to super.
	 * @param enableSuppression Boolean value to pass to super.
	 * @param writableStackTrace Boolean value to pass to super.
	 */
	public BackPressureInterrupted(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		// Passing false for enableSuppression drops added suppressed exceptions, and false for
		// writableStackTrace skips filling the stack trace, which makes each instance cheaper to
		// build.
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
