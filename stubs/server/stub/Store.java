// Stand-in backend (see StubServer): the one store of users, rooms and everything the routes
// serve, seeded from the JSON files in stubs/server/data/ (each file's keys are tables: arrays of
// rows). Routes read and change it under its lock.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

public class Store {

	/** Where the server's own files (images, uploads, pages) are served from. */
	public static final String BASE = "http://i.school.example";
	/** Where its pages that carry the session key are served from. */
	public static final String SECURE = "https://i.school.example";

	private final JSONObject tables = new JSONObject();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int lastId = 9000;

	Store(String dataDir) throws IOException, JSONException {
		File[] seeds = new File(dataDir).listFiles((dir, name) -> name.endsWith(".json"));
		java.util.Arrays.sort(seeds);
		for (File seed : seeds) {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
			for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
				String key = keys.next();
				tables.put(key, data.get(key));
			}
		}
		StubServer.route("/img/*", request -> {
			byte[] data = files.get(request.path);
			return StubServer.Reply.bytes("image/png", data != null ? data : png(request.path));
		});
		StubServer.route("/files/*", request -> {
			byte[] data = files.get(request.path);
			return data == null ? StubServer.Reply.status(404, "not found") : StubServer.Reply.bytes("application/octet-stream", data);
		});
	}

	/** A table of the seed data; an empty one is made when it is missing. */
	public JSONArray table(String name) {
		JSONArray table = tables.optJSONArray(name);
		if (table == null) {
			table = new JSONArray();
			try {
				tables.put(name, table);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return table;
	}

	/** The first row of a table whose field has the value, or null. */
	public JSONObject find(String table, String field, String value) {
		JSONArray rows = table(table);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row != null && String.valueOf(value).equals(row.optString(field, null))) return row;
		}
		return null;
	}

	/** A new numeric id, unique in the store. */
	public synchronized String newId() {
		return String.valueOf(++lastId);
	}

	/** Opens a session for the user and gives its key. */
	public String openSession(JSONObject user) {
		String k;
		do {
			k = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		} while (sessions.containsKey(k));
		sessions.put(k, user.optString("user"));
		return k;
	}

	/** The user of a session key, or null. */
	public JSONObject user(String k) {
		String name = sessions.get(k);
		return name == null ? null : find("users", "user", name);
	}

	/** Keeps an uploaded file and gives the URL it is served at. */
	public String saveFile(byte[] data, String extension) {
		String path = ("png".equals(extension) || "jpg".equals(extension) ? "/img/" : "/files/") + newId() + "." + extension;
		files.put(path, data);
		return BASE + path;
	}

	/** The bytes a URL of this server serves, or null. */
	public byte[] file(String url) {
		return url.startsWith(BASE) ? files.get(url.substring(BASE.length())) : null;
	}

	/** A picture for a name: a square in a colour taken from the name. */
	static byte[] png(String name) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The URL of the picture for a name. */
	public static String image(String name) {
		return BASE + "/img/" + name + ".png";
	}
}
