// Stand-in backend (see StubServer): the routes of the schedule jobs: the timetable (its page,
// the month counts, the study log of a date range), the notices and the interactive classroom.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Map;
import java.util.TreeMap;

import stub.StubServer.Reply;

class ScheduleRoutes {

	static final int NOTICE_PAGE = 5;

	/** The kinds of the timetable: l study logs, e homework handed in, a questions asked. */
	static final String[][] KINDS = {{"l", "listencount", "听课"}, {"e", "examcount", "作业"}, {"a", "askcount", "答疑"}};

	static void register(Store store) {
		// the grid's counts per day, only for the days from begindate to enddate
		StubServer.route("/calendar", request -> {
			JSONObject reply = new JSONObject();
			String uid = uid(store, request);
			for (String[] kind : KINDS) {
				JSONArray counts = new JSONArray();
				for (Map.Entry<String, Integer> day : days(store, uid, kind[0]).entrySet()) {
					if (day.getKey().compareTo(request.get("begindate")) >= 0 && day.getKey().compareTo(request.get("enddate")) <= 0) {
						counts.put(new JSONObject().put("d", day.getKey()).put("e", day.getValue()));
					}
				}
				reply.put(kind[1], counts);
			}
			return Reply.json(reply);
		});

		// the user's study logs begun or last studied from begindate to enddate
		StubServer.route("/clog", request -> {
			JSONArray rows = new JSONArray();
			String uid = uid(store, request);
			String begin = request.get("begindate");
			String end = request.get("enddate");
			JSONArray logs = store.table("studylogs");
			for (int i = 0; i < logs.length(); i++) {
				JSONObject log = logs.getJSONObject(i);
				String start = log.getString("startdate");
				String last = log.getString("lastdate");
				if (!log.getString("uid").equals(uid)
						|| (start.compareTo(begin) < 0 || start.compareTo(end) > 0) && (last.compareTo(begin) < 0 || last.compareTo(end) > 0)) continue;
				JSONObject courseware = store.find("coursewares", "id", log.getString("cwid"));
				rows.put(new JSONObject()
						.put("cwid", log.getString("cwid"))
						.put("title", courseware.getString("name"))
						.put("filetype", courseware.getString("filetype"))
						.put("startdate", start)
						.put("lastdate", last)
						.put("ctime", time(log.optInt("ctime")))
						.put("ltime", time(log.optInt("ltime"))));
			}
			return Reply.json(rows);
		});

		StubServer.route("/app/calendar.html", request -> {
			String uid = uid(store, request);
			if (uid.isEmpty()) return Reply.html("<html><body><p>请先登录</p></body></html>");
			YearMonth month = request.get("ym").isEmpty() ? YearMonth.now() : YearMonth.parse(request.get("ym"));
			String link = "calendar.html?rid=" + request.get("rid") + "&amp;k=" + URLEncoder.encode(request.get("k"), StandardCharsets.UTF_8) + "&amp;ym=";
			StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>学习课表</title></head><body>")
					.append("<h3>").append(month.getYear()).append("年").append(month.getMonthValue()).append("月</h3>")
					.append("<p><a href=\"").append(link).append(month.minusMonths(1)).append("\">上个月</a> ")
					.append("<a href=\"").append(link).append(month.plusMonths(1)).append("\">下个月</a></p><ul>");
			TreeMap<String, StringBuilder> lines = new TreeMap<>();
			TreeMap<String, String> months = new TreeMap<>();
			for (String[] kind : KINDS) {
				for (Map.Entry<String, Integer> day : days(store, uid, kind[0]).entrySet()) {
					String ym = day.getKey().substring(0, 7);
					months.put(ym, "<a href=\"" + link + ym + "\">" + ym.substring(0, 4) + "年" + Integer.parseInt(ym.substring(5)) + "月</a> ");
					if (!ym.equals(month.toString())) continue;
					String command = "{\"method\":\"calendar\",\"type\":\"" + kind[0] + "\",\"d\":\"" + day.getKey() + "\",\"rid\":\"" + request.get("rid") + "\"}";
					lines.computeIfAbsent(day.getKey(), d -> new StringBuilder())
							.append(" <a href=\"ebhp://").append(URLEncoder.encode(command, StandardCharsets.UTF_8)).append("\">")
							.append(kind[2]).append(day.getValue()).append("</a>");
				}
			}
			for (Map.Entry<String, StringBuilder> line : lines.entrySet()) {
				page.append("<li>").append(line.getKey()).append(line.getValue()).append("</li>");
			}
			if (lines.isEmpty()) page.append("<li>本月没有学习记录</li>");
			page.append("</ul><p>有记录的月份：");
			for (String a : months.descendingMap().values()) page.append(a);
			return Reply.html(page.append("</p></body></html>").toString());
		});

		// the room's notices, newest first
		StubServer.route("/notice", request -> {
			JSONArray rows = new JSONArray();
			if (uid(store, request).isEmpty()) return Reply.json(rows);
			JSONArray notices = store.table("notices");
			int skip = (request.getInt("page", 1) - 1) * NOTICE_PAGE;
			for (int i = notices.length() - 1; i >= 0 && rows.length() < NOTICE_PAGE; i--) {
				JSONObject notice = notices.getJSONObject(i);
				if (!notice.getString("rid").equals(request.get("rid")) || skip-- > 0) continue;
				rows.put(new JSONObject()
						.put("id", notice.getString("id"))
						.put("title", notice.getString("title"))
						.put("date", notice.getString("date"))
						.put("author", notice.getString("author")));
			}
			return Reply.json(rows);
		});

		StubServer.route("/notice/detail", request -> {
			JSONObject notice = store.find("notices", "id", request.get("id"));
			if (uid(store, request).isEmpty() || notice == null) {
				return Reply.json(new JSONObject().put("status", 1).put("msg", "通知不存在"));
			}
			return Reply.json(new JSONObject().put("message", notice.getString("message")));
		});

		// the room's exercises; img is the user's answer, "" until answered
		StubServer.route("/iaclassroomlog", request -> {
			JSONArray rows = new JSONArray();
			String uid = uid(store, request);
			JSONArray exercises = store.table("exercises");
			for (int i = 0; i < exercises.length() && !uid.isEmpty(); i++) {
				JSONObject exercise = exercises.getJSONObject(i);
				if (!exercise.getString("rid").equals(request.get("rid"))) continue;
				JSONObject teacher = store.find("users", "uid", exercise.getString("uid"));
				JSONObject answer = answer(store, exercise.getString("icid"), uid);
				rows.put(new JSONObject()
						.put("icid", exercise.getString("icid"))
						.put("title", exercise.getString("title"))
						.put("dateline", exercise.getString("dateline"))
						.put("username", teacher.getString("user"))
						.put("realname", teacher.getString("realname"))
						.put("nickname", teacher.getString("nickname"))
						.put("resource", Store.image("exercise-" + exercise.getString("icid")))
						.put("img", answer == null ? "" : answer.getString("img")));
			}
			return Reply.json(rows);
		});

		StubServer.route("/iaclassroomlog/upanswer", request -> {
			String uid = uid(store, request);
			String icid = request.get("icid");
			byte[] drawing = request.files.get("FileName");
			if (uid.isEmpty() || store.find("exercises", "icid", icid) == null || drawing == null) {
				return Reply.json(new JSONObject().put("status", 1).put("msg", uid.isEmpty() ? "请先登录" : "没有可上传的答案"));
			}
			JSONObject answer = answer(store, icid, uid);
			if (answer == null) {
				answer = new JSONObject().put("icid", icid).put("uid", uid);
				store.table("exerciseAnswers").put(answer);
			}
			answer.put("img", store.saveFile(drawing, "jpg"));
			return Reply.json(new JSONObject().put("status", 0).put("img", answer.getString("img")));
		});
	}

	/** The uid of the request's session, or "". */
	static String uid(Store store, StubServer.Request request) {
		JSONObject user = store.user(request.get("k"));
		return user == null ? "" : user.optString("uid");
	}

	/** The user's count per day of one kind. */
	static TreeMap<String, Integer> days(Store store, String uid, String kind) {
		TreeMap<String, Integer> days = new TreeMap<>();
		String[] source = kind.equals("l") ? new String[] {"studylogs", "startdate", "lastdate"}
				: kind.equals("e") ? new String[] {"examanswers", "adate"} : new String[] {"questions", "date"};
		JSONArray rows = store.table(source[0]);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row == null || !row.optString("uid").equals(uid)) continue;
			String first = null;
			for (int f = 1; f < source.length; f++) {
				String date = row.optString(source[f]);
				if (date.length() < 10 || date.substring(0, 10).equals(first)) continue;
				first = date.substring(0, 10);
				days.merge(first, 1, Integer::sum);
			}
		}
		return days;
	}

	static JSONObject answer(Store store, String icid, String uid) {
		JSONArray answers = store.table("exerciseAnswers");
		for (int i = 0; i < answers.length(); i++) {
			JSONObject answer = answers.optJSONObject(i);
			if (answer.optString("icid").equals(icid) && answer.optString("uid").equals(uid)) return answer;
		}
		return null;
	}

	/** Seconds as mm:ss. */
	static String time(int seconds) {
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
