// Stand-in backend (see StubServer): the routes of the profile jobs: the user's info, its changes
// (profile fields, password, avatar), the published app version and its download, the shop page.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.StubServer.Reply;

class ProfileRoutes {

	/** The profile fields /upsetting may change; the real name only while it is empty. */
	private static final String[] FIELDS = {"realname", "nickname", "sex", "birthday", "email", "qq", "profile"};

	static void register(Store store) {
		StubServer.route("/info", request -> {
			JSONObject user = store.user(request.get("k"));
			if (user == null) {
				return Reply.json(new JSONObject().put("status", 1).put("msg", "请重新登录"));
			}
			JSONObject info = new JSONObject().put("status", 0).put("face", user.getString("face"));
			for (String field : FIELDS) {
				info.put(field, user.getString(field));
			}
			return Reply.json(info.put("credit", user.getInt("credit")));
		});

		// three forms: a face file (multipart), oldpass/newpass, or one profile field
		StubServer.route("/upsetting", request -> {
			JSONObject user = store.user(request.get("k"));
			if (user == null) {
				return Reply.json(new JSONObject().put("status", 1).put("msg", "请重新登录"));
			}
			byte[] face = request.files.get("face");
			if (face != null) {
				user.put("face", store.saveFile(face, "jpg"));
				return Reply.json(new JSONObject().put("status", 0).put("face", user.getString("face")).put("msg", "上传成功"));
			}
			if (request.params.containsKey("newpass")) {
				if (!user.getString("passwd").equals(request.get("oldpass"))) {
					return Reply.json(new JSONObject().put("status", 1).put("msg", "原密码错误"));
				}
				user.put("passwd", request.get("newpass"));
				return Reply.json(new JSONObject().put("status", 0).put("k", store.openSession(user)).put("msg", "修改成功"));
			}
			for (String field : FIELDS) {
				if (!request.params.containsKey(field)) continue;
				if (field.equals("realname") && !user.getString("realname").isEmpty()) {
					return Reply.json(new JSONObject().put("status", 1).put("msg", "真实姓名不能修改"));
				}
				user.put(field, request.get(field));
				return Reply.json(new JSONObject().put("status", 0).put("msg", "修改成功"));
			}
			return Reply.json(new JSONObject().put("status", 1).put("msg", "没有要修改的内容"));
		});

		// the last release of the data is the published one
		StubServer.route("/update", request -> {
			JSONArray releases = store.table("releases");
			JSONObject release = releases.getJSONObject(releases.length() - 1);
			return Reply.json(new JSONObject()
					.put("version", release.getString("version"))
					.put("url", Store.BASE + "/download/ebanhui-" + release.getString("version") + ".apk"));
		});

		StubServer.route("/download/*", request -> {
			String name = request.path.substring(request.path.lastIndexOf('/') + 1);
			JSONObject release = store.find("releases", "version", name.replace("ebanhui-", "").replace(".apk", ""));
			if (release == null) return Reply.status(404, "not found");
			return Reply.bytes("application/vnd.android.package-archive", new byte[release.getInt("size")]);
		});

		// the school's services, each with an Alipay and a WeChat pay command for this user
		StubServer.route("/shop/school.html", request -> {
			JSONObject user = store.user(request.get("k"));
			if (user == null) return Reply.html("<html><body><p>请先登录</p></body></html>");
			StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>网校服务</title></head><body><h3>")
					.append(user.getString("nickname")).append("，请选择网校服务</h3>");
			JSONArray services = store.table("services");
			for (int i = 0; i < services.length(); i++) {
				JSONObject service = services.getJSONObject(i);
				String order = user.getString("uid") + "-" + service.getString("sid");
				String orderInfo = "out_trade_no=\"" + order + "\"&subject=\"" + service.getString("name")
						+ "\"&total_fee=\"" + service.getString("price") + "\"";
				String sign = Integer.toHexString(orderInfo.hashCode());
				JSONObject alipay = new JSONObject().put("method", "pay").put("status", 0).put("payfrom", 3)
						.put("orderInfo", orderInfo).put("sign", sign);
				JSONObject wxpay = new JSONObject().put("method", "pay").put("status", 0).put("payfrom", 9)
						.put("appid", "WECHAT_APP_ID").put("partnerid", "1000").put("prepayid", "wx" + order)
						.put("noncestr", sign).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", sign);
				page.append("<p>").append(service.getString("name")).append(" ￥").append(service.getString("price"))
						.append(" <a href=\"ebhp://").append(URLEncoder.encode(alipay.toString(), StandardCharsets.UTF_8)).append("\">支付宝支付</a>")
						.append(" <a href=\"ebhp://").append(URLEncoder.encode(wxpay.toString(), StandardCharsets.UTF_8)).append("\">微信支付</a></p>");
			}
			return Reply.html(page.append("</body></html>").toString());
		});
	}
}
