/*
 * Shows a web view inflated from its own layout. setData loads the new-course page for the stored
 * room id and key. If the network state is -1, it shows a message and loads nothing.
 */
package com.melmedex.ebanhui.view;

import android.webkit.WebView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.SettingHelper;

import java.net.URLEncoder;

public class NewCourseList extends BasePageView{

    WebView webView;

    public NewCourseList(BaseActivity activity) {
        super(activity);
        thisView = activity.getLayoutInflater().inflate(R.layout.view_new_course_list,null);
        webView = (WebView)findViewById(R.id.new_course_list_web);
        SettingHelper.setWebView(activity, webView);
    }
    public void setData(){
        if(HttpHelper.getInstance().getNetworkState(activity)==-1){
            SettingHelper.showMessage("网络异常，请检查");
            return;
        }
        // Only the key is URL-encoded before it goes into the query string; the room id is added
        // as it is.
        String url = "https://wap.school.example/app/newcourse.html?rid="+ SettingHelper.getRoomID(activity)+"&k="+ URLEncoder.encode(SettingHelper.getK(activity));
        webView.loadUrl(url);
    }


}
