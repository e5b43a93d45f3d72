/*
 * Unchecked exception that keeps the HTTP status of a failed server answer beside its message and
 * optional cause.
 */
package ch.schiller.semaserver.util.exception;

public class WebServiceException extends RuntimeException {

	private final int statusCode;

	public WebServiceException(String message, int statusCode) {
		this(message, statusCode, null);
	}

	public WebServiceException(String message, int statusCode, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	/**
	 * @return the HTTP status of the server's answer
	 */
	public int getStatusCode() {
		return statusCode;
	}
}
