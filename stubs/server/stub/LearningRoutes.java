// Stand-in backend (see StubServer): the routes of the learning jobs: courses and their teachers.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.StubServer.Reply;

class LearningRoutes {

	static void register(Store store) {
		// type 0: the user's courses in the room, type 1: all of the room's; a row with fid "0"
		// heads each category
		StubServer.route("/folder", request -> {
			JSONArray rows = new JSONArray();
			JSONObject user = store.user(request.get("k"));
			if (user == null) return Reply.json(rows);
			boolean mine = request.getInt("type", 0) == 0;
			String category = null;
			JSONArray courses = store.table("courses");
			for (int i = 0; i < courses.length(); i++) {
				JSONObject course = courses.getJSONObject(i);
				if (!course.getString("rid").equals(request.get("rid"))) continue;
				if (mine && !course.getJSONArray("students").toString().contains("\"" + user.getString("uid") + "\"")) continue;
				if (!course.getString("category").equals(category)) {
					category = course.getString("category");
					rows.put(new JSONObject().put("fid", "0").put("name", category).put("face", "").put("num", "0").put("itemid", 0));
				}
				int num = 0;
				JSONArray coursewares = store.table("coursewares");
				for (int j = 0; j < coursewares.length(); j++) {
					if (coursewares.getJSONObject(j).optString("fid").equals(course.getString("fid"))) num++;
				}
				rows.put(new JSONObject()
						.put("fid", course.getString("fid"))
						.put("name", course.getString("name"))
						.put("face", Store.image("course-" + course.getString("fid")))
						.put("num", String.valueOf(num))
						.put("itemid", course.getInt("itemid")));
			}
			return Reply.json(rows);
		});

		StubServer.route("/folder/teacher", request -> {
			JSONArray rows = new JSONArray();
			JSONObject course = store.find("courses", "fid", request.get("fid"));
			if (store.user(request.get("k")) == null || course == null) return Reply.json(rows);
			JSONArray teachers = course.getJSONArray("teachers");
			for (int i = 0; i < teachers.length(); i++) {
				JSONObject teacher = store.find("users", "uid", teachers.getString(i));
				rows.put(new JSONObject()
						.put("tid", teacher.getString("uid"))
						.put("tname", teacher.getString("realname"))
						.put("face", teacher.getString("face")));
			}
			return Reply.json(rows);
		});
	}
}
