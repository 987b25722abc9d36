/*
 * Posts form parameters to a URL on a background thread and keeps either the response body or an
 * error text in result. isSucceed is set only for an HTTP 200 reply, so callers of getResult must
 * check it first. Progress values 0 and 100 serve as start and end signals that show and hide the
 * activity's loading indicator. On failure, onPostExecute shows and logs the stored text.
 */
package com.melmedex.ebanhui.http;

import android.os.AsyncTask;

import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class DoHttpPostBase extends AsyncTask<Void, Integer, Void> {
    private ArrayList<NameValuePair> params;
    private String url;
    private BaseActivity activity;
    private String result;
    private boolean isSucceed;

    public DoHttpPostBase(BaseActivity activity, ArrayList<NameValuePair> params, String url) {
        this.activity = activity;
        this.params = params;
        this.url = url;
        this.result = null;
        this.isSucceed = false;
        HttpHelper.getInstance().addHttpPost(this);
    }

    @Override
    protected Void doInBackground(Void... unused) {
        // Every return path below publishes 100 to match this 0.
        publishProgress(0);
        if (isCancelled()) {
            publishProgress(100);
            return null;
        }
        // A network state of -1 counts as no connection. result then holds a fixed message, and
        // since isSucceed stays false, onPostExecute shows it.
        if (HttpHelper.getInstance().getNetworkState(activity) == -1) {
            result = "网络异常，请检查";
            publishProgress(100);
            return null;
        }
        try {
            HttpPost httpRequest = new HttpPost(url);
            // Parameters are form-encoded as UTF-8, so non-ASCII values are percent-encoded in the
            // body.
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // Only status 200 counts as success. Any other status, other 2xx codes included,
            // stores the status line text as the error.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(httpResponse.getEntity());
                isSucceed = true;
            } else {
                result = "Error Response: " + httpResponse.getStatusLine().toString();
            }
        } catch (ClientProtocolException e) {
            result = e.toString();
        } catch (IOException e) {
            result = e.toString();
        } catch (Exception e) {
            result = e.toString();
        }
        publishProgress(100);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!isSucceed) {
            SettingHelper.showMessage(getResult());
            LOG.D("httpPostError", getResult());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progress[0] == 0) {
            activity.showLoading(true);
        }
        if (progress[0] == 100) {
            activity.showLoading(false);
        }
    }

    public String getResult() {
        return result;
    }

    public boolean isSucceed() {
        return isSucceed;
    }

    public BaseActivity getActivity() {
        return activity;
    }
}
