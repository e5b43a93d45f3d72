/*
 * Builds each .suo as a zip in a temporary folder holding app.bin and a manifest.xml assembled
 * from strings, then checks reading the manifest, the hardware range, extraction with progress,
 * and the refusal of a wrong hash, an escaping name and a bad signature. Each refusal also checks
 * that no file was left behind.
 */
package ch.schiller.update.suo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.update.SusServiceException;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Manifest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuoFileTest {

    /**
     * Content of app.bin in every .suo; md5() of these bytes is the hash that matches.
     */
    private static final byte[] DATA = "image bytes of version 2".getBytes(UTF_8);
    /**
     * Hardware range 3 to 5; the tests expect 2 and 6 outside it and 4 inside.
     */
    private static final String RANGE = "<supportedHardwareIdMin>3</supportedHardwareIdMin><supportedHardwareIdMax>5</supportedHardwareIdMax>";

    @TempDir
    Path dir;

    @Test
    void readsManifest() throws Exception {
        Manifest manifest = suo(manifest("app.bin", md5(), "", RANGE)).getManifest();
        assertEquals("DEMO", manifest.getApplicationId());
        assertEquals(2, manifest.getVersionId());
        assertEquals("app.bin", manifest.getImages().get(0).getFile());
        assertEquals(md5(), manifest.getImages().get(0).getHash());
        // A zip without manifest.xml must throw SuoFileException.
        assertThrows(SuoFileException.class, () -> suo(null).getManifest());
    }

    @Test
    void tellsWhichApplicationAndHardwareItSupports() throws Exception {
        SuoFile suo = suo(manifest("app.bin", md5(), "", RANGE));
        // Another application is refused even with hardware 4, inside the range.
        assertFalse(suo.doesSupport("OTHER", 4));
        assertFalse(suo.doesSupport("DEMO", 2));
        assertFalse(suo.doesSupport("DEMO", 6));
        assertTrue(suo.doesSupport("DEMO", 4));
        // Without min and max elements, any hardware, here 99, is supported.
        assertTrue(suo(manifest("app.bin", md5(), "", "")).doesSupport("DEMO", 99));
    }

    @Test
    void extractsImageAndTellsProgress() throws Exception {
        SuoFile suo = suo(manifest("app.bin", md5(), "", ""));
        List<Short> percents = new ArrayList<>();
        // target() makes a new folder on each call, so tests don't share extracted files.
        Path file = suo.extractImage(image(suo), target(), false, event -> percents.add(event.getPercent()));
        assertArrayEquals(DATA, Files.readAllBytes(file));
        assertEquals(100, (int) percents.get(percents.size() - 1));
    }

    @Test
    void refusesWrongHashAndLeavesNoFile() throws Exception {
        SuoFile suo = suo(manifest("app.bin", "0".repeat(32), "", ""));
        Path target = target();
        assertThrows(SusServiceException.class, () -> suo.extractImage(image(suo), target, false, null));
        // A refused image must not be left in the target folder.
        assertFalse(Files.exists(target.resolve("app.bin")));
    }

    @Test
    void refusesFileNameOutsideTargetFolder() throws Exception {
        SuoFile suo = suo(manifest("../app.bin", md5(), "", ""));
        // An escaping name throws SuoFileException, while a wrong hash throws SusServiceException.
        assertThrows(SuoFileException.class, () -> suo.extractImage(image(suo), target(), false, null));
        // "../app.bin" would land in dir itself, beside the target folder, so that is where the
        // test looks.
        assertFalse(Files.exists(dir.resolve("app.bin")));
    }

    @Test
    void refusesEmptyOrWrongSignatureWhenValidating() throws Exception {
        // A 128-byte value that encodes as valid Base64 but must still fail, just like the empty
        // signature.
        byte[] wrong = new byte[128];
        wrong[127] = 1;
        for (String signature : new String[] {"", Base64.getEncoder().encodeToString(wrong)}) {
            SuoFile suo = suo(manifest("app.bin", md5(), signature, ""));
            Path target = target();
            assertThrows(SusServiceException.class, () -> suo.extractImage(image(suo), target, true, null));
            assertFalse(Files.exists(target.resolve("app.bin")));
        }
    }

    private static String md5() throws Exception {
        // Formats the MD5 digest of DATA with SuoConstants, so the manifest's hash matches
        // app.bin.
        return SuoConstants.fileHashToString(MessageDigest.getInstance("MD5").digest(DATA));
    }

    /**
     * The range goes between versionId and image; an empty range or signature leaves out the
     * bounds or gives an empty signature element.
     */
    private static String manifest(String file, String hash, String signature, String range) {
        return "<manifest><applicationId>DEMO</applicationId><versionId>2</versionId>" + range
                + "<image><file>" + file + "</file><hash>" + hash + "</hash><signature>" + signature
                + "</signature></image></manifest>";
    }

    private static Image image(SuoFile suo) throws Exception {
        return suo.getManifest().getImages().get(0);
    }

    private Path target() throws Exception {
        return Files.createTempDirectory(dir, "target");
    }

    /** Writes a .suo holding app.bin and, unless null, the manifest. */
    private SuoFile suo(String manifest) throws Exception {
        // Every call makes a new .suo file with its own name in the test's folder.
        Path path = Files.createTempFile(dir, "update", ".suo");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
            zip.putNextEntry(new ZipEntry("app.bin"));
            zip.write(DATA);
            // A null manifest leaves the zip holding only app.bin.
            if (manifest != null) {
                zip.putNextEntry(new ZipEntry("manifest.xml"));
                zip.write(manifest.getBytes(UTF_8));
            }
        }
        return new SuoFile(path);
    }
}
