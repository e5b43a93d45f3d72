package ch.schiller.updater.model.manifest;

import ch.schiller.updater.model.image.Image;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A version of an application with the images it is composed of.
 */
@XmlRootElement(name = "manifest")
@XmlAccessorType(XmlAccessType.FIELD)
public class Manifest {

	private String applicationId;
	private long versionId;
	private Long supportedHardwareIdMin;
	private Long supportedHardwareIdMax;
	@XmlElement(name = "image")
	private List<Image> images = new ArrayList<>();

	/**
	 * @return the application id
	 */
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * @return the version id
	 */
	public long getVersionId() {
		return versionId;
	}

	/**
	 * @return the lowest supported hardware id, or null if there is none
	 */
	public Long getSupportedHardwareIdMin() {
		return supportedHardwareIdMin;
	}

	/**
	 * @return the highest supported hardware id, or null if there is none
	 */
	public Long getSupportedHardwareIdMax() {
		return supportedHardwareIdMax;
	}

	/**
	 * @return the images of this version
	 */
	public List<Image> getImages() {
		return images;
	}
}
