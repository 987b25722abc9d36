/*
 * Shows the about screen: onCreate sets the layout, title and version label and registers the two
 * link views for clicks, and onClick opens the URL held in the tapped view's tag.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.view.TopBar;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    //访问主页地址
    View zhuye;
    //访问微博地址
    View weibo;
    //版本号
    TextView version;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        new TopBar(this,"关于",true);
        zhuye=findViewById(R.id.about_zhuye);
        weibo=findViewById(R.id.about_weibo);
        zhuye.setOnClickListener(this);
        weibo.setOnClickListener(this);
        version=(TextView)findViewById(R.id.about_version);
        version.setText("版本 v "+"1.9.12");
    }


    /**
     * 跳转到浏览器
     * @param view
     */
    @Override
    public void onClick(View view) {
        // The tag must hold a URL string; the launch goes through BaseActivity.startActivity, so
        // it opens 500 ms later and extra taps in that time are ignored.
        String url=(String)view.getTag();
        Uri uri=Uri.parse(url);
        Intent it=new Intent(Intent.ACTION_VIEW,uri);
        startActivity(it);
    }
}
