package ch.schiller.updater.model.report;

import ch.schiller.updater.model.image.Image;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A version of a report of an application with its images.
 */
@XmlRootElement(name = "report")
@XmlAccessorType(XmlAccessType.FIELD)
public class Report {

	private String name;
	private long versionId;
	@XmlElement(name = "image")
	private List<Image> images = new ArrayList<>();

	/**
	 * @return the report's name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the version id
	 */
	public long getVersionId() {
		return versionId;
	}

	/**
	 * @return the images of this version
	 */
	public List<Image> getImages() {
		return images;
	}
}
