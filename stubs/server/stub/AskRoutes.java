// Stand-in backend (see StubServer): the routes of the ask jobs: the question lists, a question's
// page with its answers, asking and answering.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stub.StubServer.Reply;

/**
 * Serves questions and answers from the Store's questions table. Every route first resolves the
 * session key k through store.user. /ask filters, sorts and pages a room's questions into list
 * rows. /ask/detail returns the address of /ask/page, which renders one question and its answers
 * as HTML. /ask/add appends either a new question or an answer to one. The helpers name and entry
 * format people and entries, and escape is applied to titles, names and text placed in the page.
 */
class AskRoutes {

	/**
	 * Rows per page of /ask: page 2 gives the sorted matches at indexes 6 to 11.
	 */
	static final int PAGE = 6;

	static void register(Store store) {
		// type 1: a student's own questions, or those put to a teacher; type 2: those of the
		// teacher's courses; type 0: all of the room's. Newest first, PAGE rows a page. With
		// begindate and enddate (the timetable): all the user's questions asked in those days.
		StubServer.route("/ask", request -> {
			JSONArray rows = new JSONArray();
			JSONObject user = store.user(request.get("k"));
			if (user == null) return Reply.json(rows);
			String uid = user.getString("uid");
			int type = request.getInt("type", 0);
			// A non-empty begindate selects the timetable mode, which ignores both type and page.
			boolean dated = !request.get("begindate").isEmpty();
			List<JSONObject> found = new ArrayList<>();
			JSONArray questions = store.table("questions");
			for (int i = 0; i < questions.length(); i++) {
				JSONObject q = questions.getJSONObject(i);
				if (!q.getString("rid").equals(request.get("rid"))) continue;
				if (dated) {
					// Takes the day part of a "yyyy-MM-dd HH:mm" date. It is compared as text,
					// which orders correctly because the fields are zero-padded, and both bounds
					// are inclusive.
					String day = q.getString("date").substring(0, 10);
					if (!uid.equals(q.getString("uid")) || day.compareTo(request.get("begindate")) < 0 || day.compareTo(request.get("enddate")) > 0) continue;
				} else if (type == 1 && !uid.equals(q.getString(user.getString("role").equals("t") ? "tid" : "uid"))) {
					continue;
				} else if (type == 2 && !store.find("courses", "fid", q.getString("fid")).getJSONArray("teachers").toString().contains("\"" + uid + "\"")) {
					continue;
				}
				found.add(q);
			}
			// Dates sort newest first as text. List.sort is stable, so questions with equal dates
			// keep their table order.
			found.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
			int page = request.getInt("page", 1);
			// For page 2 with 8 matches, i runs from 6 to 7. A page of 0 or less starts below
			// zero, so the i >= 0 test ends the loop at once and the list is empty.
			for (int i = dated ? 0 : (page - 1) * PAGE; i >= 0 && i < (dated ? found.size() : Math.min(found.size(), page * PAGE)); i++) {
				JSONObject q = found.get(i);
				JSONObject asker = store.find("users", "uid", q.getString("uid"));
				JSONArray answers = q.getJSONArray("answers");
				// Ends as 1 if any answer is marked best, otherwise 0.
				int best = 0;
				for (int j = 0; j < answers.length(); j++) {
					best = Math.max(best, answers.getJSONObject(j).getInt("best"));
				}
				// answerdate takes the date of the last answer, because /ask/add appends answers
				// in order.
				rows.put(new JSONObject()
						.put("qid", q.getString("qid"))
						.put("title", q.getString("title"))
						.put("author", name(asker))
						.put("catname", store.find("courses", "fid", q.getString("fid")).getString("name"))
						.put("date", q.getString("date"))
						.put("answerdate", answers.length() == 0 ? "" : answers.getJSONObject(answers.length() - 1).getString("date"))
						.put("answercount", String.valueOf(answers.length()))
						.put("hasbest", best)
						.put("face", asker.getString("face")));
			}
			return Reply.json(rows);
		});

		StubServer.route("/ask/detail", request -> {
			JSONObject q = store.find("questions", "qid", request.get("qid"));
			// An unknown session and an unknown qid get the same reply.
			if (store.user(request.get("k")) == null || q == null) {
				return Reply.json(new JSONObject().put("status", 1).put("msg", "问题不存在"));
			}
			// The app opens aurl, which leads to /ask/page below with the same k.
			return Reply.json(new JSONObject().put("aurl", Store.SECURE + "/ask/page?qid=" + q.getString("qid") + "&k=" + request.get("k")));
		});

		// The question page: the question, then its answers, each with its picture and voice
		StubServer.route("/ask/page", request -> {
			JSONObject q = store.find("questions", "qid", request.get("qid"));
			// Fails with a plain 404 rather than JSON, because the caller expects a page.
			if (store.user(request.get("k")) == null || q == null) return Reply.status(404, "not found");
			JSONObject course = store.find("courses", "fid", q.getString("fid"));
			// tid may name no user, for example when it was left empty; teacher is then null and
			// the "提给" part is left out.
			JSONObject teacher = store.find("users", "uid", q.getString("tid"));
			StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>问题详情</title></head><body>");
			page.append("<h3>").append(escape(q.getString("title"))).append("</h3><p>")
					.append(escape(course.getString("name"))).append(teacher == null ? "" : " · 提给" + escape(name(teacher))).append("</p>");
			// The question is rendered like an answer, from its own uid, txt, date, image and
			// audio.
			entry(page, store.find("users", "uid", q.getString("uid")), q);
			JSONArray answers = q.getJSONArray("answers");
			page.append("<h4>").append(answers.length()).append("个回答</h4>");
			for (int i = 0; i < answers.length(); i++) {
				JSONObject answer = answers.getJSONObject(i);
				if (answer.getInt("best") == 1) page.append("<p><b>最佳答案</b></p>");
				entry(page, store.find("users", "uid", answer.getString("uid")), answer);
			}
			return Reply.html(page.append("</body></html>").toString());
		});

		// type 0: a new question (title and a course of the room needed), type 1: an answer to qid
		StubServer.route("/ask/add", request -> {
			JSONObject user = store.user(request.get("k"));
			if (user == null) return Reply.json(new JSONObject().put("status", 1).put("msg", "请先登录"));
			byte[] image = request.files.get("image");
			byte[] audio = request.files.get("audio");
			// At least one of text, picture or voice is needed; the title of a new question is
			// checked separately.
			if (request.get("txt").isEmpty() && image == null && audio == null) {
				return Reply.json(new JSONObject().put("status", 1).put("msg", "没有内容"));
			}
			JSONObject entry = new JSONObject()
					.put("uid", user.getString("uid"))
					.put("txt", request.get("txt"))
					.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
					.put("image", image == null ? "" : store.saveFile(image, "jpg"))
					.put("audio", audio == null ? "" : store.saveFile(audio, "amr"));
			// Only "1" means an answer; any other type, or none, makes a new question.
			if (request.get("type").equals("1")) {
				JSONObject q = store.find("questions", "qid", request.get("qid"));
				if (q == null) return Reply.json(new JSONObject().put("status", 1).put("msg", "问题不存在"));
				// Answers start with best 0, and nothing here sets it to 1.
				q.getJSONArray("answers").put(entry.put("best", 0));
			} else {
				JSONObject course = store.find("courses", "fid", request.get("fid"));
				// The course must exist and belong to the posted rid.
				if (request.get("title").isEmpty() || course == null || !course.getString("rid").equals(request.get("rid"))) {
					return Reply.json(new JSONObject().put("status", 1).put("msg", "请填写标题并选择课程"));
				}
				// The entry object itself becomes the question row, so /ask/page reads the
				// question's text, picture and voice from the same fields as an answer's.
				store.table("questions").put(entry
						.put("qid", store.newId())
						.put("rid", request.get("rid"))
						.put("fid", request.get("fid"))
						.put("tid", request.get("tid"))
						.put("title", request.get("title"))
						.put("answers", new JSONArray()));
			}
			return Reply.json(new JSONObject().put("status", 0));
		});
	}

	/**
	 * /reg leaves realname empty, so a new user shows under the nickname, which equals the user
	 * name.
	 */
	private static String name(JSONObject user) throws JSONException {
		return user.getString("realname").isEmpty() ? user.getString("nickname") : user.getString("realname");
	}

	/** Who wrote it and when, its text, picture and voice. */
	private static void entry(StringBuilder page, JSONObject user, JSONObject entry) throws JSONException {
		// user must be a row that exists; a null user makes name throw.
		page.append("<div><p>").append(escape(name(user))).append(" ").append(entry.getString("date")).append("</p><p>")
				.append(escape(entry.getString("txt"))).append("</p>");
		// image and audio hold the paths returned by store.saveFile and are written into the page
		// as they are.
		if (!entry.getString("image").isEmpty()) page.append("<img src=\"").append(entry.getString("image")).append("\" width=\"100%\">");
		if (!entry.getString("audio").isEmpty()) page.append("<audio controls src=\"").append(entry.getString("audio")).append("\"></audio>");
		page.append("</div>");
	}

	private static String escape(String text) {
		// The & is replaced first so the later entities are not escaped twice: "a<b" becomes
		// "a&lt;b", not "a&amp;lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
