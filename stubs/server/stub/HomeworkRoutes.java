// Stand-in backend (see StubServer): the routes of the homework jobs: the lists (/exam), the
// homework page (sitecp.html, which saves a submission or a draft and then sends the ebhp
// urlredirect command) and the subjective questions (the image, &c=8 the page, &c=9 the answer).
// Each user's answers, drafts and submissions are rows of the table "examanswers".
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import stub.StubServer.Reply;

/**
 * Keeps one answer row per user and homework in "examanswers". answer() finds that row, or creates
 * it and starts its clock. The row moves from "" (to do) to "draft" to "done", and once done it
 * can no longer be changed. /exam reads these rows to sort homework into its three lists and to
 * fill in times and scores. /sitecp.html renders the page and, on save, stores the answers and
 * grades the choice questions. /exam/subjective serves a question's image or text and stores an
 * uploaded answer image in the row. The helpers page and redirect build the reply a save returns.
 */
class HomeworkRoutes {

	/**
	 * Rows per page of /exam: page 2 gives the 4th to 6th matching homework.
	 */
	static final int PAGE_SIZE = 3;
	/** The answer row's state for the list types 1 (to do), 2 (done) and 3 (drafts). */
	static final String[] STATES = {"", "done", "draft"};

	static void register(Store store) {
		// paged by "page"; without it (the timetable) every row, with begindate/enddate on adate
		StubServer.route("/exam", request -> {
			JSONArray rows = new JSONArray();
			JSONObject user = store.user(request.get("k"));
			int type = request.getInt("type", 0);
			// A type outside 1 to 3, or a room the user is not in (the quoted rid is searched in
			// the rooms JSON), gives an empty list.
			if (user == null || type < 1 || type > 3 || !user.getJSONArray("rooms").toString().contains("\"" + request.get("rid") + "\"")) {
				return Reply.json(rows);
			}
			// A missing page parses to 0, which turns paging off.
			int page = request.getInt("page", 0);
			int index = 0;
			JSONArray exams = store.table("exams");
			for (int i = 0; i < exams.length(); i++) {
				JSONObject exam = exams.getJSONObject(i);
				// Called with create false, so listing neither adds rows nor starts anyone's
				// answering time.
				JSONObject answer = answer(store, exam.getString("eid"), user.getString("uid"), false);
				String adate = answer == null ? "" : answer.getString("adate");
				// STATES[type - 1] is the state a row needs: type 1 keeps a missing row or state
				// "", 2 keeps "done", and 3 keeps "draft".
				if (!exam.getString("rid").equals(request.get("rid"))
						|| !STATES[type - 1].equals(answer == null ? "" : answer.getString("state"))
						|| !request.get("begindate").isEmpty() && (adate.compareTo(request.get("begindate")) < 0
								|| adate.substring(0, 10).compareTo(request.get("enddate")) > 0)
						|| page > 0 && (index++ < (page - 1) * PAGE_SIZE || index > page * PAGE_SIZE)) {
					continue;
				}
				// The homework's tid must name an existing user, or the getString calls below
				// throw.
				JSONObject teacher = store.find("users", "uid", exam.getString("tid"));
				rows.put(new JSONObject()
						.put("eid", exam.getString("eid"))
						.put("title", exam.getString("title"))
						.put("tname", teacher.getString("realname"))
						.put("adate", adate)
						.put("date", exam.getString("date"))
						.put("usetime", answer == null ? "" : answer.getString("usetime"))
						.put("score", answer == null ? "" : answer.getString("score"))
						.put("totalscore", String.valueOf(totalScore(exam)))
						.put("answercount", String.valueOf(answerCount(store, exam.getString("eid"))))
						.put("face", teacher.getString("face")));
			}
			return Reply.json(rows);
		});

		// flag 1: the editable page (its form is posted by uploadAnswerData), flag 2: the answers
		StubServer.route("/sitecp.html", request -> {
			JSONObject user = store.user(request.get("k"));
			JSONObject exam = store.find("exams", "eid", request.get("eid"));
			if (user == null || exam == null || !exam.getString("rid").equals(request.get("rid"))) {
				// A failed save still answers with the redirect command (status 0, back to the
				// editable page); a plain view gets a short message instead.
				return request.get("action").equals("save") ? redirect(0, page(request, 1)) : Reply.html("<html><body>作业不存在</body></html>");
			}
			// Called with create true, so the first view in either mode creates the row and starts
			// timing from that moment.
			JSONObject answer = answer(store, exam.getString("eid"), user.getString("uid"), true);
			boolean done = answer.getString("state").equals("done");
			if (request.get("action").equals("save")) {
				// A submitted row is never overwritten; the save is refused and the user is sent
				// to the answers view.
				if (done) {
					return redirect(0, page(request, 2));
				}
				int score = 0;
				JSONArray questions = exam.getJSONArray("questions");
				for (int i = 0; i < questions.length(); i++) {
					JSONObject q = questions.getJSONObject(i);
					String given = request.get("q" + q.getString("qid")).trim();
					answer.getJSONObject("answers").put(q.getString("qid"), given);
					// Only questions that carry an "answer" are graded. optString gives null when
					// it is missing, and equals(null) is false, so subjective questions score
					// nothing. The comparison is exact after trimming: "a" does not match "A".
					if (given.equals(q.optString("answer", null))) score += q.getInt("score");
				}
				// flag "1" submits; any other value saves a draft. A draft keeps the answers but
				// not the score.
				boolean submit = request.get("flag").equals("1");
				answer.put("state", submit ? "done" : "draft");
				if (submit) {
					answer.put("adate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
							.put("usetime", Math.max(1, (System.currentTimeMillis() - answer.getLong("start")) / 60000) + "分钟")
							.put("score", String.valueOf(score));
				}
				// A submission goes on to the answers view (flag 2) and a draft back to the
				// editable page (flag 1).
				return redirect(1, page(request, submit ? 2 : 1));
			}
			String k = request.get("k");
			// The page is editable only with flag 1 on a row that is not done; otherwise it is
			// read-only.
			boolean edit = request.get("flag").equals("1") && !done;
			// uploadAnswerData(1) submits and any other value saves a draft; the hidden flag field
			// starts at 0.
			StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
					.append(exam.getString("title")).append("</title><script>function uploadAnswerData(flag){")
					.append("var f=document.forms[0];f.flag.value=flag;f.submit();}</script></head><body><h3>")
					.append(exam.getString("title")).append("</h3><p>").append(store.find("users", "uid", exam.getString("tid")).getString("realname"))
					.append(" 发布：").append(exam.getString("date")).append(" 总分：").append(totalScore(exam)).append("</p>");
			if (done) {
				html.append("<p>提交：").append(answer.getString("adate")).append(" 用时：").append(answer.getString("usetime"))
						.append(" 得分：").append(answer.getString("score")).append("</p>");
			}
			if (edit) {
				// The form posts to action=save with eid, rid and k in the query and one field
				// q<qid> per choice question.
				html.append("<form method=\"post\" action=\"sitecp.html?action=save&eid=").append(exam.getString("eid"))
						.append("&rid=").append(exam.getString("rid")).append("&k=").append(k)
						.append("\"><input type=\"hidden\" name=\"flag\" value=\"0\">");
			}
			JSONArray questions = exam.getJSONArray("questions");
			for (int i = 0; i < questions.length(); i++) {
				JSONObject q = questions.getJSONObject(i);
				String qid = q.getString("qid");
				String url = Store.BASE.substring(7) + "/exam/subjective?qid=" + qid + "&k=" + k;
				html.append("<p>").append(i + 1).append(". ").append(q.getString("text")).append("（").append(q.getInt("score")).append("分）<br>");
				// A choice question gets a text field filled with the saved answer. Any other kind
				// gets its image (for "jpeg"), the ebhp drawing and upload links when editable,
				// and the uploaded answer image.
				if (q.getString("kind").equals("choice")) {
					String given = answer.getJSONObject("answers").optString(qid);
					html.append(edit ? "<input name=\"q" + qid + "\" value=\"" + given + "\">" : "答：" + given);
				} else {
					if (q.getString("kind").equals("jpeg")) html.append("<img src=\"https://").append(url).append("\"><br>");
					if (edit) {
						html.append("<a href='ebhp://{\"method\":\"subjective\",\"url\":\"").append(q.getString("kind")).append("://").append(url)
								.append("\"}'>画板作答</a> <a href='ebhp://{\"method\":\"upanswer\",\"url\":\"https://").append(url).append("\"}'>上传图片</a>");
					}
					String image = answer.getJSONObject("images").optString(qid);
					// The image was stored by the c=9 upload below.
					if (!image.isEmpty()) html.append("<br><img src=\"").append(image).append("\">");
				}
				html.append("</p>");
			}
			return Reply.html(html.append(edit ? "</form>" : "").append("</body></html>").toString());
		});

		// a subjective question: its image, its page (&c=8), the upload of its answer (&c=9, raw 1/0)
		StubServer.route("/exam/subjective", request -> {
			JSONObject exam = null;
			JSONObject question = null;
			JSONArray exams = store.table("exams");
			// The outer loop stops once the qid is found, leaving exam set to the homework that
			// holds it.
			for (int i = 0; i < exams.length() && question == null; i++) {
				exam = exams.getJSONObject(i);
				JSONArray questions = exam.getJSONArray("questions");
				for (int j = 0; j < questions.length(); j++) {
					if (questions.getJSONObject(j).getString("qid").equals(request.get("qid"))) question = questions.getJSONObject(j);
				}
			}
			if (question == null) {
				return Reply.status(404, "not found");
			}
			// c=8 gives the text page. Any c other than 8 or 9, including none, gives the image.
			if (request.get("c").equals("8")) {
				return Reply.html("<html><head><meta charset=\"utf-8\"></head><body><p>" + question.getString("text") + "</p></body></html>");
			}
			if (!request.get("c").equals("9")) {
				return Reply.bytes("image/png", Store.png("question-" + question.getString("qid")));
			}
			JSONObject user = store.user(request.get("k"));
			byte[] file = request.files.get("FileName");
			// The app gets "1" for a stored image and "0" for any failure, as raw text.
			if (user == null || file == null || file.length == 0) {
				return Reply.text("text/plain; charset=utf-8", "0");
			}
			// Creates the row if needed, as opening the page would.
			JSONObject answer = answer(store, exam.getString("eid"), user.getString("uid"), true);
			if (answer.getString("state").equals("done")) {
				return Reply.text("text/plain; charset=utf-8", "0");
			}
			// A file whose first byte is 0x89, the first byte of the PNG signature, is saved as
			// png and anything else as jpg. A new upload replaces the earlier image for this
			// question.
			answer.getJSONObject("images").put(question.getString("qid"), store.saveFile(file, file[0] == (byte) 0x89 ? "png" : "jpg"));
			return Reply.text("text/plain; charset=utf-8", "1");
		});
	}

	/** The user's answer row of a homework; made (and the answering time started) when asked to. */
	static JSONObject answer(Store store, String eid, String uid, boolean create) throws Exception {
		JSONArray answers = store.table("examanswers");
		for (int i = 0; i < answers.length(); i++) {
			JSONObject row = answers.getJSONObject(i);
			// The first matching row is returned. This method creates a row only when none
			// matches, so it never adds a second row for the same user and homework.
			if (row.getString("eid").equals(eid) && row.getString("uid").equals(uid)) return row;
		}
		if (!create) return null;
		// start holds epoch milliseconds, from which a submission derives usetime, and state ""
		// means not yet started.
		JSONObject row = new JSONObject().put("eid", eid).put("uid", uid).put("state", "").put("start", System.currentTimeMillis())
				.put("adate", "").put("usetime", "").put("score", "").put("answers", new JSONObject()).put("images", new JSONObject());
		answers.put(row);
		return row;
	}

	static int totalScore(JSONObject exam) throws Exception {
		int total = 0;
		JSONArray questions = exam.getJSONArray("questions");
		// The total is the sum of the question scores: questions of 5 and 10 give 15.
		for (int i = 0; i < questions.length(); i++) total += questions.getJSONObject(i).getInt("score");
		return total;
	}

	static int answerCount(Store store, String eid) throws Exception {
		int count = 0;
		JSONArray answers = store.table("examanswers");
		for (int i = 0; i < answers.length(); i++) {
			// Only submitted rows count; drafts and untouched rows do not.
			if (answers.getJSONObject(i).getString("eid").equals(eid) && answers.getJSONObject(i).getString("state").equals("done")) count++;
		}
		return count;
	}

	/** The homework page again, with this flag. */
	static String page(StubServer.Request request, int flag) {
		// Rebuilds the homework page address from the request's host, eid, rid and k, changing
		// only flag.
		return "https://" + request.host + "/sitecp.html?action=ctlogin&type=mexam&flag=" + flag + "&eid=" + request.get("eid")
				+ "&rid=" + request.get("rid") + "&k=" + request.get("k");
	}

	/** What the page shows after saving: it sends the ebhp urlredirect command. */
	static Reply redirect(int status, String url) {
		// Status 0 reports failure and 1 success. The script follows the command at once, and the
		// link is shown with a label that matches the status.
		String command = "ebhp://{\"method\":\"urlredirect\",\"status\":" + status + ",\"url\":\"" + url + "\"}";
		return Reply.html("<html><head><meta charset=\"utf-8\"><script>location.href='" + command + "';</script></head><body><a href='"
				+ command + "'>" + (status == 0 ? "提交失败" : "提交成功") + "</a></body></html>");
	}
}
