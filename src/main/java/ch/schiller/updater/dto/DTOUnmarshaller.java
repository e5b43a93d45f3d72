package ch.schiller.updater.dto;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

public final class DTOUnmarshaller {

	private DTOUnmarshaller() {}

	/**
	 * Reads an object of the given class from XML.
	 *
	 * @throws JAXBException if the XML can't be read as that class
	 */
	public static <T> T unmarshal(Class<T> type, InputStream in) throws JAXBException {
		return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StreamSource(in), type).getValue();
	}
}
