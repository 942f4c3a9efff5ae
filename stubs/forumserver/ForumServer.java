// Replacement for the forum's server, which cannot be had here: it answers the app's requests to
// FORUM/forumrunner/request.php (form POST with cmd, JSON replies) and FORUM/forumrunner/ad.php,
// and serves the images of its folder under FORUM/images/. It reads its forum, users and threads
// from a JSON data file (see forum.json) and keeps its state in memory: the sessions, which session
// is logged in as whom, and the votes. It listens on 127.0.0.1 and the port it is given (0: a free one).
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumServer implements HttpHandler {
	public final JSONObject data;
	/** The parameters of each request to request.php, in order. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final File folder;
	private final HttpServer server;
	/** Session id to the username it is logged in as, or "" */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** "session/threadid" for each vote */
	private final Set<String> votes = new HashSet<String>();

	public ForumServer(String dataFile, int port) throws IOException, JSONException {
		File file = new File(dataFile);
		data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		folder = file.getAbsoluteFile().getParentFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = "application/json";
		int status = 200;
		byte[] body;
		try {
			if (path.equals("/forumrunner/request.php")) {
				Map<String, String> params = new HashMap<String, String>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] nameValue = pair.split("=", 2);
					if (nameValue.length == 2)
						params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
				}
				requests.add(params);
				body = request(params, session(exchange)).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/forumrunner/ad.php")) {
				type = "text/html";
				String location = String.valueOf(exchange.getRequestURI().getQuery()).replaceAll("^p=|[^A-Za-z0-9_=]", "");
				body = ("<html><body style=\"background:#C8E6C9\">Forum ad: " + location + "</body></html>").getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/images/")) {
				type = "image/png";
				body = Files.readAllBytes(new File(folder, new File(path).getName()).toPath());
			} else {
				throw new IOException("no page " + path);
			}
		} catch (IOException e) {
			status = 404;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The session of the request's cookie; a request without one gets a new session. */
	private String session(HttpExchange exchange) {
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		for (String part : cookie.split(";\\s*")) {
			if (part.startsWith("session=") && sessions.containsKey(part.substring(8)))
				return part.substring(8);
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, "");
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
		return session;
	}

	private JSONObject request(Map<String, String> params, String session) {
		try {
			JSONObject forum = data.getJSONObject("forum");
			JSONObject replyData = new JSONObject();
			JSONObject reply = new JSONObject().put("success", true).put("data", replyData);
			String cmd = String.valueOf(params.get("cmd"));
			JSONObject thread = cmd.equals("get_thread") || cmd.equals("digg_topic")
					? data.getJSONObject("threads").getJSONObject(String.valueOf(params.get("threadid"))) : null;
			switch (cmd) {
			case "login":
				JSONObject user = null;
				JSONArray ids = data.getJSONObject("users").names();
				for (int i = 0; i < ids.length(); i++) {
					JSONObject u = data.getJSONObject("users").getJSONObject(ids.getString(i));
					if (u.getString("username").equalsIgnoreCase(String.valueOf(params.get("username"))))
						user = u;
				}
				if (user == null || !user.getString("password").equals(params.get("password")))
					return failure("Wrong username or password.");
				sessions.put(session, user.getString("username"));
				replyData.put("username", user.getString("username")).put("p", forum.getString("p")).put("v", forum.getString("v"))
						.put("cms", false).put("cms_section", 0);
				reply.put("ads", forum.getInt("ads"));
				break;
			case "logout":
				sessions.put(session, "");
				replyData.put("requires_authentication", forum.getBoolean("requires_authentication"));
				break;
			case "get_thread":
				int page = Integer.parseInt(params.get("page"));
				int perPage = Integer.parseInt(params.get("perpage"));
				JSONArray all = thread.getJSONArray("posts");
				JSONArray posts = new JSONArray();
				for (int i = (page - 1) * perPage; i >= 0 && i < Math.min(all.length(), page * perPage); i++) {
					JSONObject post = all.getJSONObject(i);
					JSONObject poster = data.getJSONObject("users").getJSONObject(post.getString("userid"));
					posts.put(new JSONObject(post.toString())
							.put("post_id", Integer.parseInt(params.get("threadid")) * 1000 + i + 1)
							.put("text", post.getString("text").replace("{images}", url() + "/images"))
							.put("username", poster.getString("username"))
							.put("usertitle", poster.getString("usertitle"))
							.put("numposts", poster.getInt("posts"))
							.putOpt("avatar", poster.has("avatar") ? url() + "/images/" + poster.getString("avatar") : null));
				}
				replyData.putOpt("title", thread.opt("title")).put("total_posts", all.length()).put("posts", posts)
						.put("poll", thread.optBoolean("poll"));
				if (thread.has("diggs"))
					replyData.put("diggs", thread.getInt("diggs")).put("has_digged", votes.contains(session + "/" + params.get("threadid")));
				reply.put("ads", forum.getInt("ads"));
				break;
			case "digg_topic":
				if (votes.add(session + "/" + params.get("threadid")))
					thread.put("diggs", thread.getInt("diggs") + 1);
				replyData.put("diggs", thread.getInt("diggs"));
				break;
			case "get_profile":
				JSONObject profile = data.getJSONObject("users").getJSONObject(String.valueOf(params.get("userid")));
				replyData.put("username", profile.getString("username")).put("usertitle", profile.getString("usertitle"))
						.put("posts", profile.getInt("posts"));
				break;
			case "set_push_token":
				break;
			default:
				return failure("Unknown command " + cmd);
			}
			return reply;
		} catch (JSONException e) {
			return failure(e.getMessage());
		}
	}

	private static JSONObject failure(String message) {
		return new JSONObject(Map.of("success", false, "message", message));
	}
}
