/*
 * In-memory imitation of the Kubernetes REST API that the session tests reach through the official
 * client.
 */
package kubestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * STAND-IN for the Kubernetes API server, which cannot be had here; it is not Kubernetes. It
 * serves plain HTTP on 127.0.0.1 and keeps the objects it is sent in memory, per collection path
 * (/api/v1/namespaces/{ns}/{plural}, /apis/{group}/{version}/namespaces/{ns}/{plural},
 * /api/v1/nodes and /api/v1/namespaces). As the cluster's Job controller would, it gives each
 * new Job one pod built from its template, running. Nothing else changes a pod by itself: a PUT
 * on .../pods/{name}/status moves it on. CronJobs are only stored.
 */
public class KubeApiStub {
	public static final int DEFAULT_PORT = 18001;

	// collection path, such as api/v1/namespaces/default/pods -> object name -> object
	private final Map<String, Map<String, JsonObject>> collections = new HashMap<>();
	private final HttpServer server;
	private final Random random = new Random();
	private long resourceVersion = 0;

	public KubeApiStub(int port) throws IOException {
		// without it each answer waits on the client's delayed acknowledgement
		System.setProperty("sun.net.httpserver.nodelay", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new KubeApiStub(port);
		System.out.println("Kubernetes API stand-in listening on http://127.0.0.1:" + port);
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Forgets every object.
	 */
	public synchronized void clear() {
		collections.clear();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int code;
		JsonObject answer;
		try {
			List<String> path = Arrays.asList(exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/"));
			// api/v1/... or apis/{group}/{version}/...; the rest alternates plural and name
			List<String> rest = path.subList(path.get(0).equals("apis") ? 3 : 2, path.size());
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String method = exchange.getRequestMethod();
			JsonObject body = method.equals("POST") || method.equals("PUT") ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
			boolean statusPath = rest.size() == 5 && rest.get(4).equals("status");
			String namespace = rest.size() >= 3 ? rest.get(1) : null;
			if (rest.size() % 2 == 1 && !statusPath) {
				String key = String.join("/", path);
				Map<String, JsonObject> items = collections.computeIfAbsent(key, k -> new LinkedHashMap<>());
				switch (method) {
				case "POST":
					// The name must be given. generateName, which Kubernetes turns into a name, is
					// not read here, so a body without metadata.name gets 400.
					String name = body.getAsJsonObject("metadata").get("name").getAsString();
					if (items.containsKey(name)) {
						code = 409;
						answer = status(409, "AlreadyExists", String.format("%s \"%s\" already exists", rest.get(rest.size() - 1), name));
						break;
					}
					store(items, namespace, body, null);
					if (rest.get(rest.size() - 1).equals("jobs")) {
						createJobPod(namespace, body);
					}
					code = 201;
					answer = body;
					break;
				case "GET":
					code = 200;
					answer = new JsonObject();
					// Every list comes back as kind List with apiVersion v1, whereas Kubernetes
					// names the kind, such as PodList or JobList, and gives the group version.
					answer.addProperty("apiVersion", "v1");
					answer.addProperty("kind", "List");
					answer.add("metadata", new JsonObject());
					JsonArray list = new JsonArray();
					select(items, query).forEach(list::add);
					answer.add("items", list);
					break;
				case "DELETE":
					select(items, query).forEach(item -> items.remove(nameOf(item)));
					code = 200;
					answer = status(200, null, null);
					break;
				default:
					code = 405;
					answer = status(405, "MethodNotAllowed", method);
				}
			} else {
				int end = statusPath ? path.size() - 1 : path.size();
				Map<String, JsonObject> items = collections.computeIfAbsent(String.join("/", path.subList(0, end - 1)), k -> new LinkedHashMap<>());
				String name = path.get(end - 1);
				JsonObject item = items.get(name);
				if (item == null) {
					code = 404;
					answer = status(404, "NotFound", String.format("%s \"%s\" not found", path.get(end - 2), name));
				} else if (method.equals("GET")) {
					code = 200;
					answer = item;
				} else if (method.equals("PUT")) {
					// The sent resourceVersion is not compared, so a stale update succeeds here,
					// where Kubernetes answers 409 Conflict.
					if (statusPath) {
						item.add("status", body.get("status"));
						item.getAsJsonObject("metadata").addProperty("resourceVersion", String.valueOf(++resourceVersion));
						body = item;
					} else {
						store(items, namespace, body, item);
					}
					code = 200;
					answer = body;
				} else if (method.equals("DELETE")) {
					items.remove(name);
					code = 200;
					// As the API server does, a deleted pod is answered with the pod itself.
					answer = path.get(end - 2).equals("pods") ? item : status(200, null, null);
				} else {
					code = 405;
					answer = status(405, "MethodNotAllowed", method);
				}
			}
		} catch (RuntimeException e) {
			code = 400;
			answer = status(400, "BadRequest", String.valueOf(e));
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Stores the object under its name and fills the fields the server owns; a replaced object
	 * keeps its uid and creation time.
	 */
	private void store(Map<String, JsonObject> items, String namespace, JsonObject object, JsonObject replaced) {
		JsonObject metadata = object.getAsJsonObject("metadata");
		if (namespace != null) {
			metadata.addProperty("namespace", namespace);
		}
		metadata.addProperty("uid", replaced == null ? UUID.randomUUID().toString() : stringOf(replaced.getAsJsonObject("metadata"), "uid"));
		metadata.addProperty("creationTimestamp", replaced == null ? now() : stringOf(replaced.getAsJsonObject("metadata"), "creationTimestamp"));
		metadata.addProperty("resourceVersion", String.valueOf(++resourceVersion));
		items.put(metadata.get("name").getAsString(), object);
	}

	/**
	 * The pod that the Job controller would make: the template's labels plus job-name, its spec,
	 * scheduled, with every container running since now.
	 */
	private void createJobPod(String namespace, JsonObject job) {
		String jobName = nameOf(job);
		JsonObject template = job.getAsJsonObject("spec").getAsJsonObject("template").deepCopy();
		JsonObject metadata = template.has("metadata") ? template.getAsJsonObject("metadata") : new JsonObject();
		metadata.addProperty("name", jobName + "-" + Long.toString(random.nextInt(Integer.MAX_VALUE), 36));
		JsonObject labels = metadata.has("labels") ? metadata.getAsJsonObject("labels") : new JsonObject();
		labels.addProperty("job-name", jobName);
		metadata.add("labels", labels);

		JsonObject condition = new JsonObject();
		condition.addProperty("type", "PodScheduled");
		condition.addProperty("status", "True");
		condition.addProperty("lastTransitionTime", now());
		JsonArray conditions = new JsonArray();
		conditions.add(condition);
		JsonArray containerStatuses = new JsonArray();
		for (JsonElement container : template.getAsJsonObject("spec").getAsJsonArray("containers")) {
			JsonObject running = new JsonObject();
			running.addProperty("startedAt", now());
			JsonObject state = new JsonObject();
			state.add("running", running);
			JsonObject containerStatus = new JsonObject();
			containerStatus.addProperty("name", stringOf(container.getAsJsonObject(), "name"));
			containerStatus.addProperty("image", stringOf(container.getAsJsonObject(), "image"));
			containerStatus.addProperty("imageID", "");
			containerStatus.addProperty("ready", true);
			containerStatus.addProperty("restartCount", 0);
			containerStatus.add("state", state);
			containerStatuses.add(containerStatus);
		}
		JsonObject status = new JsonObject();
		status.addProperty("phase", "Running");
		status.add("conditions", conditions);
		status.add("containerStatuses", containerStatuses);

		JsonObject pod = new JsonObject();
		pod.addProperty("apiVersion", "v1");
		pod.addProperty("kind", "Pod");
		pod.add("metadata", metadata);
		pod.add("spec", template.getAsJsonObject("spec"));
		pod.add("status", status);
		store(collections.computeIfAbsent("api/v1/namespaces/" + namespace + "/pods", k -> new LinkedHashMap<>()), namespace, pod, null);
	}

	/**
	 * The items matching labelSelector (key=value,...) and fieldSelector (path.to.field=value,...).
	 */
	private List<JsonObject> select(Map<String, JsonObject> items, Map<String, String> query) {
		List<JsonObject> selected = new ArrayList<>();
		for (JsonObject item : items.values()) {
			if (matches(item, query.get("labelSelector"), "metadata.labels.") && matches(item, query.get("fieldSelector"), "")) {
				selected.add(item);
			}
		}
		return selected;
	}

	private boolean matches(JsonObject item, String selector, String pathPrefix) {
		if (selector == null || selector.isEmpty()) {
			return true;
		}
		// Only key=value requirements work here: a bare key matches only an empty value, and != or
		// in are read as part of the key or value. Kubernetes treats a bare key as existence and
		// supports those operators.
		for (String requirement : selector.split(",")) {
			String[] keyValue = requirement.split("=", 2);
			JsonElement value = item;
			// label keys may hold dots, so only the prefix is walked field by field
			List<String> fields = new ArrayList<>(Arrays.asList(pathPrefix.split("\\.")));
			fields.removeIf(String::isEmpty);
			fields.addAll(pathPrefix.isEmpty() ? Arrays.asList(keyValue[0].split("\\.")) : List.of(keyValue[0]));
			for (String field : fields) {
				value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(field) : null;
			}
			if (value == null || !value.isJsonPrimitive() || !value.getAsString().equals(keyValue.length > 1 ? keyValue[1] : "")) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String parameter : rawQuery.split("&")) {
				String[] keyValue = parameter.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static JsonObject status(int code, String reason, String message) {
		JsonObject status = new JsonObject();
		status.addProperty("apiVersion", "v1");
		status.addProperty("kind", "Status");
		status.add("metadata", new JsonObject());
		status.addProperty("status", code < 300 ? "Success" : "Failure");
		status.addProperty("reason", reason);
		status.addProperty("message", message);
		status.addProperty("code", code);
		return status;
	}

	private static String nameOf(JsonObject object) {
		return stringOf(object.getAsJsonObject("metadata"), "name");
	}

	private static String stringOf(JsonObject object, String field) {
		return object.has(field) ? object.get(field).getAsString() : "";
	}

	private static String now() {
		return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
	}
}
