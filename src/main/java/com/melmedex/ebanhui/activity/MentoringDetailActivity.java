/*
 * Shows one question's detail by posting the token k, the room id and the question id from the
 * launching intent, then loading the page URL returned in the aurl field into a WebView. An answer
 * button in the top bar opens MentoringEditActivity with request code 111. When that screen
 * returns OK, the detail is fetched again and OK is passed on to this screen's caller. The loading
 * view is shown before each request and hidden after the response, whether or not parsing
 * succeeds. The bottom bar is hidden for user type 1, the type LoginActivity stores for role "t".
 */
package com.melmedex.ebanhui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.NewBottomBar;
import com.melmedex.ebanhui.view.TopBar;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MentoringDetailActivity extends BaseActivity implements View.OnClickListener{
    TopBar topBar;
    NewBottomBar bottomBar;
    WebView webView;
    TextView title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mentoring_detail);
        hasLoadingView = true;
        topBar = new TopBar(this,"问题详情",true);
        topBar.addSimpleButton(this,"解答",this);
        bottomBar = new NewBottomBar(this);
        bottomBar.setCount(null);
        bottomBar.setSelectedItem(2);
        if(SettingHelper.getUserType(this)==1)
            bottomBar.setVisibility(View.GONE);
        title = (TextView)this.findViewById(R.id.mentoring_detail_title);
        webView = HttpHelper.getInstance().createWebView(this,R.id.mentoring_detail_web);
        getMentoringDetail();
    }
    /**
     * Called both on creation and after a successful answer, so the loading view reappears on each
     * refetch.
     */
    private void getMentoringDetail(){
        showLoading(true);
        ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
        paramList.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(this)));
        paramList.add(new BasicNameValuePair("qid",getIntent().getStringExtra("qid")));
        DoHttpPostBase getMentoringDetailTask = new DoGetMentoringDetail(this,paramList,"https://api.school-portal.example/ask/detail");
        getMentoringDetailTask.execute();
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // Views with id 0 are told apart by tag; only the tag matching the label given to
            // addSimpleButton opens the editor, in answer mode for the same qid.
            case 0:
                if(v.getTag().equals("解答")){
                    Intent intent = new Intent(this,MentoringEditActivity.class);
                    intent.putExtra("type","answer");
                    intent.putExtra("qid",getIntent().getStringExtra("qid"));
                    // Request code 111 is the one matched in onActivityResult.
                    startActivityForResult(intent,111);
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 111:
                if(resultCode== Activity.RESULT_OK){
                    // Refetching reloads the page so it includes the new answer; setResult marks
                    // the change for whoever started this screen.
                    getMentoringDetail();
                    this.setResult(Activity.RESULT_OK);
                }
                break;
        }
    }

    class DoGetMentoringDetail extends DoHttpPostBase{
        public DoGetMentoringDetail(BaseActivity context,ArrayList<NameValuePair> paramList,String url){
            super(context,paramList,url);
        }
        @Override
        protected void onPostExecute(Void result) {
            // The superclass handler runs before this one.
            super.onPostExecute(result);
            LOG.D("MentoringDetailActivity","start get list");
            LOG.D("MentoringDetailActivity","json:" + getResult());
            JSONObject jsonObject;
            try {
                // A failed request usually leaves a result that cannot be parsed, so it ends in
                // the catch.
                jsonObject = new JSONObject(getResult());
                String aurl = jsonObject.getString("aurl");
                LOG.D("MentoringDetailActivity","aurl:" + aurl);
                webView.loadUrl(aurl);
                showLoading(false);
            } catch (JSONException e) {
                LOG.D("MentoringDetailActivity", "error:" + e.toString());
                // The error message is shown only when the request itself succeeded but its JSON
                // was bad; a network failure just hides the loading view.
                if (isSucceed())
                    showMessage("获取问题详情失败");
                showLoading(false);
            }

        }
    }
}
