/*
 * Shows a comments page in a WebView under the app's top and bottom bars; onCreate builds the
 * screen, enables the loading indicator and calls setData, which loads a page whose query carries
 * the URL-encoded SettingHelper.getK value and the room ID.
 */
package com.melmedex.ebanhui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.BottomBar;
import com.melmedex.ebanhui.view.TopBar;

import java.net.URLEncoder;

/**
 * "我的评论"页面
 */
public class CommentListActivity extends BaseActivity {
    BottomBar bottomBar;
    TopBar topBar;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);

        // Set after super.onCreate, which resets it, so showLoading in setData takes effect.
        hasLoadingView = true;
        topBar = new TopBar(this, "我的评论", true);
        bottomBar = new BottomBar(this);
        bottomBar.setCount(null);
        bottomBar.setSelectedItem(3);
        webView = HttpHelper.getInstance().createWebView(this, R.id.comment_web);
        setData();
    }

    /**
     * 设置数据
     */
    public void setData() {
        final String url = "https://www.school.example/ireview.html?k=" +
                URLEncoder.encode(SettingHelper.getK(this)) + "&rid=" + SettingHelper.getRoomID(this);
        // The post defers showing the loader and loading the page until the WebView's message
        // queue runs.
        webView.post(new Runnable() {
            @Override
            public void run() {
                showLoading(true);
                webView.loadUrl(url);
            }
        });
    }

}
