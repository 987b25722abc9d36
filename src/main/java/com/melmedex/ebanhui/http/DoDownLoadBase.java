/*
 * Downloads a URL into a file on a background thread and publishes progress as a fraction of the
 * length the server reports. The constructor registers the task with the shared HttpHelper.
 * doInBackground copies the body in 1 KB chunks and checks for cancellation between chunks. It
 * returns 1 once the whole body is written, and 0 on cancellation or an exception, with
 * errorMessage saying why; onPostExecute shows that message for 0.
 */
package com.melmedex.ebanhui.http;

import android.content.Context;
import android.os.AsyncTask;

import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DoDownLoadBase extends AsyncTask<Void, Double, Integer> {
    Context context;
    String url;
    File file;
    String errorMessage;
    private String tag;

    public DoDownLoadBase(Context context, String url, File file, String tag) {
        this.context = context;
        this.url = url;
        this.file = file;
        this.tag = tag;
        HttpHelper.getInstance().addDownload(this);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Checked before connecting, so a task cancelled before it starts makes no request.
        if (isCancelled()) {
            errorMessage = "cancelled";
            return 0;
        }
        try {
            URL url = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file);

            double nowlen = 0;
            int maxlen = connection.getContentLength();
            byte dataRead[] = new byte[1024];
            int len = -1;
            double progress;
            while ((len = input.read(dataRead)) != -1) {
                if (isCancelled()) {
                    errorMessage = "cancelled";
                    return 0;
                }
                out.write(dataRead, 0, len);
                nowlen = nowlen + len;
                LOG.D(tag, nowlen + "|" + maxlen);
                // Fraction of bytes received so far: 512 of 2048 gives 0.25. Because nowlen is a
                // double, the division does not truncate to 0.
                progress = nowlen / maxlen;
                publishProgress(progress);
            }
            input.close();
            out.close();
            // Publishes 1 after the stream ends, so the last progress value reported is a complete
            // one.
            progress = 1;
            publishProgress(progress);
            return 1;
        } catch (MalformedURLException e) {
            errorMessage = e.toString();
        } catch (IOException e) {
            errorMessage = e.toString();
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Only the failure case is acted on; a result of 1 shows nothing here.
        if (result == 0) {
            SettingHelper.showMessage(errorMessage);
        }
    }

    public String getTag() {
        return tag;
    }
}
