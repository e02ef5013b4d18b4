// Stands in for the app's own backend server, which can't be had: a small working replacement on this machine.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

/**
 * The stand-in backend. HTTPS on 18443 and HTTP on 18080, loopback only; both serve everything:
 * POST /ms1/&lt;api&gt; (form-urlencoded, or multipart for the photo uploads), /sys/checkSystem.json,
 * /m/getCurServerTM.json, /gting/m/checkUseUserForTop.json (the partner server), the pages
 * /policy/teamsofservice and /policy/privacy, and uploaded images under /img/top/attach/ and
 * /img/top/profile/. "//" in a path counts as "/". API calls always get HTTP 200 and a JSON object.
 * State lives in memory ({@link Store}); answers are computed by {@link Api}.
 *
 * <p>Key pair: server.p12 beside this file (class path resource stubserver/server.p12, else the file
 * stubs/server/stubserver/server.p12 from the project root), PKCS12, alias and password
 * "stubserver". Its self-signed certificate (CN=localhost, SAN DNS:localhost, IP:127.0.0.1) is the
 * trusted entry of the app's src/main/res/raw/o_instance (BKS, password "instanceof").
 *
 * <p>Use from tests and runs (all static):
 * <pre>
 * StubServer.start()                      start both ports once (later calls do nothing)
 * StubServer.takePushes(token)            pushes recorded for that GCM token since the last call, each a
 *                                         Map: type "100" + msg_no, midx, alert_msg (new message);
 *                                         type "130"/"140" + ids (profile photo approved/denied)
 * StubServer.errorLog()                   the error reports received (errorMsg.json), each a Map of
 *                                         code, key, str, info1, info2 and time
 * StubServer.admin().setMaintenance(on)   the maintenance switch (/sys/checkSystem.json)
 *   .setAppVersions(appVer, neceVer)      latest and minimum app version (default 0, 0 = no update)
 *   .banDevice(deviceId, reason)          stop a device for good (reason null lifts the ban)
 *   .addPoints(ids, points)               pending points the user collects through getPoint.json
 *   .setJoinedHoursAgo(ids, hours)        the user signed up that long ago (getUseDuration.json)
 *   .approvePhoto(ids, approved)          decide on the pending profile photo (pushes 130/140)
 *   .addNotice(type, title, content, url) admin row on top of the megaphone board (type 110/120/121/130/501)
 *   .addPartnerPhone(phone)               a phone known to the partner app (checkUseUserForTop.json)
 *   .answerNext(api, json)                a test's server fault: the next call of that API gets this
 *                                         text as its answer ("": HTTP 500 with no body)
 *   .reset()                              forget all users, data and settings
 * </pre>
 * A test acts as a second phone by posting to the same endpoints with its own ids/app_uuid.
 * Standalone: {@code java -cp <classes>:<android-all jar> stubserver.StubServer} (blocks).
 */
public final class StubServer {

	/** Ports; -Dstub.https.port / -Dstub.http.port move them (the host points COMDATA at the same ones). */
	public static final int HTTPS_PORT = Integer.getInteger("stub.https.port", 18443),
			HTTP_PORT = Integer.getInteger("stub.http.port", 18080);
	static final String P12_PASSWORD = "stubserver";

	private static volatile Store store = new Store();
	private static volatile Api api = new Api(store);
	private static boolean started, log;
	private static final Admin ADMIN = new Admin();
	private static final Map<String, String> NEXT = new ConcurrentHashMap<>();

	private StubServer() {
	}

	public static void main(String[] args) throws Exception {
		log = true;
		start();
		System.out.println("stub server: https://localhost:" + HTTPS_PORT + "/ms1/..., http://localhost:" + HTTP_PORT);
		Thread.currentThread().join();
	}

	public static synchronized void start() {
		if (started) return;
		try {
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			});
			SSLContext ssl = sslContext();
			for (String host : new String[] {"127.0.0.1", "::1"}) {
				InetAddress address = InetAddress.getByName(host);
				HttpServer http;
				HttpsServer https;
				try {
					http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
					https = HttpsServer.create(new InetSocketAddress(address, HTTPS_PORT), 0);
				} catch (IOException e) {
					if (host.equals("::1")) continue; // no IPv6 loopback here: IPv4 is enough
					throw e;
				}
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				for (HttpServer server : new HttpServer[] {http, https}) {
					server.createContext("/", StubServer::handle);
					server.setExecutor(pool);
					server.start();
				}
			}
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	public static List<Map<String, String>> takePushes(String token) {
		Store st = store;
		synchronized (st) {
			List<Map<String, String>> pushes = st.outbox.remove(token);
			return pushes == null ? new ArrayList<>() : pushes;
		}
	}

	public static List<Map<String, String>> errorLog() {
		Store st = store;
		synchronized (st) {
			return new ArrayList<>(st.errorLog);
		}
	}

	public static Admin admin() {
		return ADMIN;
	}

	/** The server's own settings, which the app never sets. */
	public static final class Admin {

		public void setMaintenance(boolean on) {
			Store st = store;
			synchronized (st) { st.maintenance = on; }
		}

		public void setAppVersions(double appVer, double neceVer) {
			Store st = store;
			synchronized (st) { st.appVer = appVer; st.neceVer = neceVer; }
		}

		public void banDevice(String deviceId, String reason) {
			Store st = store;
			synchronized (st) {
				if (reason == null) st.bannedDevices.remove(deviceId);
				else st.bannedDevices.put(deviceId, reason);
			}
		}

		public void addPoints(int ids, int points) {
			Store st = store;
			synchronized (st) { known(st, ids).pendingPoints += points; }
		}

		public void setJoinedHoursAgo(int ids, int hours) {
			Store st = store;
			synchronized (st) { known(st, ids).createdAt = Store.now() - hours * Store.HOUR; }
		}

		public void approvePhoto(int ids, boolean approved) {
			Store st = store;
			synchronized (st) {
				Store.User u = known(st, ids);
				if (!"P".equals(u.photoState)) throw new IllegalStateException("no pending photo for " + ids);
				u.photoState = approved ? "A" : "C";
				if (!approved) {
					st.files.remove("profile/" + u.photo);
					u.photo = "";
				}
				st.push(u, Api.strMap("type", approved ? "130" : "140", "ids", String.valueOf(ids)));
			}
		}

		public void addNotice(int type, String title, String content, String url) {
			Store st = store;
			synchronized (st) { st.notices.add(Api.obj("type", type, "title", title, "content", content, "url", url)); }
		}

		public void addPartnerPhone(String phone) {
			Store st = store;
			synchronized (st) { st.partnerPhones.add(phone); }
		}

		public void answerNext(String api, String json) {
			NEXT.put(api, json);
		}

		public void reset() {
			Store st = new Store();
			NEXT.clear();
			synchronized (StubServer.class) {
				api = new Api(st);
				store = st;
			}
		}

		private static Store.User known(Store st, int ids) {
			Store.User u = st.user(ids);
			if (u == null) throw new IllegalArgumentException("no user " + ids);
			return u;
		}
	}

	// ---- HTTP

	private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private static void handle(HttpExchange ex) throws IOException {
		try {
			// The raw target: a URI would read "//ms1/..." as a host name.
			String target = ex.getRequestURI().toString();
			int query = target.indexOf('?');
			String path = (query < 0 ? target : target.substring(0, query)).replaceAll("/{2,}", "/");
			Map<String, String> params = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			parseForm(query < 0 ? null : target.substring(query + 1), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/")) parseMultipart(body, type, params, files);
			else parseForm(new String(body, StandardCharsets.UTF_8), params);
			if (log) System.out.println(ex.getRequestMethod() + " " + path + " " + params.keySet() + (files.isEmpty() ? "" : " files " + files.keySet()));

			if (path.startsWith("/img/top/attach/") || path.startsWith("/img/top/profile/")) {
				byte[] img;
				Store st = store;
				synchronized (st) { img = st.files.get(path.substring("/img/top/".length())); }
				if (img == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, "image/jpeg", img);
			} else if (path.equals("/policy/teamsofservice") || path.equals("/policy/privacy")) {
				send(ex, 200, "text/html; charset=UTF-8", page(path.endsWith("privacy"), params).getBytes(StandardCharsets.UTF_8));
			} else {
				String name = path.startsWith("/ms1/") ? path.substring(5)
						: path.equals("/sys/checkSystem.json") || path.equals("/m/getCurServerTM.json")
						|| path.equals("/gting/m/checkUseUserForTop.json") ? path.substring(path.lastIndexOf('/') + 1) : null;
				String next = name == null ? null : NEXT.remove(name);
				JSONObject answer = name == null || next != null ? null : api.call(name, params, files);
				if (next != null) send(ex, next.isEmpty() ? 500 : 200, "application/json; charset=UTF-8", next.getBytes(StandardCharsets.UTF_8));
				else if (answer == null && name == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else json(ex, answer != null ? answer : Api.result("SUCCESS", false, "ResultMsg", "unknown api " + name));
			}
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, Api.result("SUCCESS", false, "ResultMsg", "server error"));
		} finally {
			ex.close();
		}
	}

	private static String page(boolean privacy, Map<String, String> params) {
		String title = privacy ? "Privacy policy" : "Terms of service";
		String text = privacy
				? "The service keeps your user number, device and app install ids, push token, profile, messages and reports to run the service."
				: "Use the service kindly. Reports may lead to a suspension or a permanent stop of your account.";
		return "<!DOCTYPE html><html lang=\"" + ("KR".equals(params.get("lan")) ? "ko" : "en") + "\"><head><meta charset=\"utf-8\"><title>"
				+ title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
	}

	private static void json(HttpExchange ex, JSONObject answer) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Text parts go to params (one layer of surrounding quotes taken off), file parts to files. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!b.find()) return;
		byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // after the delimiter's CRLF ("--" ends the body)
			int next = indexOf(body, delim, start);
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || head < 0 || head > next) break;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			Matcher name = NAME.matcher(headers);
			if (name.find()) {
				if (FILENAME.matcher(headers).find()) files.put(name.group(1), content);
				else {
					String v = new String(content, StandardCharsets.UTF_8);
					params.put(name.group(1), v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v);
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int k = Math.max(0, from); k <= hay.length - needle.length; k++) {
			for (int j = 0; j < needle.length; j++) if (hay[k + j] != needle[j]) continue outer;
			return k;
		}
		return -1;
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = StubServer.class.getResourceAsStream("server.p12");
		if (in == null) in = Files.newInputStream(Paths.get("stubs/server/stubserver/server.p12"));
		try (InputStream stream = in) {
			keys.load(stream, P12_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, P12_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}
}
