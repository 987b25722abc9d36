/*
 * Shows one notice: the title and the other line come straight from intent extras, while
 * DoGetNoticeDetail fetches the body by posting k, the room ID and the notice id. When the reply
 * arrives, its message HTML goes both into a TextView through Html.fromHtml and into a WebView
 * built by HttpHelper, so one body feeds two views.
 */
package com.melmedex.ebanhui.activity;

import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.BottomBar;
import com.melmedex.ebanhui.view.TopBar;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDetailActivity extends BaseActivity {

	TopBar topBar;
	BottomBar bottomBar;
	
	TextView title, other, messageView;
	WebView messageWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_detail);
		
		topBar = new TopBar(this, "通知详情", true);
		bottomBar = new BottomBar(this);
		bottomBar.setCount(null);
		bottomBar.setSelectedItem(3);
		
		title = (TextView)findViewById(R.id.notice_detail_title);
		title.setText(getIntent().getStringExtra("title"));
		other = (TextView)findViewById(R.id.notice_detail_other);
		other.setText(getIntent().getStringExtra("other"));
		messageView = (TextView)findViewById(R.id.notice_detail_message);
		
		messageWebView = HttpHelper.getInstance().createWebView(this, R.id.notice_detail_message_web);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
		params.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(this)));
		params.add(new BasicNameValuePair("id", getIntent().getStringExtra("id")));
		new DoGetNoticeDetail(this,params,"https://i.school.example/notice/detail").execute();
	}
	class DoGetNoticeDetail extends DoHttpPostBase
	{

		public DoGetNoticeDetail(BaseActivity activity,
				ArrayList<NameValuePair> params, String url) {
			super(activity, params, url);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				JSONObject job=new JSONObject(getResult());
				// append adds to whatever text the view already holds rather than replacing it.
				messageView.append(Html.fromHtml(job.getString("message")));
				LOG.D("notice json", job.toString());
				// With a null base URL, WebView uses about:blank as the base, so relative links in
				// the message do not resolve against the server.
				messageWebView.loadDataWithBaseURL(null, job.getString("message"), "text/html", "utf-8", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
