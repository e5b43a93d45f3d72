/*
 * Stand-in for the update server, which can't be had here: a small HTTP server (JDK classes only)
 * that serves a data folder under /public/v1/ and computes each answer from its files.
 *
 *   manifest/{app}/{version}/manifest.xml   with that version's image files beside it
 *   report/{app}/{name}/{version}/report.xml with that report version's image files beside it
 *
 * Start: java stubs/UpdateServer.java DATA_DIR PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {

	private static final String ROOT = "/public/v1/";
	private static final String XML = "application/xml";

	private record Answer(int status, String type, byte[] body) {}

	private static final Answer NOT_FOUND = new Answer(404, "text/plain", new byte[0]);

	private final Path data;
	private final HttpServer server;

	/**
	 * Starts serving the data folder on the loopback address; port 0 takes a free port.
	 */
	public UpdateServer(Path data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(ROOT, this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(Path.of(args[0]), Integer.parseInt(args[1]));
		System.out.println("Update server stand-in serving " + args[0] + " on http://localhost:" + server.port());
	}

	/**
	 * @return the port it listens on
	 */
	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * Stops serving.
	 */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String[] p = exchange.getRequestURI().getPath().substring(ROOT.length()).split("/");
			Answer answer = answer(p);
			exchange.getResponseHeaders().set("Content-Type", answer.type());
			exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
			exchange.getResponseBody().write(answer.body());
		}
	}

	private Answer answer(String[] p) throws IOException {
		Path manifests = data.resolve("manifest");
		Path reports = data.resolve("report");
		if (p[0].equals("echo") && p.length == 2)
			return new Answer(200, "text/plain", p[1].getBytes(StandardCharsets.UTF_8));
		if (p[0].equals("manifest") && p.length == 4 && p[2].equals("hid"))
			return list("manifestlist", manifests.resolve(p[1]), UnaryOperator.identity(), "manifest.xml");
		if (p[0].equals("manifest") && p.length == 4)
			return check(manifests.resolve(p[1]), p[3], "manifest.xml");
		if (p[0].equals("image") && p.length == 4)
			return file(manifests.resolve(p[1]).resolve(p[2]).resolve(p[3]), "application/octet-stream");
		if (p[0].equals("report") && p.length == 6 && p[1].equals("image"))
			return file(reports.resolve(p[2]).resolve(p[3]).resolve(p[4]).resolve(p[5]), "application/octet-stream");
		if (p[0].equals("report") && p.length == 2)
			return list("reportlist", reports.resolve(p[1]), names -> names.map(this::newest), "report.xml");
		if (p[0].equals("report") && p.length == 4)
			return file(reports.resolve(p[1]).resolve(p[2]).resolve(p[3]).resolve("report.xml"), XML);
		if (p[0].equals("report") && p.length == 5)
			return check(reports.resolve(p[1]).resolve(p[3]), p[4], "report.xml");
		return NOT_FOUND;
	}

	/** 404 for an unknown folder, 200 when the version is the newest or newer, else 409 with the newest. */
	private Answer check(Path versions, String version, String xmlFile) throws IOException {
		if (!Files.isDirectory(versions))
			return NOT_FOUND;
		Path newest = newest(versions);
		if (Long.parseLong(version) >= Long.parseLong(newest.getFileName().toString()))
			return new Answer(200, XML, new byte[0]);
		return new Answer(409, XML, Files.readAllBytes(newest.resolve(xmlFile)));
	}

	/** The XML files of the folders that pick chooses among the folder's sub-folders, in one root element. */
	private Answer list(String root, Path folder, UnaryOperator<Stream<Path>> pick, String xmlFile) throws IOException {
		if (!Files.isDirectory(folder))
			return NOT_FOUND;
		StringBuilder xml = new StringBuilder("<" + root + ">");
		for (Path dir : pick.apply(subFolders(folder).stream()).collect(Collectors.toList()))
			xml.append(Files.readString(dir.resolve(xmlFile)).replaceFirst("^<\\?xml[^>]*\\?>", "").strip());
		return new Answer(200, XML, xml.append("</").append(root).append('>').toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The sub-folder with the highest version number. */
	private Path newest(Path versions) {
		return subFolders(versions).stream().max(Comparator.comparingLong(dir -> Long.parseLong(dir.getFileName().toString()))).orElseThrow();
	}

	private static List<Path> subFolders(Path folder) {
		try (Stream<Path> children = Files.list(folder)) {
			return children.filter(Files::isDirectory).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Answer file(Path file, String type) throws IOException {
		if (!Files.isRegularFile(file))
			return NOT_FOUND;
		return new Answer(200, type, Files.readAllBytes(file));
	}
}
