package ch.schiller.update.suo;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Pair;
import ch.schiller.commons.Strings;
import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.persistence.spi.storage.ProgressEvent;
import ch.schiller.update.SusServiceException;
import ch.schiller.updater.dto.DTOUnmarshaller;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Manifest;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deals with the .suo file which is a binary update file that contains binary images.
 * A .suo file is a zip file that contains a manifest and binary file(s).
 * <p>
 * The meta-information of the SUO and the binary images is present inside the manifest.xml
 */
public final class SuoFile {

    private static final Logger LOG = LoggerFactory.getLogger(SuoFile.class);

    private final Path suoPath;

    private Manifest cachedManifest;

    public SuoFile(Path suoPath) {
        this.suoPath = Objects.requireNonNull(suoPath, "SUO path cannot be null");
    }

    public Path getPath() {
        return this.suoPath;
    }

    /**
     * Loads and parses the manifest from the SUO file. The parsed manifest is cached.
     * @return the parsed manifest
     * @throws SuoFileException Is thrown if the SUO is not readable or does not contain a manifest.xml at its root level.
     */
    public Manifest getManifest() throws SuoFileException {
        if (this.cachedManifest != null) {
            return this.cachedManifest;
        }
        try (ZipFile suoFile = new ZipFile(this.suoPath.toFile())) {
            ZipEntry manifestEntry = suoFile.getEntry("manifest.xml");
            if (manifestEntry == null) {
                throw new IOException("No manifest.xml in " + this.suoPath);
            }
            this.cachedManifest = DTOUnmarshaller.unmarshal(Manifest.class, suoFile.getInputStream(manifestEntry));
            return this.cachedManifest;
        } catch (JAXBException | IOException e) {
            LOG.error("The selected SUO has no manifest.xml contained or the manifest.xml is not readable");
            throw new SuoFileException(
                    I18N.translate(SuoFile.class, "SuoFile.errorReadingManifest.Text"),
                    e);
        }
    }

    public boolean doesSupport(String applicationId, long hardwareId) throws SuoFileException {
        Manifest manifest = getManifest();
        if (!Objects.equals(manifest.getApplicationId(), applicationId)) {
            return false;
        } else if (manifest.getSupportedHardwareIdMin() != null && manifest.getSupportedHardwareIdMin() > hardwareId) {
            return false;
        } else if (manifest.getSupportedHardwareIdMax() != null && manifest.getSupportedHardwareIdMax() < hardwareId) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unzips the {@link Image}s from the {@link SuoFile} into the specified folder and checks the MD5 hashes.
     *
     * @param image Image to be unzipped.
     * @param targetDir Parent directory for the unzipped binary file.
     * @param signatureValidationEnabled Enable/disable image signature validation.
     *
     * @return The {@link Path} to the unzipped binary file in the {@code targetDir}.
     *
     * @throws SuoFileException if the unzipping or the MD5 check of the extracted binary file fails.
     */
    public Path extractImage(Image image, Path targetDir, boolean signatureValidationEnabled, @Nullable IProgressListener progressListener) throws SuoFileException {
        Path targetFilePath = targetDir.resolve(image.getFile());
        Path baseDir = targetDir.toAbsolutePath().normalize();
        Path normalizedTarget = targetFilePath.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(baseDir) || normalizedTarget.equals(baseDir)) {
            throw new SuoFileException(I18N.translate(SuoFile.class, "SuoFile.UnzippingFailed.Text"));
        }

        try (ZipFile suoFile = new ZipFile(suoPath.toFile())) {
            ZipEntry filesEntry = suoFile.getEntry(image.getFile());
            if (filesEntry == null) {
                throw new IOException("No " + image.getFile() + " in " + this.suoPath);
            }

            InputStream zipInputStream = suoFile.getInputStream(filesEntry);
            Pair<String, Signature> hashAndSignature = writeToFile(zipInputStream, targetFilePath, progressListener);

            if (!Objects.equals(hashAndSignature.getKey(), image.getHash())) {
                throw new SusServiceException(
                        I18N.translate(SuoFile.class,
                                "SuoFile.UnzippingFailed.InvalidHash.Text",
                                image.getFile()));
            }

            if (signatureValidationEnabled) {
                if (Strings.isBlank(image.getSignature())) {
                    throw new SusServiceException(
                            I18N.translate(SuoFile.class,
                                    "SuoFile.UnzippingFailed.InvalidSignature.Text",
                                    image.getFile()));
                }

                // load image signature
                byte[] imgSignature = Base64.getDecoder().decode(image.getSignature());

                // check signature
                if (!hashAndSignature.getValue().verify(imgSignature)) {
                    throw new SusServiceException(
                        I18N.translate(SuoFile.class,
                                "SuoFile.UnzippingFailed.InvalidSignature.Text",
                                image.getFile()));
                }
            }

            return targetFilePath;
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
            deleteFileIfPossible(targetFilePath, e);
            throw new SuoFileException(I18N.translate(SuoFile.class, "SuoFile.UnzippingFailed.Text"), e);
        } catch (Exception e) {
            // Clean up the partially written file on any other failure.
            deleteFileIfPossible(targetFilePath, e);
            throw e;
        }
    }

    private void deleteFileIfPossible(Path file, Exception previousEx) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            previousEx.addSuppressed(e);
        }
    }

    /**
     * Writes the contents of the passed {@link InputStream} to the passed {@link Path} and returns the md5sum of it
     * together with the signature fed with the same content.
     *
     * @param input The content to be written.
     * @param targetFilePath The file to be created.
     * @return The md5sum of the written file and the signature ready for verification.
     *
     * @throws IOException if something went wrong during writing the content.
     */
    private Pair<String, Signature> writeToFile(InputStream input, Path targetFilePath, @Nullable IProgressListener progressListener)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(SuoConstants.SIGNATURE_PUBLICKEYSPEC);
        signature.initVerify(publicKey);
        MessageDigest md = MessageDigest.getInstance("MD5");

        int totalSize = input.available();
        try (BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(targetFilePath))) {
            long totalBytes = 0;
            int n = 0;
            byte[] buffer = new byte[8192];
            while ((n = input.read(buffer)) != -1) {
                bout.write(buffer, 0, n);
                md.update(buffer, 0, n);
                signature.update(buffer, 0, n);
                totalBytes += n;

                if(progressListener != null) {
                    short percentValue = (short) Math.ceil(totalBytes * 100 / (double) totalSize);
                    progressListener.progressUpdate(new ProgressEvent(this, totalBytes, percentValue));
                }
            }
        }

        return Pair.of(SuoConstants.fileHashToString(md.digest()), signature);
    }
}
