/*
 * Sends the entered email address to the forget endpoint, and on success turns the next button
 * into a link that opens the mail URL returned by the server. A step field drives the button: 0
 * validates and sends, 1 ignores clicks while the request runs, and 2 opens the mail URL.
 * DoCheckEmail's onPostExecute sets step to 2 when the status is 1, and back to 0 on any other
 * status or an unparsable reply.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.LOG;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends BaseActivity implements View.OnClickListener {

	TextView btnNext,btnReturn;
	EditText editView;
	TextView messageView;
	String email,emailHost;
	int step;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        editView = (EditText)findViewById(R.id.forget_email);
        messageView = (TextView)findViewById(R.id.forget_message);
        btnNext = (TextView)findViewById(R.id.forget_next);
        btnNext.setOnClickListener(this);
        btnReturn = (TextView)findViewById(R.id.forget_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        step = 0;
    }

	@Override
	public void onClick(View v) {
		// The text is read on every click, whatever the step, but only step 0 uses it.
		email = editView.getText().toString();
		switch (step) {
		case 0:
			if (email.equals("")||email==null) {
				showMessage("请输入邮箱");
			}else {
				// Step moves to 1 before the request starts, so repeated taps do not send
				// duplicate requests.
				step = 1;
				btnNext.setText("正在验证……");
				messageView.setVisibility(View.GONE);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("email", email));
				new DoCheckEmail(this, list, "https://api.learning.example/forget").execute();
			}
			break;
		case 1:
			//正在验证，不需要处理点击
			break;
			
		case 2:
			//验证成功，点击后打开邮箱
			if (emailHost!=null) {
				Uri uri = Uri.parse(emailHost);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				finish();
			}
			break;
		}
	}
	
	class DoCheckEmail extends DoHttpPostBase {

        public DoCheckEmail(BaseActivity activity,
                ArrayList<NameValuePair> valuePairs, String url) {
            super(activity, valuePairs, url);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // getResult supplies the response text that DoHttpPostBase received for this
                // request.
                JSONObject object = new JSONObject(getResult());
                if (object.getInt("status")==1) {
                	editView.setVisibility(View.GONE);
					messageView.setVisibility(View.VISIBLE);
					messageView.setText("验证成功，请登录邮箱进行下一步操作");
					btnNext.setText("登录邮箱");
					step = 2;
					emailHost = object.getString("mailurl");
					LOG.D("ForgetActivity", email);
                }else {
                	messageView.setVisibility(View.VISIBLE);
					// The server's "msg" is shown while the email box stays visible, so the user
					// can correct the address and send again from step 0.
					messageView.setText(object.getString("msg"));
					btnNext.setText("验证");
					step = 0;
				}
            } catch (JSONException e) {
                // A missing key or malformed reply lands here; step returns to 0 so the button can
                // send again.
                e.printStackTrace();
                btnNext.setText("验证");
                step = 0;
            }
        }
    }

}
