/*
 * Stand-in for the real Object Vault server, which cannot be had here.
 * POST stores the first part of a multipart/form-data body under a new ID, with the other parts as metadata,
 * and answers the ID; GET ?GET=<ID> answers the stored bytes, or 404. Objects stay in memory.
 * Start: java stubs/pt/keep/objectvault/stub/VaultServer.java [port]
 */
package pt.keep.objectvault.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class VaultServer implements HttpHandler {
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	public final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
	public final Map<String, Map<String, String>> metaData = new ConcurrentHashMap<String, Map<String, String>>();
	public final HttpServer server;

	public VaultServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		if ("POST".equals(exchange.getRequestMethod())) {
			body = store(exchange).getBytes("ISO-8859-1");
		} else {
			String query = exchange.getRequestURI().getRawQuery();
			body = query != null && query.startsWith("GET=") ? objects.get(query.substring(4)) : null;
			if (body == null) {
				status = 404;
				body = new byte[0];
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// ISO-8859-1 maps each byte to one char, so binary parts come back unchanged
	private String store(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
		String[] parts = body.split(Pattern.quote("\r\n--" + boundary));
		String ID = UUID.randomUUID().toString();
		Map<String, String> meta = new HashMap<String, String>();
		// parts[0] is the preamble and the last one the closing "--"
		for (int i = 1; i < parts.length - 1; i++) {
			int split = parts[i].indexOf("\r\n\r\n");
			String content = parts[i].substring(split + 4);
			if (i == 1) {
				objects.put(ID, content.getBytes("ISO-8859-1"));
			} else {
				Matcher name = NAME.matcher(parts[i].substring(0, split));
				name.find();
				meta.put(name.group(1), content);
			}
		}
		metaData.put(ID, meta);
		System.out.println("Stored " + objects.get(ID).length + " bytes as " + ID + " with metadata " + meta);
		return ID;
	}

	public static void main(String[] args) throws IOException {
		VaultServer vault = new VaultServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Object Vault stand-in listening on " + vault.address());
	}
}
