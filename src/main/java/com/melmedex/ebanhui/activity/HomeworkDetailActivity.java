/*
 * Shows a homework page in a WebView, loaded from a URL built from intent extras and saved
 * settings and sent with an extra "Appclient" header. Unless the "type" extra is 2, it adds submit
 * and save-draft buttons to the top bar, and these call the page's uploadAnswerData function with
 * 1 or 0. The page calls back through the bridge registered under "EbhPayer" to confirm a
 * submission, show messages, close the screen, start an image upload or open the paint screen. The
 * overridden finish sets RESULT_OK before closing, so the caller gets OK whenever the screen
 * closes through it.
 */
package com.melmedex.ebanhui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.NewBottomBar;
import com.melmedex.ebanhui.view.SimpleDialog;
import com.melmedex.ebanhui.view.TopBar;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Silences lint about the JavaScript interface that onCreate adds to the web view.
 */
@SuppressLint("JavascriptInterface")
public class HomeworkDetailActivity extends BaseActivity implements View.OnClickListener {
    
    TopBar topBar;
    NewBottomBar bottomBar;
    WebView webView;
    /**
     * Full page URL built in onCreate; flag, eid, rid and k are its query values.
     */
    String url;
    
    /**
     * Target of a homework image upload: the URL rebuilt from the page's "upan" message with
     * "&c=9" appended.
     */
    String uploadUrl;
    TextView btnSave;
    TextView btnSubmit;
    
    /**
     * 1 when the edit buttons are shown, 2 otherwise; sent to the page as the "flag" value.
     */
    int type;
    /**
     * Picker dialog for the image source, kept in a field so each button handler can dismiss it.
     */
    SimpleDialog dialog;
    
    /**
     * View id of the last top-bar button pressed (0 submit, 1 save draft); starts at 0 until a
     * button is pressed.
     */
    int buttonId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasLoadingView = true;
        setContentView(R.layout.activity_homework_detail);
        
        topBar = new TopBar(this, getIntent().getStringExtra("title"), true);
        bottomBar = new NewBottomBar(this);
        bottomBar.setCount(null);
        bottomBar.setSelectedItem(1);
        
        // A missing "type" extra defaults to 0, so every value except 2 gets the buttons and flag
        // 1.
        if (getIntent().getIntExtra("type", 0) != 2) {
            btnSubmit = (TextView) getLayoutInflater().inflate(R.layout.btn_simple, null);
            // The ids 0 and 1 are the values onClick switches on; they are not layout resource
            // ids.
            btnSubmit.setId(0);
            btnSubmit.setText("交作业");
            btnSubmit.setOnClickListener(this);
            btnSave = (TextView) getLayoutInflater().inflate(R.layout.btn_simple, null);
            btnSave.setId(1);
            btnSave.setText("存为草稿");
            btnSave.setOnClickListener(this);
            
            topBar.addButton(btnSubmit);
            // A one-space TextView between the two buttons works as a gap in the top bar.
            TextView spacer = new TextView(this);
            spacer.setText(" ");
            topBar.addButton(spacer);
            topBar.addButton(btnSave);
            type = 1;
        } else {
            type = 2;
        }
        
        webView = HttpHelper.getInstance().createWebView(this, R.id.homework_detail_web);
        // With eid "abc" and room id "5" this gives "...&flag=1&eid=abc&rid=5&k=" followed by the
        // encoded key; only k is URL-encoded, and eid and rid go in as they are.
        url = "https://www.portal.example/sitecp.html?action=ctlogin&type=mexam&flag=" + type +
                "&eid=" + getIntent().getStringExtra("eid") + "&rid=" + SettingHelper.getRoomID(this) + "&k="
                + URLEncoder.encode(SettingHelper.getK(this));
        
        showLoading(true);
        
        Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
        // The header map applies only to this first page request; the later "javascript:" loads
        // carry no headers.
        additionalHttpHeaders.put("Appclient", "EBH_ANDROID_COMMON");
        webView.loadUrl(url, additionalHttpHeaders);
        webView.addJavascriptInterface(new AndroidBridge(), AndroidBridge.tag);
    }
    
    @Override
    public void onClick(View v) {
        // Stored before dispatching so removeTopBarButton can later tell whether the last press
        // was save draft.
        buttonId = v.getId();
        switch (v.getId()) {
            case 0: {
                // Submit passes 1 to the page's upload function and save draft passes 0; the
                // confirm dialog in getCheckResult sends the same call with 1.
                webView.loadUrl("javascript: uploadAnswerData(1)");
            }
                break;
            case 1: {
                webView.loadUrl("javascript: uploadAnswerData(0)");
            }
                break;
        }
    }
    
    /**
     * Hides both edit buttons unless the last press was save draft (id 1); because buttonId starts
     * at 0, a call made before any press also hides them.
     */
    public void removeTopBarButton() {
        if (buttonId != 1) {
            if (btnSave != null) {
                btnSave.setVisibility(View.GONE);
            }
            if (btnSubmit != null) {
                btnSubmit.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Setting the result here covers every exit that goes through finish, including closeWindow
     * from the page.
     */
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }
    
    // Methods called by the homework page's JavaScript
    // (on the web view's bridge thread: those that show dialogs, messages or screens run again on the main thread)
    private class AndroidBridge {
        /**
         * Name under which the page's JavaScript reaches these methods.
         */
        public static final String tag = "EbhPayer";
        
        public void getCheckResult(String message) {
            // On a bridge thread the method posts itself to the main thread and returns, so the
            // dialog is built only once, on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        getCheckResult(message);
                    }
                });
                return;
            }
            showMessage(message);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // Only the exact string "true" selects the "finished" prompt; any other value selects
            // the "not finished" prompt.
            if (message.equals("true"))
                builder.setMessage("你已完成作业，是否确认提交");
            else
                builder.setMessage("你未完成作业，是否确认提交");
            
            builder.setTitle("提示");
            
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Confirming sends the same final-submit call (argument 1) that the submit
                    // button makes.
                    webView.loadUrl("javascript: uploadAnswerData(1)");
                }
            });
            
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        
        public void closeWindow() {
            // Goes through the overridden finish, so the caller still receives RESULT_OK.
            HomeworkDetailActivity.this.finish();
        }
        
        public void showWebMessage(String message) {
            // Posts itself to the main thread when called from the bridge, as getCheckResult does.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showWebMessage(message);
                    }
                });
                return;
            }
            HomeworkDetailActivity.this.showMessage(message);
        }
        
        // The first four characters give the action, the rest completes an "https" URL
        public void homework(String msg) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        homework(msg);
                    }
                });
                return;
            }
            LOG.D(msg);
            String type = msg.substring(0, 4);
            String url = "https" + msg.substring(4);
            if (type.equals("upan")) {
                // Appending "&c=9" assumes the page's URL already has a query string.
                uploadUrl = url + "&c=9";
                showMessage(uploadUrl);
                // Records the upload target on the activity before either picker is started.
                isHomeworkImageUpload = true;
                setUploadUrl(uploadUrl);
                dialog = new SimpleDialog(mContext);
                dialog.setContentView(R.layout.dialog_upload_selecter);
                dialog.setOnButtonClickListener(R.id.camera, new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes its full-size image to the image cache file; the two
                        // request codes tell camera and gallery results apart.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageCacheFile()));
                        startActivityForResult(intent, 0x10000000);
                        
                        dialog.dismiss();
                    }
                });
                dialog.setOnButtonClickListener(R.id.local, new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        // Asks the gallery to return the picked image data along with the result.
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, 0x10000001);
                        
                        dialog.dismiss();
                    }
                });
                dialog.setOnButtonClickListener(R.id.cancel, new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                // Any other action opens the paint screen, passing the four-character action as
                // "type" and the rebuilt URL.
                Intent intent = new Intent(mContext, PaintActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }
}
