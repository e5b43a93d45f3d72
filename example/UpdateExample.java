/*
 * Uses the library as a caller would and prints what it gets. After `mvn -B package`:
 *   java -cp "target/classes:target/dependency/*" example/UpdateExample.java SERVER_URL APP_ID INSTALLED_VERSION OUT_DIR [SUO_FILE]
 * Signature validation is off: no image can be signed here.
 */
import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.update.ManifestService;
import ch.schiller.update.ReportService;
import ch.schiller.update.suo.SuoFile;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Manifest;
import ch.schiller.updater.model.report.Report;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs the update calls a caller would make against the server named on the command line and
 * prints each result, in three parts: manifests, reports, then an optional .suo file.
 */
public class UpdateExample {

	/**
	 * Fixed hardware id, used only when asking the .suo whether it supports the application.
	 */
	private static final long HARDWARE_ID = 1;

	/**
	 * Takes the server base URL, the application id, the installed version (parsed as a long), the
	 * output folder and an optional .suo path; fewer than four arguments fail at the array access.
	 */
	public static void main(String[] args) throws Exception {
		String appId = args[1];
		long installed = Long.parseLong(args[2]);
		Path out = Path.of(args[3]);
		ServerConnectionConfig config = new ServerConnectionConfig();
		config.setBaseUrl(args[0]);
		// The same listener is handed to the image downloads and to the .suo extraction.
		IProgressListener progress = event -> System.out.println("  progress " + event.getPercent() + "% (" + event.getBytes() + " bytes)");

		ManifestService manifests = new ManifestService();
		manifests.setServerConfig(config);
		System.out.println("Server reachable: " + manifests.isServerReachable());
		for ( Manifest manifest : manifests.getManifests(appId) )
			System.out.println("Manifest: " + describe(manifest));
		// The code reads null as "up to date" and any other result as the newest manifest to
		// fetch.
		Manifest newest = manifests.isVersionUpToDate(appId, installed);
		System.out.println("Version " + installed + (newest == null ? " is up to date" : " is old, the newest is " + newest.getVersionId()));
		if ( newest != null )
			for ( Image image : newest.getImages() )
				System.out.println("Downloaded " + manifests.downloadImage(appId, newest.getVersionId(), image, out.resolve("images"), false, progress));

		ReportService reports = new ReportService();
		reports.setServerConfig(config);
		Report first = null;
		// Every listed report is printed, but only the first one is kept for the steps below.
		for ( Report report : reports.getAllReports(appId) ) {
			System.out.println("Newest report: " + report.getName() + " version " + report.getVersionId());
			first = first == null ? report : first;
		}
		if ( first != null ) {
			// The first report is fetched again by its name and version, and the images of this
			// copy are the ones downloaded below.
			Report report = reports.getReport(appId, first.getName(), first.getVersionId());
			System.out.println("Read report " + report.getName() + " version " + report.getVersionId() + " with " + report.getImages().size() + " image(s)");
			// The installed number is passed both as the application version and as the report
			// version.
			Report newer = reports.isVersionUpToDate(appId, installed, report.getName(), installed);
			System.out.println("Report version " + installed + (newer == null ? " is up to date" : " is old, the newest is " + newer.getVersionId()));
			for ( Image image : report.getImages() ) {
				// Only the last name part of the image's file is kept, so a file "sub/a.rpt" goes
				// to OUT_DIR/reports/a.rpt.
				Path file = out.resolve("reports").resolve(Path.of(image.getFile()).getFileName());
				System.out.println("Report image " + file + " downloaded: " + reports.downloadImage(appId, report.getName(), report.getVersionId(), image, file));
			}
		}

		// The .suo part runs only when a fifth argument is given.
		if ( args.length > 4 ) {
			SuoFile suo = new SuoFile(Path.of(args[4]));
			System.out.println(".suo manifest: " + describe(suo.getManifest()));
			System.out.println(".suo supports " + appId + " on hardware " + HARDWARE_ID + ": " + suo.doesSupport(appId, HARDWARE_ID));
			// Creates OUT_DIR/suo with any missing parents and returns that path; an existing
			// folder is no error.
			Path suoOut = Files.createDirectories(out.resolve("suo"));
			for ( Image image : suo.getManifest().getImages() )
				System.out.println("Extracted " + suo.extractImage(image, suoOut, false, progress));
		}
	}

	/**
	 * A missing hardware bound prints as "null", since both bounds are nullable Longs.
	 */
	private static String describe(Manifest manifest) {
		return manifest.getApplicationId() + " version " + manifest.getVersionId() + ", hardware " + manifest.getSupportedHardwareIdMin()
				+ " to " + manifest.getSupportedHardwareIdMax() + ", " + manifest.getImages().size() + " image(s)";
	}
}
