// Stand-in backend (see StubServer): the routes of the learning jobs: courses and their teachers,
// catalogs, coursewares and their pages and media, comments, study logs, the newest-courses and
// purchase pages.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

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

		// the catalog of a course: its coursewares under a title row (id "0") per section, 8 rows a page
		StubServer.route("/clist", request -> {
			List<JSONObject> rows = new ArrayList<>();
			if (store.user(request.get("k")) != null) {
				String section = null;
				for (JSONObject cw : coursewares(store)) {
					if (!cw.getString("fid").equals(request.get("fid"))) continue;
					if (!cw.getString("section").equals(section)) {
						section = cw.getString("section");
						rows.add(new JSONObject().put("id", "0").put("name", section).put("filetype", "")
								.put("dateline", "").put("username", "").put("face", ""));
					}
					JSONObject teacher = store.find("users", "uid", cw.getString("tid"));
					rows.add(new JSONObject().put("id", cw.getString("id")).put("name", cw.getString("name"))
							.put("filetype", cw.getString("filetype")).put("dateline", cw.getString("dateline"))
							.put("username", name(teacher)).put("face", teacher.getString("face")));
				}
			}
			int from = Math.min(Math.max(request.getInt("page", 1) - 1, 0) * 8, rows.size());
			return Reply.json(new JSONArray(rows.subList(from, Math.min(from + 8, rows.size()))));
		});

		StubServer.route("/course", request -> {
			JSONObject cw = store.find("coursewares", "id", request.get("id"));
			if (store.user(request.get("k")) == null || cw == null) {
				return Reply.json(new JSONObject().put("status", 1).put("msg", "课件不存在"));
			}
			return Reply.json(new JSONObject().put("curl", curl(cw, request.get("k"))).put("purl", media(cw)));
		});

		// the courseware page: its media (a video to play, an mp3 to hear), its download and its comments
		StubServer.route("/courseware/*", request -> {
			JSONObject cw = store.find("coursewares", "id", request.path.replaceAll(".*/|\\.html$", ""));
			JSONObject user = store.user(request.get("k"));
			if (cw == null) return Reply.status(404, "not found");
			JSONObject course = store.find("courses", "fid", cw.getString("fid"));
			StringBuilder page = new StringBuilder("<h3>" + cw.getString("name") + "</h3><p>" + course.getString("name") + " "
					+ name(store.find("users", "uid", cw.getString("tid"))) + " " + cw.getString("dateline") + "</p><p>");
			if (cw.getString("filetype").equals("mp3")) {
				page.append("<a href='" + media(cw) + "'>收听</a>");
			} else if (user != null) {
				page.append("<a href='" + ebhp(play(store, cw, user)) + "'>播放</a>");
			}
			page.append(" <a href='" + ebhp(new JSONObject().put("method", "preview").put("purl", media(cw)).put("suffix", cw.getString("filetype"))) + "'>下载</a></p><h4>评论</h4><ul>");
			JSONArray comments = store.table("comments");
			for (int i = 0; i < comments.length(); i++) {
				JSONObject comment = comments.getJSONObject(i);
				if (!comment.getString("cwid").equals(cw.getString("id"))) continue;
				page.append("<li>" + name(store.find("users", "uid", comment.getString("uid"))) + " " + comment.getString("date")
						+ "<br>" + escape(comment.getString("message")) + "</li>");
			}
			return page(cw.getString("name"), page.append("</ul>"));
		});

		// the media of a courseware, served as a download (the courseware page reads its Content-Disposition)
		StubServer.route("/media/*", request -> {
			String file = request.path.substring(request.path.lastIndexOf('/') + 1);
			JSONObject cw = store.find("coursewares", "id", file.replaceAll("\\..*", ""));
			if (cw == null || !file.equals(cw.getString("id") + "." + cw.getString("filetype"))) return Reply.status(404, "not found");
			boolean mp3 = cw.getString("filetype").equals("mp3");
			return Reply.bytes(mp3 ? "audio/mpeg" : "video/x-flv", mp3 ? mp3() : flv())
					.header("Content-Disposition", "attachment; filename=" + file);
		});

		// the newest coursewares of the room: each opens its page, a video also plays from where the user left it
		StubServer.route("/app/newcourse.html", request -> {
			JSONObject user = store.user(request.get("k"));
			if (user == null) return page("最新课程", new StringBuilder("<p>请先登录</p>"));
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject cw : coursewares(store)) {
				if (store.find("courses", "fid", cw.getString("fid")).getString("rid").equals(request.get("rid"))) list.add(cw);
			}
			list.sort((a, b) -> b.optString("dateline").compareTo(a.optString("dateline")));
			StringBuilder page = new StringBuilder("<ul>");
			for (JSONObject cw : list.subList(0, Math.min(10, list.size()))) {
				page.append("<li><a href='" + ebhp(new JSONObject().put("method", "coursepage").put("curl", curl(cw, request.get("k"))).put("id", cw.getString("id")))
						+ "'>" + cw.getString("name") + "</a> " + store.find("courses", "fid", cw.getString("fid")).getString("name") + " " + cw.getString("dateline"));
				if (!cw.getString("filetype").equals("mp3")) page.append(" <a href='" + ebhp(play(store, cw, user)) + "'>播放</a>");
				page.append("</li>");
			}
			return page("最新课程", page.append("</ul>"));
		});

		StubServer.route("/review/add", request -> {
			JSONObject user = store.user(request.get("k"));
			if (user == null || store.find("coursewares", "id", request.get("cid")) == null || request.get("message").trim().isEmpty()) {
				return Reply.json(new JSONObject().put("status", 1).put("msg", "评论失败"));
			}
			store.table("comments").put(new JSONObject().put("id", store.newId()).put("cwid", request.get("cid")).put("uid", user.getString("uid"))
					.put("message", request.get("message")).put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
			return Reply.json(new JSONObject().put("status", 0));
		});

		// "my comments": the user's comments on the coursewares of the room
		StubServer.route("/ireview.html", request -> {
			JSONObject user = store.user(request.get("k"));
			if (user == null) return page("我的评论", new StringBuilder("<p>请先登录</p>"));
			StringBuilder page = new StringBuilder("<ul>");
			JSONArray comments = store.table("comments");
			for (int i = comments.length() - 1; i >= 0; i--) {
				JSONObject comment = comments.getJSONObject(i);
				JSONObject cw = store.find("coursewares", "id", comment.getString("cwid"));
				if (!comment.getString("uid").equals(user.getString("uid"))
						|| !store.find("courses", "fid", cw.getString("fid")).getString("rid").equals(request.get("rid"))) continue;
				page.append("<li>" + cw.getString("name") + " " + comment.getString("date") + "<br>" + escape(comment.getString("message")) + "</li>");
			}
			return page("我的评论", page.append(page.length() == 4 ? "<li>暂无评论</li></ul>" : "</ul>"));
		});

		// play time of a courseware: the first report of a player opens (or finds) the user's log of it
		// and answers its id as status; later reports carry it as lid
		StubServer.route("/studylog", request -> {
			JSONObject user = store.user(request.get("k"));
			String id = request.get("id");
			if (user == null || store.find("coursewares", "id", id) == null) return Reply.json(new JSONObject().put("status", 0));
			JSONArray logs = store.table("studylogs");
			JSONObject log = null;
			for (int i = 0; i < logs.length(); i++) {
				JSONObject row = logs.getJSONObject(i);
				if (row.getString("uid").equals(user.getString("uid")) && row.getString("cwid").equals(id)
						&& (request.get("lid").isEmpty() || row.getString("lid").equals(request.get("lid")))) log = row;
			}
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			if (log == null) {
				log = new JSONObject().put("lid", store.newId()).put("uid", user.getString("uid")).put("cwid", id).put("startdate", today).put("ltime", 0);
				logs.put(log);
			}
			log.put("lastdate", today).put("ctime", request.getInt("ctime", 0)).put("ltime", Math.max(log.getInt("ltime"), request.getInt("ltime", 0)));
			return Reply.json(new JSONObject().put("status", log.getInt("lid")));
		});

		// the purchase page of a paid course (its itemid): Alipay and WeChat orders
		StubServer.route("/ibuy/*", request -> {
			JSONObject course = store.find("courses", "itemid", request.path.replaceAll(".*/|\\.html$", ""));
			JSONObject user = store.user(request.get("k"));
			if (course == null) return Reply.status(404, "not found");
			if (user == null) return page("购买课程", new StringBuilder("<p>请先登录</p>"));
			String order = course.getInt("itemid") + "-" + user.getString("uid");
			JSONObject alipay = new JSONObject().put("method", "pay").put("status", 0).put("payfrom", 3)
					.put("orderInfo", "out_trade_no=\"" + order + "\"&subject=\"" + course.getString("name") + "\"").put("sign", order);
			JSONObject wechat = new JSONObject().put("method", "pay").put("status", 0).put("payfrom", 9).put("appid", "WECHAT_APP_ID")
					.put("partnerid", course.getString("rid")).put("prepayid", order).put("noncestr", store.newId())
					.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", order);
			return page("购买课程", new StringBuilder("<h3>" + course.getString("name") + "</h3><p><a href='ebhp://"
					+ URLEncoder.encode(alipay.toString(), "UTF-8") + "'>支付宝支付</a> <a href='ebhp://"
					+ URLEncoder.encode(wechat.toString(), "UTF-8") + "'>微信支付</a></p>"));
		});
	}

	private static List<JSONObject> coursewares(Store store) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray rows = store.table("coursewares");
		for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
		return list;
	}

	private static String name(JSONObject user) throws JSONException {
		return user.getString("realname").isEmpty() ? user.getString("nickname") : user.getString("realname");
	}

	private static String curl(JSONObject cw, String k) throws JSONException {
		return Store.SECURE + "/courseware/" + cw.getString("id") + ".html?k=" + k;
	}

	private static String media(JSONObject cw) throws JSONException {
		return Store.BASE + "/media/" + cw.getString("id") + "." + cw.getString("filetype");
	}

	/** The play command of a video: it starts where the user's study log of it got to (seconds). */
	private static JSONObject play(Store store, JSONObject cw, JSONObject user) throws JSONException {
		int skip = 0;
		JSONArray logs = store.table("studylogs");
		for (int i = 0; i < logs.length(); i++) {
			JSONObject log = logs.getJSONObject(i);
			if (log.getString("uid").equals(user.getString("uid")) && log.getString("cwid").equals(cw.getString("id"))) skip = log.getInt("ltime");
		}
		return new JSONObject().put("method", "play").put("id", cw.getString("id")).put("skip", skip).put("purl", media(cw));
	}

	/** A page command, its JSON unescaped (the app parses the raw URL). */
	private static String ebhp(JSONObject command) {
		return "ebhp://" + command.toString().replace("\\/", "/");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	private static Reply page(String title, StringBuilder body) {
		return Reply.html("<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + body + "</body></html>");
	}

	/** About a second of silent MPEG-1 Layer III (mono, 48 kHz, 128 kbit/s): frames whose side info and data are all zero. */
	static byte[] mp3() {
		byte[] data = new byte[42 * 384];
		for (int i = 0; i < data.length; i += 384) {
			data[i] = (byte) 0xFF;
			data[i + 1] = (byte) 0xFB;
			data[i + 2] = (byte) 0x94;
			data[i + 3] = (byte) 0xC0;
		}
		return data;
	}

	/** A ten-second FLV video of 64x64 Screen Video key frames, one a second, each a shade of grey. */
	static byte[] flv() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.write(new byte[] {'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0});
		for (int s = 0; s < 10; s++) {
			byte[] pixels = new byte[64 * 64 * 3];
			java.util.Arrays.fill(pixels, (byte) (s * 25));
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			try (DeflaterOutputStream zip = new DeflaterOutputStream(block)) {
				zip.write(pixels);
			}
			int size = 7 + block.size();
			data.writeInt(0x09000000 | size);
			data.writeInt(s * 1000 << 8);
			data.write(new byte[3]);
			data.writeByte(0x13);
			data.writeShort(0x3040);
			data.writeShort(0x3040);
			data.writeShort(block.size());
			block.writeTo(data);
			data.writeInt(11 + size);
		}
		return out.toByteArray();
	}
}
