// Stand-in backend (see StubServer): the counts of the older home (/count): its bar's course,
// homework and question badges and its user centre's notice and purchase counts.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.StubServer.Reply;

class HomeRoutes {

	static void register(Store store) {
		// for the session's user in the room: coursecount its courses, examcount the homework of its
		// "做作业" list (neither handed in nor drafted), askcount its questions that have answers,
		// noticecount the room's notices, paycount its paid courses (those with an itemid)
		StubServer.route("/count", request -> {
			JSONObject user = store.user(request.get("k"));
			String rid = request.get("rid");
			int[] count = new int[5];
			if (user != null && user.getJSONArray("rooms").toString().contains("\"" + rid + "\"")) {
				String uid = user.getString("uid");
				JSONArray courses = store.table("courses");
				for (int i = 0; i < courses.length(); i++) {
					JSONObject course = courses.getJSONObject(i);
					if (!course.getString("rid").equals(rid) || !course.getJSONArray("students").toString().contains("\"" + uid + "\"")) continue;
					count[0]++;
					if (course.getInt("itemid") > 0) count[4]++;
				}
				JSONArray exams = store.table("exams");
				for (int i = 0; i < exams.length(); i++) {
					JSONObject answer = HomeworkRoutes.answer(store, exams.getJSONObject(i).getString("eid"), uid, false);
					if (exams.getJSONObject(i).getString("rid").equals(rid) && (answer == null || answer.getString("state").isEmpty())) count[1]++;
				}
				JSONArray questions = store.table("questions");
				for (int i = 0; i < questions.length(); i++) {
					JSONObject q = questions.getJSONObject(i);
					if (q.getString("rid").equals(rid) && q.getString("uid").equals(uid) && q.getJSONArray("answers").length() > 0) count[2]++;
				}
				JSONArray notices = store.table("notices");
				for (int i = 0; i < notices.length(); i++) {
					if (notices.getJSONObject(i).getString("rid").equals(rid)) count[3]++;
				}
			}
			return Reply.json(new JSONObject().put("coursecount", count[0]).put("examcount", count[1])
					.put("askcount", count[2]).put("noticecount", count[3]).put("paycount", count[4]));
		});
	}
}
