package ch.schiller.semaserver.util;

public class ServerConnectionConfig {

	private String baseUrl = "http://localhost:8080";

	/**
	 * @return the server's base URL
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @param baseUrl the server's base URL, such as {@code http://localhost:8080}
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
