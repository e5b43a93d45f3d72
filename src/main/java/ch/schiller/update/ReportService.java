package ch.schiller.update;

import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.report.Report;
import ch.schiller.updater.model.report.Reportlist;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReportService extends AbstractSusService {

	private static final String RESOURCE_REPORT = "report";
	private static final String RESOURCE_VERSION = "v1";
	private static final String RESOURCE_IMAGE = "image";

	private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);

	/**
	 * Get all reports by given application id.
	 * It will return only the latest versions of each report associated with given application id.
	 */
	public Collection<Report> getAllReports( String applicationId ) {
		LOGGER.debug("REST: get all reports by application id {}", applicationId);
		try {
			Reportlist reportList =	getServerConnection().getData(EServerInterfaceType.Public,
						RESOURCE_REPORT + "/" + applicationId, RESOURCE_VERSION, Reportlist.class);
			if ( reportList == null )
				return Collections.emptyList();

			return reportList.getReports();
		} catch (WebServiceException ex ) {
			if ( ex.getStatusCode() == 404 )
				return Collections.emptyList();

			throw new WebServiceException(String.format( "Get report list failed for application id %s", applicationId ), ex.getStatusCode(), ex);
		}
	}

	/**
	 * Get report by given application id, report name and version id.
	 */
	public Report getReport( String applicationId, String reportName, long versionId ) {
		LOGGER.debug("REST: get report by application id {}, report name {} and version id {}", applicationId, reportName, versionId);
		try {
			return getServerConnection().getData(EServerInterfaceType.Public,
						RESOURCE_REPORT + '/' + applicationId + '/' + reportName + '/' + versionId, RESOURCE_VERSION, Report.class);
		} catch (WebServiceException ex ) {
			if ( ex.getStatusCode() == 404 )
				return null;

			throw new WebServiceException(String.format( "Get report failed for application id %s, report name %s, version id %s", applicationId, reportName, versionId ), ex.getStatusCode(), ex);
		}
	}

	/**
	 * Checks if the specified version for given applid is up to date.
	 * If so, null is returned. Otherwise the report of the latest version is returned.
	 *
	 * @param applicationId the application id
	 * @param softwareId the software id
	 * @param reportName the report name
	 * @param versionId the version id of the currently installed application
	 * @return null if up to date, otherwise the report of the latest version
	 * @throws SusServiceException if an error occurred while requesting report from server.
	 */
	public Report isVersionUpToDate( String applicationId, long softwareId, String reportName, long versionId ) {
		try {
			String resource = RESOURCE_REPORT + '/' + applicationId + '/' + softwareId + '/' + reportName + '/' + versionId;
			WebTarget getResource = getServerConnection().getWebTarget(EServerInterfaceType.Public, resource, RESOURCE_VERSION);
			try (Response response = getResource.request(MediaType.APPLICATION_XML_TYPE).get()) {
				if ( response == null )
					throw new SusServiceException( "No response from sema server");

				switch (response.getStatus()) {
					case 200:
					case 404:
						return null;
					case 409:
						return response.readEntity(Report.class);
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
	 * Downloads the image and store in image location
	 *
	 * @param applicationId the appplication id to download the image
	 * @param versionId the verison id of the image of the application to download
	 * @param image the image to donwload
	 * @param imageLocation the target file to store the downloaded image in
	 * @return true if the image was downloaded; false otherwise
	 */
	public boolean downloadImage(String applicationId, String reportName, long versionId, Image image, Path imageLocation) {
		try {
			WebTarget webTarget = getServerConnection().getWebTarget( EServerInterfaceType.Public,
					RESOURCE_REPORT + '/' + RESOURCE_IMAGE + '/' + applicationId + '/' + reportName + '/' + versionId + '/' + image.getFile(),
					RESOURCE_VERSION);
			return downloadImage(webTarget, image, imageLocation, false, null) != null;
		} catch (Exception ex) {
			LOGGER.error("Error while downloading report image", ex);
			return false;
		}
	}
}
