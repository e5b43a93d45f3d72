package ch.schiller.updater.model.image;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An image file with its MD5 hash (32 lower-case hex digits) and its Base64 RSA signature.
 */
@XmlRootElement(name = "image")
@XmlAccessorType(XmlAccessType.FIELD)
public class Image {

	private String file;
	private String hash;
	private String signature;

	/**
	 * @return the image's file name
	 */
	public String getFile() {
		return file;
	}

	/**
	 * @return the MD5 hash of the file in hex digits
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * @return the Base64 signature of the file, may be empty
	 */
	public String getSignature() {
		return signature;
	}
}
