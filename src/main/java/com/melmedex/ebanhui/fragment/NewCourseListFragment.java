/*
 * Shows the newest-course page in a WebView under the same three titles as the course lists.
 * Tapping the first title loads the page again; the other two hand index 1 or 2 to the home
 * activity's setLearningIndex.
 */
package com.melmedex.ebanhui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.PageSimpleTab;

import java.net.URLEncoder;

public class NewCourseListFragment extends BaseFragment implements View.OnClickListener {

    WebView webView;
    NewHomeActivity homeActivity;
    PageSimpleTab pageSimpleTab;

    public NewCourseListFragment(BaseActivity activity) {
        super(activity);
        this.homeActivity = (NewHomeActivity) activity;
    }

    public NewCourseListFragment() {
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        homeActivity = (NewHomeActivity) getBaseActivity();
        View thisView = inflater.inflate(R.layout.fragment_new_course_list,
                container, false);
        pageSimpleTab = new PageSimpleTab(
                thisView.findViewById(R.id.page_simple_tab));
        pageSimpleTab.setTitles(new String[]{"最新课程", "我的课程", "全校课程"});
        // The first title stands for this page, so it is the one marked.
        pageSimpleTab.select(0);
        pageSimpleTab.setOnTitleClickListener(this);

        webView = (WebView) thisView.findViewById(R.id.new_course_list_web);
        // Web view settings are applied before setData makes the first loadUrl call.
        SettingHelper.setWebView(getBaseActivity(), webView);
        setData();
        return thisView;
    }

    public void setData() {
        // A network state of -1 shows a message and loads nothing, leaving whatever page was
        // already shown. Otherwise rid is appended as is, and k is URL-encoded so characters such
        // as & or = in it cannot break the query string.
        if (HttpHelper.getInstance().getNetworkState(getBaseActivity()) == -1) {
            SettingHelper.showMessage("网络异常，请检查");

        } else {
            String url = "https://wap.learning.example/app/newcourse.html?rid=" + SettingHelper.getRoomID(getBaseActivity()) + "&k=" + URLEncoder.encode(SettingHelper.getK(getBaseActivity()));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_simple_tab_title1:
                setData();
                break;
            case R.id.page_simple_tab_title2:
                homeActivity.setLearningIndex(1);
                break;
            case R.id.page_simple_tab_title3:
                homeActivity.setLearningIndex(2);
                break;
            default:
                break;
        }
    }

}
