package ch.schiller.semaserver.util.impl;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

public class HttpClientFactory {

	/**
	 * @return a new JAX-RS client
	 */
	public Client createClient() {
		return ClientBuilder.newClient();
	}
}
