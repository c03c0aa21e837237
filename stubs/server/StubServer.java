// Stand-in for the app's two servers, which can't be had here: the settings server (settings,
// texts, hotspot list) and the hotspot gateway (status, login, logoff). JDK only; it works out each
// answer from the request and the files in its data folder, read anew for every request.
//
//   java stubs/server/StubServer.java [port] [data folder]     (defaults: 8080, stubs/server/data)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
	private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private final Path data;
	/** The UIDs (device codes) that have logged in at the gateway. */
	private final Set<String> online = ConcurrentHashMap.newKeySet();

	StubServer(Path data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
		StubServer stub = new StubServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/settings", exchange -> stub.answer(exchange, stub.settings()));
		server.createContext("/texts", exchange -> stub.answer(exchange, stub.texts(body(exchange))));
		server.createContext("/coordinates.zip", exchange -> stub.answer(exchange, stub.coordinatesZip()));
		server.createContext("/gateway/status", exchange -> stub.answer(exchange, stub.status(exchange)));
		server.createContext("/gateway/login", exchange -> stub.answer(exchange, stub.login(exchange)));
		server.createContext("/gateway/logoff", exchange -> stub.answer(exchange, stub.logoff(exchange)));
		server.start();
		System.out.println("StubServer listening on http://127.0.0.1:" + port + " with data from " + data.toAbsolutePath());
	}

	/** Settings: the account, the update interval and the message shown when there is no account. */
	byte[] settings() throws IOException {
		Properties account = account();
		String login = account.getProperty("login", "");
		String password = account.getProperty("password", "");
		boolean hasAccount = !login.isEmpty() && !password.isEmpty();
		return text(DECLARATION + "<response status=\"" + (hasAccount ? "ok" : "nok") + "\">\n"
				+ "<connman id=\"" + version("account.properties") + "\"/>\n"
				+ "<trash type=\"" + (hasAccount ? login : "") + "\" value=\"" + (hasAccount ? password : "") + "\" />\n"
				+ "<timeInterval days=\"" + account.getProperty("days", "0") + "\" hours=\""
				+ account.getProperty("hours", "0") + "\" minutes=\"" + account.getProperty("minutes", "0") + "\" />\n"
				+ "<messageError value=\"" + account.getProperty("message", "") + "\"/>\n"
				+ "</response>\n");
	}

	/** The texts file for a texts request; the hotspot list's version for a coordinates request. */
	byte[] texts(String request) throws IOException {
		String coordinates = "<coordinates id=\"" + version("hotspots.txt") + "\"/>\n";
		if (request.contains("<coordinates")) {
			return text(DECLARATION + "<response>\n" + coordinates + "</response>\n");
		}
		return text(DECLARATION + "<resources>\n<texts id=\"" + version("texts.xml") + "\"/>\n" + coordinates
				+ new String(Files.readAllBytes(data.resolve("texts.xml")), StandardCharsets.UTF_8) + "</resources>\n");
	}

	/** A zip made now whose one entry is the hotspot list. */
	byte[] coordinatesZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("hotspots.txt"));
			zip.write(Files.readAllBytes(data.resolve("hotspots.txt")));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** Gateway status: a client that has not logged in is offered the login URL. */
	byte[] status(HttpExchange exchange) {
		if (online.contains(uid(exchange))) {
			return text("<html><body>You are online.</body></html>\n");
		}
		return text(DECLARATION + "<WISPAccessGatewayParam>\n<Redirect>\n<ResponseCode>0</ResponseCode>\n"
				+ "<LoginURL>" + ownAddress(exchange) + "/gateway/login</LoginURL>\n</Redirect>\n</WISPAccessGatewayParam>\n");
	}

	/** Gateway login: accepts the account of the settings, and then hands out the logoff URL. */
	byte[] login(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		Properties account = account();
		String login = account.getProperty("login", "");
		boolean accepted = !login.isEmpty() && login.equals(query.get("UserName"))
				&& account.getProperty("password", "").equals(query.get("Password"));
		if (!accepted) {
			return text(DECLARATION + "<AuthenticationReply>\n<ResponseCode>100</ResponseCode>\n</AuthenticationReply>\n");
		}
		online.add(uid(exchange));
		return text(DECLARATION + "<AuthenticationReply>\n<ResponseCode>50</ResponseCode>\n"
				+ "<LogoffURL>" + ownAddress(exchange) + "/gateway/logoff</LogoffURL>\n</AuthenticationReply>\n");
	}

	byte[] logoff(HttpExchange exchange) {
		online.remove(uid(exchange));
		return text("<html><body>You are logged off.</body></html>\n");
	}

	private Properties account() throws IOException {
		Properties account = new Properties();
		try (InputStream in = new FileInputStream(data.resolve("account.properties").toFile())) {
			account.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return account;
	}

	/** A data file's version, from its contents, so that a changed file is downloaded again. */
	private String version(String file) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(data.resolve(file)));
		return Long.toHexString(crc.getValue());
	}

	private static String uid(HttpExchange exchange) {
		String uid = exchange.getRequestHeaders().getFirst("UID");
		return uid == null ? "" : uid;
	}

	private static String ownAddress(HttpExchange exchange) {
		InetSocketAddress local = exchange.getLocalAddress();
		return "http://" + local.getAddress().getHostAddress() + ":" + local.getPort();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private void answer(HttpExchange exchange, byte[] body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " UID=" + uid(exchange));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
