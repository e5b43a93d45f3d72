package ch.schiller.semaserver.util.impl;

import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.util.Locale;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status.Family;

/**
 * Reads the resources of a server at {@code {baseUrl}/{type}/{version}/{resource}}.
 */
public class ServerConnection {

	private final Client client;
	private ServerConnectionConfig config;

	public ServerConnection(HttpClientFactory clientFactory, ServerConnectionConfig config) {
		this.client = clientFactory.createClient();
		this.config = config;
	}

	/**
	 * @param config the server to talk to from now on
	 */
	public void setServerConnectionConfig(ServerConnectionConfig config) {
		this.config = config;
	}

	/**
	 * @return the target {@code {baseUrl}/{type in lower case}/{version}/{resource}}
	 */
	public WebTarget getWebTarget(EServerInterfaceType type, String resource, String version) {
		return client.target(config.getBaseUrl())
				.path(type.name().toLowerCase(Locale.ROOT))
				.path(version)
				.path(resource);
	}

	/**
	 * @return the resource's XML body read as the given class
	 * @throws WebServiceException if the server answers with another status than 2xx
	 */
	public <T> T getData(EServerInterfaceType type, String resource, String version, Class<T> dataClass) {
		return get(type, resource, version, MediaType.APPLICATION_XML_TYPE, dataClass);
	}

	/**
	 * @return the resource's body as text
	 * @throws WebServiceException if the server answers with another status than 2xx
	 */
	public String getPlainText(EServerInterfaceType type, String resource, String version) {
		return get(type, resource, version, MediaType.TEXT_PLAIN_TYPE, String.class);
	}

	private <T> T get(EServerInterfaceType type, String resource, String version, MediaType mediaType, Class<T> dataClass) {
		WebTarget target = getWebTarget(type, resource, version);
		try (Response response = target.request(mediaType).get()) {
			if ( response.getStatusInfo().getFamily() != Family.SUCCESSFUL )
				throw new WebServiceException("GET " + target.getUri() + " failed with HTTP status " + response.getStatus(), response.getStatus());
			return response.readEntity(dataClass);
		}
	}
}
