package ch.schiller.update;

import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Manifest;
import ch.schiller.updater.model.manifest.Manifestlist;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ParametersAreNonnullByDefault
public class ManifestService extends AbstractSusService {

	private static final String RESOURCE_HID = "hid";
	private static final String NO_HARDWARE_INDEX = "0";
	private static final String RESOURCE_MANIFEST = "manifest";
	private static final String RESOURCE_VERSION = "v1";
	private static final String RESOURCE_IMAGE = "image";
	private static final String NO_HARDWARE_VERSION_CHECK = "0";

	/**
	 * Get all manifests of all images an application is composed of.
	 */
	public List<Manifest> getManifests( String applicationId ) {
		try {
			Manifestlist manifestlist =	getServerConnection().getData( EServerInterfaceType.Public,
						RESOURCE_MANIFEST + "/" + applicationId + '/' + RESOURCE_HID + '/'
																	  + NO_HARDWARE_INDEX,
						RESOURCE_VERSION, Manifestlist.class);
			if ( manifestlist == null )
				return Collections.emptyList();

			return manifestlist.getManifests();
		} catch (WebServiceException ex ) {
			if ( ex.getStatusCode() == 404 )
				return Collections.emptyList();

			throw new SusServiceException(String.format( "Get manifest list failed for application id %s", applicationId ), ex);
		}
	}

	/**
	 * Checks if the specified version for given applid is up to date.
	 * If so, null is returned. Otherwise the manifest of the latest version is returned.
	 * Note this method will not check for hardware specific applids.
	 *
	 * @param applicationId the application id
	 * @param versionId the version id of the currently installed application
	 * @return null if up to date, otherwise the manifest of the latest version
	 * @throws SusServiceException if an error occurred while requesting manifest from server.
	 */
	public Manifest isVersionUpToDate( String applicationId, long versionId ) {
		return isVersionUpToDate( applicationId, versionId, NO_HARDWARE_VERSION_CHECK);
	}

	public Manifest isVersionUpToDate( String applicationId, long versionId, @Nullable String hwID ) {
		String hardwareId = hwID == null ? NO_HARDWARE_VERSION_CHECK : hwID;
		try {
			String resource = RESOURCE_MANIFEST + "/" + applicationId + "/" + hardwareId + "/" + versionId;
			WebTarget getResource = getServerConnection().getWebTarget(EServerInterfaceType.Public, resource, RESOURCE_VERSION);
			try (Response response = getResource.request(MediaType.APPLICATION_XML_TYPE).get()) {
				if ( response == null )
					throw new SusServiceException( "No response from sema server");

				switch (response.getStatus()) {
					case 200:
					case 404:
						return null;
					case 409:
						return response.readEntity(Manifest.class);
					default:
						throw new SusServiceException("Error checking if version is up to date. Reason: " + response.readEntity(String.class));
				}
			}
		} catch( SusServiceException ex ) {
			throw ex;
		} catch (Exception ex) {
			throw new SusServiceException( "Error checking if version is up to date", ex);
		}
	}

	/**
	 * Downloads the image and store in temporary directory
	 *
	 * @param applicationId the appplication id to download the image
	 * @param versionId the verison id of the image of the application to download
	 * @param image the image to donwload
	 * @param signatureValidationEnabled  true if signature should be validated on download; false otherwise
	 * @return the path of the downloaded image
	 */
	public Path downloadImage(String applicationId, long versionId, Image image, boolean signatureValidationEnabled, @Nullable IProgressListener progressListener) {
		try {
			return downloadImage( applicationId, versionId, image, Files.createTempDirectory(UUID.randomUUID().toString()),signatureValidationEnabled, progressListener);
		} catch (IOException e) {
			String message = MessageFormat.format( getBundle().getString("ManifestService.ErrorDownloadingImage.CannotCreateTempDirectory"),
												   image.getFile());
			throw new SusServiceException( message, e);
		}
	}

	/**
	 * Downloads the image
	 *
	 * @param applicationId the appplication id to download the image
	 * @param versionId the verison id of the image of the application to download
	 * @param image the image to donwload
	 * @param targetDir the target directory to store the downloaded image in
	 * @return the path of the downloaded image
	 */
	public Path downloadImage( String applicationId, long versionId, Image image, Path targetDir, boolean signatureValidationEnabled, @Nullable IProgressListener progressListener) {
		WebTarget webTarget = getServerConnection().getWebTarget( EServerInterfaceType.Public,
																  RESOURCE_IMAGE + "/" + applicationId + "/" + versionId + '/'+ image.getFile(),
																  RESOURCE_VERSION);
		return downloadImage( webTarget, image, resolveInside( targetDir, image.getFile()), signatureValidationEnabled, progressListener);
	}

	private static Path resolveInside( Path baseDir, String fileName) {
		Path base = baseDir.toAbsolutePath().normalize();
		Path resolved = base.resolve( fileName).normalize();
		if ( !resolved.startsWith( base) || resolved.equals( base) )
			throw new SusServiceException( "Image file name " + fileName + " is not within target directory " + baseDir);
		return resolved;
	}
}
