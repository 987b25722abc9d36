/*
 * Fetches an image over HTTP on a background thread, decodes it into a Bitmap and, if asked, saves
 * it under fileName. On the UI thread, a successful result hides the loading view and places the
 * bitmap into showView when that is an ImageView. doInBackground returns 1 after a successful
 * decode and 0 otherwise, with errorMessage saying why, and onPostExecute shows that message for
 * 0. The bitmap stays readable through getBitmapResult after the task ends.
 */
package com.melmedex.ebanhui.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetImageFromHttp extends AsyncTask<Void, Integer, Integer> {
    private Context context;
    private String url;
    private boolean isSave;
    private String fileName;
    private Bitmap bitmapResult;
    private String errorMessage;
    private View showView;
    private View loadingView;
    private int density;

    public GetImageFromHttp(Context context, String url, boolean isSave, String fileName, View showView, View loadingView, int density) {
        this.context = context;
        this.url = url;
        this.isSave = isSave;
        this.fileName = fileName;
        this.showView = showView;
        this.loadingView = loadingView;
        this.density = density;
        // isStatic is called from the constructor, so an override returning true skips
        // registration with HttpHelper. Such an override runs before the subclass's own fields are
        // set and cannot rely on them.
        if (!isStatic()) {
            HttpHelper.getInstance().addImageGet(this);
        }
    }

    public boolean isStatic() {
        return false;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (isCancelled()) {
            errorMessage = "cancelled";
            return 0;
        }
        // Counts as success once the image is decoded, even if saving it fails
        int resultCode = 0;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream in = conn.getInputStream();
            // Checked again after the connection opens, since connecting can take long enough for
            // the task to be cancelled meanwhile.
            if (isCancelled()) {
                errorMessage = "cancelled";
                return 0;
            }

            bitmapResult = BitmapFactory.decodeStream(in);
            // A body that is no image, such as an error page, decodes to null.
            if (bitmapResult == null) {
                errorMessage = "图片加载失败";
                return resultCode;
            }
            resultCode = 1;
            // Saving needs both isSave and a non-null fileName; if either is missing, the save is
            // skipped.
            if (isSave && fileName != null) {
                SettingHelper.saveBitmapImage(context, bitmapResult, fileName);
            }
            return resultCode;
        } catch (MalformedURLException e) {
            // Only the malformed-URL path appends fileName and logs the URL, which identifies
            // which image had the bad address.
            errorMessage = e.toString() + "|" + fileName;
            LOG.D("get image error:" + errorMessage);
            LOG.D("url error:" + this.url);
            return resultCode;
        } catch (IOException e) {
            errorMessage = e.toString();
            LOG.D("get image error:" + errorMessage);
            return resultCode;
        } finally {
            // Disconnecting also closes the input stream.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        LOG.D("start postExecute:" + result);
        // On failure the loading view stays visible; only a result of 1 hides it.
        if (result == 0) {
            SettingHelper.showMessage(errorMessage);
        } else {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            if (showView != null) {
                LOG.D("start show image");
                // A showView that is not an ImageView is only logged, and the bitmap is still kept
                // for getBitmapResult.
                if (showView instanceof ImageView) {
                    // A density above 0 replaces the bitmap's density outright. The value -1
                    // divides the current density by 1.3, so 320 becomes 246 and the ImageView
                    // draws the image larger. Zero and other negatives leave it as decoded.
                    if (density > 0) {
                        bitmapResult.setDensity(density);
                    }
                    if (density == -1) {
                        bitmapResult.setDensity((int) (bitmapResult.getDensity() / 1.3));
                    }
                    ((ImageView) showView).setImageBitmap(bitmapResult);
                } else {
                    LOG.D("show image error");
                }
            }
        }
    }

    public Bitmap getBitmapResult() {
        return bitmapResult;
    }
}
