/*
 * Starts one HTTP server over the stubs/data folder for the whole class, points both services at
 * it before each test, and checks listing, version checks, downloads and failures against the
 * files that server reads. Tests that need an unreachable server repoint a service at a port that
 * was just released. Each test writes its downloads into its own new temporary folder.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.update.ManifestService;
import ch.schiller.update.ReportService;
import ch.schiller.update.SusServiceException;
import ch.schiller.updater.dto.DTOUnmarshaller;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Manifest;
import ch.schiller.updater.model.report.Report;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 to 8: ManifestService and ReportService against the update-server stand-in on stubs/data.
 */
class UpdateServiceTest {

	/**
	 * Relative path, so the tests must run from the folder that holds stubs/data.
	 */
	private static final Path DATA = Path.of("stubs/data");
	/**
	 * Shared by all tests: started once before them and stopped after the last one.
	 */
	private static UpdateServer server;

	private final ManifestService manifests = new ManifestService();
	private final ReportService reports = new ReportService();

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back.
		server = new UpdateServer(DATA, 0);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@BeforeEach
	void connect() {
		// Each test instance has new services, so both are pointed at the server here.
		manifests.setServerConfig(config(server.port()));
		reports.setServerConfig(config(server.port()));
	}

	@Test
	void tellsWhetherServerIsReachable() throws Exception {
		assertTrue(manifests.isServerReachable());
		// closedPort returns a port that had a listener a moment ago and has none now, so the
		// check must answer false.
		manifests.setServerConfig(config(closedPort()));
		assertFalse(manifests.isServerReachable());
	}

	@Test
	void listsManifests() {
		// Versions are expected in the order 1 then 2.
		assertEquals(List.of(1L, 2L), manifests.getManifests("DEMO").stream().map(Manifest::getVersionId).collect(Collectors.toList()));
		// An unknown application must give an empty result rather than an exception.
		assertTrue(manifests.getManifests("UNKNOWN").isEmpty());
	}

	@Test
	void checksWhetherVersionIsUpToDate() throws Exception {
		// Installed 1 is older than the newest version 2, so the newest manifest comes back; at
		// version 2, with the extra argument "4", null is expected.
		assertEquals(2, manifests.isVersionUpToDate("DEMO", 1).getVersionId());
		assertNull(manifests.isVersionUpToDate("DEMO", 2, "4"));
		manifests.setServerConfig(config(closedPort()));
		// When the server can't be reached, the check must throw rather than return null.
		assertThrows(SusServiceException.class, () -> manifests.isVersionUpToDate("DEMO", 1));
	}

	@Test
	void downloadsImageWithProgress() throws Exception {
		Image image = manifests.isVersionUpToDate("DEMO", 1).getImages().get(0);
		byte[] expected = Files.readAllBytes(DATA.resolve("manifest/DEMO/2/app.bin"));
		List<Short> percents = new ArrayList<>();
		Path file = manifests.downloadImage("DEMO", 2, image, dir, false, event -> percents.add(event.getPercent()));
		assertArrayEquals(expected, Files.readAllBytes(file));
		// The last progress event must report 100 percent.
		assertEquals(100, (int) percents.get(percents.size() - 1));
		// The overload without a folder writes to a temporary file; deleting its parent succeeds
		// only if that folder holds nothing else.
		Path temp = manifests.downloadImage("DEMO", 2, image, false, null);
		assertArrayEquals(expected, Files.readAllBytes(temp));
		Files.delete(temp);
		Files.delete(temp.getParent());
	}

	@Test
	void refusesBadImagesAndLeavesNoFile() throws Exception {
		Image image = manifests.isVersionUpToDate("DEMO", 1).getImages().get(0);
		// Three bad images: a wrong hash, a file name the server doesn't have, and a name that
		// climbs out of the target folder.
		for ( Image bad : List.of(image("app.bin", "0".repeat(32)), image("missing.bin", image.getHash()), image("../app.bin", image.getHash())) )
			assertThrows(SusServiceException.class, () -> manifests.downloadImage("DEMO", 2, bad, dir, false, null));
		// With signature validation on, even the correct image must be refused.
		assertThrows(SusServiceException.class, () -> manifests.downloadImage("DEMO", 2, image, dir, true, null));
		// After all these refusals, nothing may remain in the folder.
		try ( Stream<Path> files = Files.list(dir) ) {
			assertEquals(0, files.count());
		}
		// The file a "../app.bin" name would reach is checked too.
		assertFalse(Files.exists(dir.resolveSibling("app.bin")));
	}

	@Test
	void listsNewestReports() {
		// The list holds the summary report at version 2, its newest.
		Report report = reports.getAllReports("DEMO").iterator().next();
		assertEquals("summary", report.getName());
		assertEquals(2, report.getVersionId());
	}

	@Test
	void readsReport() {
		assertEquals(1, reports.getReport("DEMO", "summary", 1).getVersionId());
		// An unknown report name gives null, not an exception.
		assertNull(reports.getReport("DEMO", "unknown", 1));
	}

	@Test
	void checksWhetherReportIsUpToDate() {
		// With application version 7, summary at version 1 is old and version 2 comes back; at
		// version 2, null is expected.
		assertEquals(2, reports.isVersionUpToDate("DEMO", 7, "summary", 1).getVersionId());
		assertNull(reports.isVersionUpToDate("DEMO", 7, "summary", 2));
	}

	@Test
	void downloadsReportImage() throws Exception {
		Image image = reports.getReport("DEMO", "summary", 2).getImages().get(0);
		Path file = dir.resolve("summary.rpt");
		assertTrue(reports.downloadImage("DEMO", "summary", 2, image, file));
		assertArrayEquals(Files.readAllBytes(DATA.resolve("report/DEMO/summary/2/summary.rpt")), Files.readAllBytes(file));
		assertFalse(reports.downloadImage("DEMO", "summary", 2, image("missing.rpt", image.getHash()), dir.resolve("missing.rpt")));
	}

	private static ServerConnectionConfig config(int port) {
		ServerConnectionConfig config = new ServerConnectionConfig();
		config.setBaseUrl("http://localhost:" + port);
		return config;
	}

	private static int closedPort() throws Exception {
		try ( ServerSocket socket = new ServerSocket(0) ) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Image has no setters, so it is built from XML; with no signature element, its signature
	 * stays null.
	 */
	private static Image image(String file, String hash) throws Exception {
		String xml = "<image><file>" + file + "</file><hash>" + hash + "</hash></image>";
		return DTOUnmarshaller.unmarshal(Image.class, new ByteArrayInputStream(xml.getBytes(UTF_8)));
	}
}
