// Stand-in backend (see StubServer): the routes of the account jobs: log-in, register, rooms,
// forgotten password.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.StubServer.Reply;

/**
 * Registers four handlers on StubServer that read and change the shared Store. /login checks the
 * name and password, then opens a session whose key k the other routes pass to store.user. /reg
 * appends a user row, /room lists the rooms of the session's user, and /forget looks an email up
 * among the users.
 */
class AccountRoutes {

	static void register(Store store) {
		StubServer.route("/login", request -> {
			JSONObject user = store.find("users", "user", request.get("user"));
			// Status -1 is an unknown name, 1 is a wrong password, and 0 comes with the profile
			// and the session key.
			if (user == null) {
				return Reply.json(new JSONObject().put("status", -1));
			}
			if (!user.getString("passwd").equals(request.get("passwd"))) {
				return Reply.json(new JSONObject().put("status", 1));
			}
			return Reply.json(new JSONObject()
					.put("status", 0)
					.put("face", user.getString("face"))
					.put("realname", user.getString("realname"))
					.put("nickname", user.getString("nickname"))
					.put("credit", user.getInt("credit"))
					.put("k", store.openSession(user))
					.put("role", user.getString("role")));
		});

		StubServer.route("/reg", request -> {
			String name = request.get("user");
			if (name.isEmpty() || request.get("passwd").isEmpty()) {
				return Reply.json(new JSONObject().put("status", 1).put("msg", "用户名和密码不能为空"));
			}
			if (store.find("users", "user", name) != null) {
				return Reply.json(new JSONObject().put("status", 1).put("msg", "用户名已存在"));
			}
			// A new user gets role "s", no credit and only the first row of the rooms table, so
			// that table must not be empty or getJSONObject(0) throws.
			store.table("users").put(new JSONObject()
					.put("uid", store.newId())
					.put("user", name)
					.put("passwd", request.get("passwd"))
					.put("email", request.get("email"))
					.put("realname", "")
					.put("nickname", name)
					.put("sex", "0")
					.put("birthday", "")
					.put("qq", "")
					.put("profile", "")
					.put("credit", 0)
					.put("role", "s")
					.put("face", Store.image("face-" + name))
					.put("rooms", new JSONArray().put(store.table("rooms").getJSONObject(0).getString("rid"))));
			return Reply.json(new JSONObject().put("status", 0));
		});

		StubServer.route("/room", request -> {
			JSONArray rooms = new JSONArray();
			JSONObject user = store.user(request.get("k"));
			if (user != null) {
				JSONArray rids = user.getJSONArray("rooms");
				for (int i = 0; i < rids.length(); i++) {
					JSONObject room = store.find("rooms", "rid", rids.getString(i));
					// The room is copied through its JSON text before face is added, so the stored
					// room row never gains a face field.
					rooms.put(new JSONObject(room.toString()).put("face", Store.image("room-" + room.getString("rid"))));
				}
			}
			return Reply.json(rooms);
		});

		StubServer.route("/forget", request -> {
			String email = request.get("email");
			// Here status 0 means the email is unknown and 1 means it was found, the other way
			// round from /reg.
			if (store.find("users", "email", email) == null) {
				return Reply.json(new JSONObject().put("status", 0).put("msg", "该邮箱未注册"));
			}
			return Reply.json(new JSONObject().put("status", 1).put("mailurl", "http://mail." + email.substring(email.indexOf('@') + 1) + "/"));
		});
	}

}
