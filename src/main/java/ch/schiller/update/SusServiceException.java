/*
 * Unchecked exception for failed update-server requests, downloads and checks.
 */
package ch.schiller.update;

public class SusServiceException extends RuntimeException {
	public SusServiceException(String message) {
		super(message);
	}

	public SusServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
