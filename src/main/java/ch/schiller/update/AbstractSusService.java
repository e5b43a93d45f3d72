/*
 * Provides the shared base for the update-server clients, which share one server connection and a
 * message bundle. isServerReachable checks the server with an echo request, and downloadImage
 * streams an image response to disk. The download verifies an MD5 hash and, if enabled, an RSA
 * signature over the same bytes. It deletes the file when any check or write fails. Subclasses
 * build the web target and destination path and then call downloadImage.
 */
package ch.schiller.update;

import ch.schiller.commons.Strings;
import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.persistence.spi.storage.ProgressInputStream;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.impl.HttpClientFactory;
import ch.schiller.semaserver.util.impl.ServerConnection;
import ch.schiller.update.suo.SuoConstants;
import ch.schiller.updater.model.image.Image;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.annotation.Nullable;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractSusService {

	private static final String ECHO_MSG = "echo-message";
	private static final String RESOURCE_ECHO = "echo";
	private static final String RESOURCE_VERSION = "v1";

	private static final String BUNDLE_PATH = "ch/schiller/update/Bundle";
	private static final Logger LOG = LoggerFactory.getLogger(AbstractSusService.class);

	/**
	 * Each instance owns its own connection with a default config until setServerConfig replaces
	 * it.
	 */
	private final ServerConnection serverConnection = new ServerConnection( new HttpClientFactory(),
																		new ServerConnectionConfig());
	private final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_PATH);

	public AbstractSusService() {}

	public final void setServerConfig(ServerConnectionConfig serverConfig) {
		serverConnection.setServerConnectionConfig(serverConfig);
	}

	public final boolean isServerReachable() {
		try {
			// The server counts as reachable only if it returns the same echo text; any exception
			// is logged and yields false.
			String resultValue = serverConnection.getPlainText( EServerInterfaceType.Public, RESOURCE_ECHO + "/" + ECHO_MSG, RESOURCE_VERSION);
			return ECHO_MSG.equals(resultValue);
        }
        catch (Exception ex) {
        	LOG.error("Error checking server reachability", ex);
            return false;
        }
    }

	protected final ResourceBundle getBundle() {
		return bundle;
	}

	/**
	 * @return the serverConnection
	 */
	protected final ServerConnection getServerConnection() {
		return serverConnection;
	}

	protected final Path downloadImage( WebTarget webTarget, Image image, Path destinationFile, boolean signatureValidationEnabled, @Nullable IProgressListener progressListener) {
		// The try-with-resources closes the response only after the entity stream has been fully
		// copied by downloadFile.
		try (Response response = webTarget.request(MediaType.APPLICATION_OCTET_STREAM).get()) {
			if ( response == null )
				throw new SusServiceException( "No response from sema server");

			if ( response.getStatus() == Status.NOT_FOUND.getStatusCode() )
				throw new SusServiceException( "File not found on sema server");

			if ( response.getStatus() != Status.OK.getStatusCode() ) {
				// The error body becomes the exception message, so callers see the server's reason
				// text.
				String answer = response.readEntity(String.class);
				LOG.error("Download image {} failed with HTTP error {}. Reason: {}",
							image.getFile(), response.getStatus(), answer);
				throw new SusServiceException(answer);
			}

			InputStream in = response.readEntity(InputStream.class);
			if (progressListener != null) {
				// JAX-RS reports -1 as the length when the response has no content length.
				ProgressInputStream pin = new ProgressInputStream(in, 100L, response.getLength());
				pin.addProgressListener(progressListener);
				in = pin;
			}
			downloadFile(in, destinationFile, image.getHash(), image.getSignature(), signatureValidationEnabled);
			LOG.debug("Successfully downloaded file {}", destinationFile);
			return destinationFile;
		} catch (ClosedByInterruptException e) {
			return null;
		} catch (IOException | GeneralSecurityException e) {
			String message = MessageFormat.format( getBundle().getString("ManifestService.ErrorDownloadingImage.DownloadException"),
												   image.getFile());
			throw new SusServiceException( message, e);
		}
	}

	private void downloadFile( InputStream inputStream, Path destinationFile, String expectedHash, String expectedSignature, boolean signatureValidationEnabled ) throws IOException, GeneralSecurityException {
		ensureDirectoryExists(destinationFile.getParent());
		Signature signature = Signature.getInstance("SHA1withRSA");
		// Verification needs the public key before any update call; the key spec comes from
		// SuoConstants.
		signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(SuoConstants.SIGNATURE_PUBLICKEYSPEC));
		MessageDigest digest = MessageDigest.getInstance("MD5");

		try(OutputStream fileOut = new BufferedOutputStream(Files.newOutputStream(destinationFile))) {
			int n;
			byte[] buf = new byte[8192];
			// One pass feeds each chunk to the file, the digest and the signature, so the data is
			// read only once.
			while ((n = inputStream.read(buf)) != -1) {
				fileOut.write(buf, 0, n);
				digest.update(buf, 0, n);
				signature.update(buf, 0, n);
			}

			String actualHash = SuoConstants.fileHashToString(digest.digest());
			if ( !Objects.equals( actualHash, expectedHash))
				throw new SusServiceException( "Hash of downloaded data not valid. Expected: " + expectedHash + " but got " + actualHash);

			// With validation enabled, a blank expected signature fails just like a mismatch; with
			// it disabled, only the hash is checked.
			if ( signatureValidationEnabled && ( Strings.isBlank( expectedSignature ) || !signature.verify(Base64.getDecoder().decode(expectedSignature))))
				throw new SusServiceException( "Signature of downloaded file " + destinationFile.getFileName() + " not valid.");
		} catch (Exception ex) {
			deleteFileIfPossible(destinationFile, ex);
			throw ex;
		}
	}

	private void ensureDirectoryExists(Path directory) throws IOException {
		if ( Files.notExists(directory) )
			Files.createDirectories(directory);
	}

	private void deleteFileIfPossible(Path file, Exception previousEx) {
		try {
			Files.deleteIfExists(file);
		} catch (IOException ex) {
			// A failed delete is attached to the original error rather than replacing it.
			previousEx.addSuppressed(ex);
		}
	}
}
