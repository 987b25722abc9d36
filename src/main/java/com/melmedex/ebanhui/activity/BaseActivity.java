/*
 * Base for the app's screens: it registers each activity with EbhManager in onCreate and removes
 * it in finish, shows toasts and a loading indicator, asks before exiting from NewHomeActivity and
 * LoginActivity, and delays and debounces startActivity. All dialog methods share one dialog
 * field, so only the latest dialog is reachable from it. For uploads, showUploadImageDialog starts
 * the camera or gallery, onActivityResult decodes the picture at half size and previews it, and
 * confirming sends it to the URL given to setUploadUrl. showImageSelectDialog shifts a caller's
 * request code by 1, 2 or 3, while onActivityResult here only handles the two upload codes.
 */
package com.melmedex.ebanhui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.EbhManager;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.SimpleDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
    protected Context mContext = this;
    protected boolean isHomePage = false;
    protected boolean hasHttpPost;
    protected boolean hasImageGet;
    protected View loadingView;
    /**
     * Subclasses set this to true after super.onCreate, which resets it to false, when their
     * layout contains the R.id.loading view; while it is false, showLoading does nothing.
     */
    boolean hasLoadingView;//用于标记是否有加载条动画
    private static BaseActivity welcomeActivity = null;
    /**
     * Static, so every activity reuses one Toast and a new message replaces the text on screen
     * rather than queuing behind it.
     */
    private static Toast toast;
    public boolean isHomeworkImageUpload = false;

    /**
     * Usable from a background thread: the text travels as Message.obj to messageHander, which
     * runs on the thread that created the activity, and SettingHelper.showMessage displays it
     * there.
     */
    public void sendMessage(String message) {
        Message msg = new Message();
        msg.obj = message;
        messageHander.sendMessage(msg);
    }

    private Handler messageHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SettingHelper.showMessage(msg.obj.toString());
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is undone in finish(), so subclasses overriding either method must call
        // through to super.
        EbhManager.getInstance().addActivity(this);
        hasLoadingView = false;
    }

    /**
     * 弹出Toast
     *
     * @param message
     */
    public void showMessage(String message) {
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // Passing null hides the current toast instead of showing a new one.
        if (message == null) {
            toast.cancel();
        } else {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * 当前联网情况
     */
    protected void showNetworkState() {
        String message = "";

        // The result codes map as -1 no usable network, 0 mobile data, 1 WiFi; any other value
        // shows the unknown-state message.
        switch (HttpHelper.getInstance().getNetworkState(this)) {
            case -1:
                message = "当前的网络不可用，请重新设置网络";
                break;
            case 0:
                message = "当前的网络状态：2G/3G/4G";
                break;
            case 1:
                message = "当前的网络状态：WiFi";
                break;
            default:
                message = "未知网络状态";
                break;
        }

        showMessage(message);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first back press (repeat count 0) on NewHomeActivity or LoginActivity opens the
        // exit dialog, so holding the key doesn't reopen it; skipping super keeps the default back
        // handling from closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && (this instanceof NewHomeActivity || this instanceof LoginActivity)) {
            showExitDialog();
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 退出对话框
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                EbhManager.getInstance().exit();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 原跳转方法
     * @param intent
     */
    public void oldStartActivity(Intent intent)
    {
        // Calls the framework startActivity directly, skipping the 500 ms delay and duplicate
        // check of the override below.
        super.startActivity(intent);
    }

    /**
     * 重写跳转方法，防止连续点击，屏蔽连续点击事件
     *
     * @param intent
     */
    private boolean inStartActivity = false;
    private boolean inStartActivityForResult = false;

    /**
     * Debounced launch: the first call sets inStartActivity and starts the activity 500 ms later
     * through realStartActivity, which clears the flag; calls in between are dropped. E.g. taps at
     * 0 ms and 100 ms start one activity, while a tap at 600 ms starts a second.
     */
    @Override
    public void startActivity(final Intent intent) {
        if (inStartActivity == true) {
            return;
        }

        inStartActivity = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                realStartActivity(intent);
            }
        }, 500);
    }

    /**
     * 跳转Activty并立刻关闭当前Activty
     *
     * @param intent
     */
    public void startActivityAndFinish(Intent intent) {
        // Bypasses the debounce: the target starts at once, and finish() also removes this
        // activity from EbhManager.
        super.startActivity(intent);
        finish();
    }

    private void realStartActivity(Intent intent) {
        super.startActivity(intent);
        inStartActivity = false;
    }

    /**
     * 加载状态条
     */
    public void showLoading(boolean showable) {
        // The loading view is looked up and its GIF assigned only on the first call; later calls
        // just toggle visibility between VISIBLE and GONE.
        if (hasLoadingView) {
            if (loadingView == null) {
                loadingView = findViewById(R.id.loading);
                ((GifView) loadingView.findViewById(R.id.loading_gif)).setGifImage(R.drawable.loading);
            }

            if (showable)
                loadingView.setVisibility(View.VISIBLE);
            else
                loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        EbhManager.getInstance().removeActivity(this);
        super.finish();
    }

    /**
     * Shared by all the dialog methods and their click handlers; each show replaces it, so a
     * handler dismisses whichever dialog is current when it runs.
     */
    private SimpleDialog dialog;
    /**
     * Set lazily by getImageCacheFile; onActivityResult reads the camera picture from it.
     */
    private File imageCacheFile;
    /**
     * Last decoded picture, kept between onActivityResult and the preview's confirm or cancel
     * button.
     */
    private Bitmap uploadImage;

    /**
     * 选择上传图片及上传
     */
    public void showUploadImageDialog() {
        dialog = new SimpleDialog(this);
        dialog.setContentView(R.layout.dialog_upload_selecter);

        // 拍照
        dialog.setOnButtonClickListener(R.id.camera, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full picture into the cache file instead of returning a
                // thumbnail; this call also sets imageCacheFile, which onActivityResult reads.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageCacheFile()));
                // This request code and the gallery one below select the matching case in
                // onActivityResult.
                startActivityForResult(intent, 0x10000000);
                dialog.dismiss();
            }
        });

        // 选择本地图片
        dialog.setOnButtonClickListener(R.id.local, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 0x10000001);
                dialog.dismiss();
            }
        });

        // 关闭

        dialog.setOnButtonClickListener(R.id.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The options apply to both sources: inSampleSize 2 halves each side, e.g. a 4000x3000
        // photo decodes to 2000x1500, a quarter of the pixels.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = false; // 解码图片像素
        opt.inSampleSize = 2; // 缩放为原图的1/2

        // Cancelled picks skip decoding and the preview.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0x10000000:
                    // 相机
                    try (FileInputStream in = new FileInputStream(imageCacheFile.getPath())) {
                        uploadImage = BitmapFactory.decodeStream(in, null, opt);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                case 0x10000001:
                    // 图库
                    Uri uri = data.getData();
                    ContentResolver cr = getContentResolver();
                    try (InputStream in = cr.openInputStream(uri)) {
                        uploadImage = BitmapFactory.decodeStream(in, null, opt);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // decodeStream returns null when the data isn't a decodable image; the preview dialog
            // opens only when a bitmap exists.
            if (uploadImage != null) {
                dialog = new SimpleDialog(this);
                dialog.setContentView(R.layout.dialog_upload_preview);
                dialog.setHasPreview(true);
                dialog.setPreviewBitmap(uploadImage);

                //确定

                dialog.setOnButtonClickListener(R.id.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Map<String, String> stringMap = new HashMap<>();
                        Map<String, byte[]> byteArrayMap = new HashMap<>();
                        // zoom is 1024 divided by the width, as a percentage capped at 100: width
                        // 2000 gives 51.2, truncated to 51, while width 800 gives 128, capped to
                        // 100.
                        int zoom = (int) Math.min(100.0, (1024.0 / uploadImage.getWidth()) * 100.0);
                        LOG.D("upload image: " + uploadImage.getWidth() + "|" + zoom);
                        byte[] imageByteArray = SettingHelper.getBitmapByteArray(uploadImage, zoom);
                        // The picture goes into the byte map under the key FileName.jpg; the
                        // string map stays empty.
                        byteArrayMap.put("FileName.jpg", imageByteArray);

                        LOG.D("upload url:", uploadUrl);

                        // uploadUrl must have been set with setUploadUrl before the user confirms.
                        HttpHelper.getInstance().upload(BaseActivity.this, uploadUrl, stringMap, byteArrayMap, null);
                        dialog.dismiss();
                    }
                });

                //取消

                dialog.setOnButtonClickListener(R.id.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uploadImage = null;
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    private String uploadUrl;

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
    /**
     * 检查更新
     */
    public void showUpdateDialog() {
        // Sized to 70% of the screen width and 30% of its height, truncated to int: a 1080x1920
        // screen gives 756x576.
        dialog = new SimpleDialog(this, R.style.SimpleDialog, (int) (SettingHelper.getScreamWidth() * 0.7), (int)(SettingHelper
                .getScreamHeight() * 0.3));
        dialog.setContentView(R.layout.dialog_check_update);

        // 现在点击
        dialog.setOnButtonClickListener(R.id.dialog_check_update_now, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                dialog =null;
                // The shared field now holds the download dialog, 70% wide and 20% high (756x384
                // on a 1080x1920 screen), so the nested buttons act on it.
                dialog = new SimpleDialog(BaseActivity.this, R.style.SimpleDialog, (int) (SettingHelper.getScreamWidth() * 0.7), (int)(
                        SettingHelper.getScreamHeight() * 0.2));
                dialog.setContentView(R.layout.dialog_download);
               // 返回客户端
                dialog.setOnButtonClickListener(R.id.dialog_download_backgrand, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismisses without calling cancelDownload, unlike the cancel button.
                        dialog.dismiss();
                    }
                });
                // 取消操作
                dialog.setOnButtonClickListener(R.id.dialog_download_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        HttpHelper.getInstance().cancelDownload("download apk");
                    }
                });
                dialog.show();

                HttpHelper.getInstance().updateApk(BaseActivity.this, dialog);
            }
        });

        // 稍后再说
        dialog.setOnButtonClickListener(R.id.dialog_check_update_later, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * 选择图片
     */
    public void showImageSelectDialog(final int requestCode) {
        // Sized like the update dialog. The caller's requestCode is the base: camera results
        // return with requestCode + 1, gallery with + 2 and the drawing screen with + 3, e.g. base
        // 100 yields 101, 102 and 103.
        dialog = new SimpleDialog(this, R.style.SimpleDialog, (int) (SettingHelper.getScreamWidth() * 0.7), (int)(SettingHelper
                .getScreamHeight() * 0.3));
        dialog.setContentView(R.layout.dialog_image_select);

        // 相机
        dialog.setOnButtonClickListener(R.id.dialog_image_select_camera, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = getImageCacheFile();
                // Removes the previous picture so the file holds only what this capture writes;
                // getImageCacheFile won't recreate it because the field is already set.
                if (file.exists()) {
                    file.delete();
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                intent.putExtra("outputFormat", "JPEG"); // 设置输出格式
                intent.putExtra("aspectX", 1); // X方向上的比例
                intent.putExtra("aspectY", 1); // Y方向上的比例
                intent.putExtra("outputX", 1024); // 裁剪区的宽
                intent.putExtra("outputY", 1024); // 裁剪区的高
                startActivityForResult(intent, requestCode + 1);
                dialog.dismiss();
            }
        });

        // 图库
        dialog.setOnButtonClickListener(R.id.dialog_image_select_local, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra("return-data", true);
                startActivityForResult(intent, requestCode + 2);
                dialog.dismiss();
            }
        });

        // 画板
        dialog.setOnButtonClickListener(R.id.dialog_image_select_draw, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drawing opens PaintActivity with the cache file path, but the launch is queued
                // to dialogOnClickHander rather than started here.
                Intent intent = new Intent(BaseActivity.this, PaintActivity.class);
                intent.putExtra("type", "ask");
                intent.putExtra("image_file_path", getImageCacheFile().getPath());

                Message msg = new Message();
                msg.what = R.id.dialog_image_select_draw;
                msg.obj = new Object[]{intent, requestCode + 3};
                dialogOnClickHander.sendMessage(msg);

                dialog.setOnButtonClickListener(R.id.dialog_image_select_draw, null);
            }
        });

        dialog.show();
    }

    /**
     * 取得缓存图片文件
     * @return 缓存图片文件地址
     */
    public File getImageCacheFile() {
        // Created once per activity under one fixed name in the external storage root;
        // createNewFile leaves an existing file as it is, and an IOException is only printed, with
        // the File object still returned.
        if (imageCacheFile == null) {
            imageCacheFile = new File(Environment.getExternalStorageDirectory().getPath(), "ebanhui_image_cache");
            try {
                imageCacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return imageCacheFile;
    }


    // ====== 异步执行事件 ======

    private Handler dialogOnClickHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R.id.dialog_image_select_draw:
                    Object[] objects = (Object[]) msg.obj;

                    // msg.obj carries the intent and the already offset request code (base + 3),
                    // packed by the draw button handler.
                    final Intent intent = (Intent) objects[0];
                    final int requestCode = (Integer) objects[1];

                    System.gc();
                    // After 500 ms the current dialog is dismissed and the activity started for
                    // result; startActivityForResult isn't overridden, so no debounce applies.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null)
                                dialog.dismiss();
                            startActivityForResult(intent, requestCode);
                        }
                    }, 500);

                    break;
            }
        }
    };
}
