/*
 * JAXB model of a manifestlist root whose repeated manifest elements fill the list. The list
 * starts empty, so a root without manifests gives an empty list.
 */
package ch.schiller.updater.model.manifest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "manifestlist")
@XmlAccessorType(XmlAccessType.FIELD)
public class Manifestlist {

	@XmlElement(name = "manifest")
	private List<Manifest> manifests = new ArrayList<>();

	/**
	 * @return the manifests of the list
	 */
	public List<Manifest> getManifests() {
		return manifests;
	}
}
