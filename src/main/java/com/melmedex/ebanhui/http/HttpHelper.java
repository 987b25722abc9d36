/*
 * Central networking helper for the app: it holds the service endpoint URLs, tracks running
 * background tasks so they can be cancelled together, and sets up WebViews that turn "ebhp" page
 * links into native actions. A single lazily created instance is shared, so the task lists and the
 * update flags live for the whole process. The update flow runs in order: checkUpdate posts the
 * current version, DoCheckUpdate stores the returned apkUrl and asks the activity to show its
 * update dialog, and updateApk then downloads that URL and launches the package installer. Uploads
 * are multipart POSTs run on AsyncTask background threads, with results reported back on the UI
 * thread.
 */
package com.melmedex.ebanhui.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.HomeworkDetailActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.activity.NewPlayerActivity;
import com.melmedex.ebanhui.activity.PaintActivity;
import com.melmedex.ebanhui.util.EbhManager;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.SimpleDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
	public static final String LOGIN_API="https://i.service.example/login";
	public static final String QQ_LOGIN_API="https://i.service.example/qqlogin";	
	public static final String ROOM_API="https://i.service.example/room";
	public static final String COURSE_LIST_API="https://i.service.example/folder";
	public static final String COURSEWARE_LIST_API="https://i.service.example/clist";
	public static final String COURSEWARE_DEDAIL_API="https://i.service.example/course";
	public static final String COUNT_API="https://i.service.example/count";
	public static final String USER_BASIC_API="https://i.service.example/info";
	public static final String USER_UPDATE_API="https://i.service.example/upsetting";
	public static final String QUESTION_LIST_API="https://i.service.example/ask";
	public static final String QUESTION_DETAIL_API="https://i.service.example/ask/detail";
	public static final String QUESTION_ADD_API="https://i.service.example/ask/add";
	public static final String QUESTION_SET_BEST_API="https://i.service.example/ask/best";
	public static final String QUESTION_FAVORITE_API="https://i.service.example/ask/addfavorite";
	public static final String QUESTION_DELETE_API="https://i.service.example/ask/del";
	public static final String QUESTION_DELETE_ANSWER_API="https://i.service.example/ask/delanswer";
	public static final String REVIEW_LIST_API="https://i.service.example/review";
	public static final String REVIEW_ADD_API="https://i.service.example/review/add";
	public static final String REVIEW_DELETE_API="https://i.service.example/review/del";
	public static final String NOTICE_LIST_API="https://i.service.example/notice";
	public static final String NOTICE_DELETE_API="https://i.service.example/notice/detail";
	public static final String HOMEWORK_LIST_API="https://i.service.example/exam";
	public static final String CHECK_UPDATE_API="https://i.service.example/update";
	public static final String NEW_COURSE_LIST_API="https://i.service.example/clist/newcourse";
	public static final String CALENDAR_API="https://i.service.example/calendar";
	public static final String HUDONG_LIST_API="https://i.service.example/iaclassroomlog";
	public static final String REGISTER_API="https://i.service.example/reg";
	public static final String TABLE_COURSEWARE_LIST_API="https://i.service.example/clog";
	
	/**
	 * Created on first use by getInstance and then reused, so every caller shares the same task
	 * lists and flags.
	 */
	private static HttpHelper instance;
	/**
	 * Tasks stay in these lists until the matching clear method runs; finished tasks are not
	 * removed on their own.
	 */
	private List<DoHttpPostBase>httpPostList=new LinkedList<DoHttpPostBase>();
	private List<GetImageFromHttp>imageGetList=new LinkedList<GetImageFromHttp>();
	private List<DoDownLoadBase>downloadList=new LinkedList<DoDownLoadBase>();
	/**
	 * Set by updateApk and reset by DoGetApk when it finishes or is cancelled, so only one APK
	 * download runs at a time.
	 */
	private boolean isDoingDownLoad=false;
	/**
	 * Set by checkUpdate and reset by DoCheckUpdate on completion or cancellation, which blocks
	 * overlapping update checks.
	 */
	private boolean isCheckingUpdate=false;
	/**
	 * Filled only by DoCheckUpdate when the server reports a different version; updateApk
	 * downloads from it, so it needs a prior check that found an update.
	 */
	private String apkUrl;
	public static HttpHelper getInstance(){
		if(instance==null)
			instance=new HttpHelper();
		return instance;
	}
	/**
	 * 获取网络类型
	 * @return -1：没有网络，否则为当前网络类型
	 */
	public int getNetworkState(Context context) {
		// A null context or no active network both fall through to -1.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				// A network that exists but is not available also gives -1; otherwise the
				// ConnectivityManager type constant is returned, for example TYPE_WIFI for a Wi-Fi
				// connection.
				return mNetworkInfo.isAvailable() ? mNetworkInfo.getType(): -1;
			}
		}
		return -1;
	}
	private HttpHelper(){
		
	}
	
	public void addImageGet(GetImageFromHttp imageGet){
		imageGetList.add(imageGet);
	}
	
	/**
	 * Cancels every tracked image task with interruption allowed, then empties the list so the
	 * cancelled tasks are dropped.
	 */
	public void clearImageGetList(){
		if(!imageGetList.isEmpty()){
			for(GetImageFromHttp imageGet:imageGetList){
				imageGet.cancel(true);
			}
			imageGetList.clear();
		}
	}
	
	public void addHttpPost(DoHttpPostBase httpPost){
		httpPostList.add(httpPost);
	}
	
	public void clearHttpPostList(){
		if(!httpPostList.isEmpty()){
			for(DoHttpPostBase httpPost:httpPostList){
				httpPost.cancel(true);
			}
			httpPostList.clear();
		}
	}
	
	public void addDownload(DoDownLoadBase download){
		downloadList.add(download);
	}
	
	/**
	 * Cancels each tracked download whose tag equals the given one, but leaves it in the list;
	 * clearDownloadList removes entries.
	 */
	public void cancelDownload(String tag){
		for(DoDownLoadBase download : downloadList){
			if(download.getTag().equals(tag)){
				download.cancel(true);
			}
		}
	}
	
	public void clearDownloadList(){
		if(!downloadList.isEmpty()){
			for(DoDownLoadBase download:downloadList){
				download.cancel(true);
			}
			downloadList.clear();
		}
	}
	
	/**
	 * Cancels and forgets all three kinds of tracked tasks, for example when a screen that started
	 * them goes away.
	 */
	public void clearAll(){
		clearDownloadList();
		clearHttpPostList();
		clearImageGetList();
	}
	@SuppressLint({ "SetJavaScriptEnabled", "ShowToast" })
	public WebView createWebView(final BaseActivity activity,int webViewId){
		final WebView webView=(WebView)activity.findViewById(webViewId);
		WebSettings webSettings=webView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);// 可用插件的支持
		webSettings.setJavaScriptEnabled(true);// 可用JS
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);   //设置内置的缩放控件
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        
       
        // Downloads are not handled in the WebView; the URL is handed to whatever app handles
        // ACTION_VIEW for it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	boolean result=false;
				LOG.D("webview test", url);
            	if (url.substring(0, 4).equals("ebhp")){// 页面通过 ebhp 协议传来 JSON 指令
					try {
						// substring(7) skips the scheme prefix, so the remaining text must be a
						// JSON object or the JSONException handler ignores the command.
						JSONObject jObject=new JSONObject(url.substring(7));
						String method=jObject.getString("method");
						LOG.D("method:" + method);
						if(method.equals("subjective")){//主观题推到绘图画面
							String ebhUrl=jObject.getString("url");
							LOG.D("ebhUrl:"+ebhUrl);
							String type=(ebhUrl.substring(0, 4));
							String tUrl="https" + (ebhUrl.substring(4));
							Intent intent = new Intent(activity, PaintActivity.class);
							intent.putExtra("type", type);
							intent.putExtra("url", tUrl);
							activity.startActivity(intent);
						}
						if(method.equals("upanswer")){//作业答案图片上传
							// "&c=9" is appended, so the given URL needs to already contain a
							// query string; the activity flag routes the later upload result to
							// the homework-image branch of DoUpload.
							String ebhUrl=jObject.getString("url") + "&c=9" ;
							activity.isHomeworkImageUpload=true;
							activity.setUploadUrl(ebhUrl);
							activity.showUploadImageDialog();
							LOG.D("ebhUrl:"+ebhUrl);
						}
						if(method.equals("urlredirect")){
							// A status of 0 means the page reported a failed submission; any other
							// value counts as success and the view loads the returned URL.
							if(jObject.getInt("status")==0)
								activity.sendMessage("提交失败");
							else{
								activity.sendMessage("提交成功");
								if(activity instanceof HomeworkDetailActivity)
									((HomeworkDetailActivity)activity).removeTopBarButton();
								String tUrl=jObject.getString("url");
								view.loadUrl(tUrl);
							}
						}
						if( method.equals("examcourseware") ) {
							if( method.equals("examcourseware") ) {
					       	 	// Playback needs the Vitamio libraries; when the check fails no
					       	 	// intent is started.
					       	 	if (io.vov.vitamio.LibsChecker.checkVitamioLibs(activity)) {
					       	 		Intent intent;
					       	 		String ftype = jObject.getString("ftype");
					       	 		// ftype "10" opens the in-app player with id 0; any other type
					       	 		// opens the URL in an external viewer.
					       	 		if ("10".equals(ftype)) {
					       	 			intent = new Intent(activity, NewPlayerActivity.class);
					       	 			intent.putExtra("id", 0);
					       	 			intent.putExtra("url", jObject.getString("url"));
					       	 			intent.putExtra("ftype", ftype);
						       	 		Toast.makeText(activity,"正在加载播放器，请稍候",Toast.LENGTH_SHORT).show();
					       	 		} else {
						       	 		intent = new Intent();
						       	 		intent.setAction("android.intent.action.VIEW");
						       	 		Uri content_url = Uri.parse(jObject.getString("url"));
						       	 		intent.setData(content_url);
						       	 		Toast.makeText(activity,"正在加载浏览器，请稍候",Toast.LENGTH_SHORT).show();
					       	 		}
					       	 		activity.startActivity(intent);
					       	 	}
							} else {
								Toast.makeText(activity, "runplay  error", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						// 指令格式错误时忽略
					}
					// Every "ebhp" URL is reported as handled, even when the JSON is bad or the
					// method is unknown, so the WebView never tries to load it itself.
					result=true;
				}else{
					// Other links are loaded in this same view with an extra "Appclient" header.
					HashMap<String, String> extraHeaders = new HashMap<String, String>();  
		            extraHeaders.put("Appclient", "EBH_ANDROID_COMMON");  
		            view.loadUrl(url, extraHeaders);
				}
				return result;
			}
            @Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The loading indicator is hidden two seconds after the page finishes, on the
				// thread that created this Handler.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						activity.showLoading(false);						
					}
				}, 2000);
			}
            
        });
        return webView;
	}
	
	/**
	 * Fire-and-forget: the task is not added to httpPostList, so clearHttpPostList does not cancel
	 * it.
	 */
	public void upload(BaseActivity activity,String url,Map<String, String>binaryDatas,Map<String,byte[]>byteArrayDatas,OnAsyncTaskListener listener){
		new DoUpload(activity,url, binaryDatas, byteArrayDatas, listener).execute();
	}
	
	public void uploadHomework(BaseActivity context,String url,byte[] data){
		// Only the first array passed to execute is sent; the message is shown right after
		// starting, before any network work.
		new DoUploadHomework(context, url).execute(data);
		context.showMessage("开始上传");
	}
	public void checkUpdate(BaseActivity activity) {
		// A second call while a check is running only shows a message and starts nothing.
		if(isCheckingUpdate){
			activity.sendMessage("正在更新");
			return;
		}
		 ArrayList<NameValuePair>params=new ArrayList<NameValuePair>();
		 params.add(new BasicNameValuePair("version",SettingHelper.VERSION));
		 params.add(new BasicNameValuePair("from",SettingHelper.FROM));
			new DoCheckUpdate(activity, params, CHECK_UPDATE_API).execute();
			isCheckingUpdate=true;
			// Marks that a check was started in this session, whether or not it succeeds.
			SettingHelper.hasCheckApkUpdate=true;
	}
	
	private class DoCheckUpdate extends DoHttpPostBase{

		public DoCheckUpdate(BaseActivity activity, ArrayList<NameValuePair> params, String url) {
			super(activity, params, url);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LOG.D("DoCheckUpdate",getResult());
			try {
				// The response must be JSON with "version" and, when it differs from the app's
				// version, "url"; any string mismatch counts as an update, not just a newer one.
				JSONObject jsonObject=new JSONObject(getResult());
				if(!jsonObject.getString("version").equals(SettingHelper.VERSION)){
					apkUrl=jsonObject.getString("url");
					if(!getActivity().isFinishing()){
						getActivity().showUpdateDialog();
					}
				}else{
					// The "up to date" message is suppressed on the home screen.
					if(!(getActivity() instanceof NewHomeActivity)&&!getActivity().isFinishing())
						getActivity().showMessage("已是最新版本");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Also reached after a JSON error, so a bad response still allows a new check.
			isCheckingUpdate=false;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			isCheckingUpdate=false;
		}
	}
	public void updateApk(Context context,SimpleDialog simpleDialog){
		if(isDoingDownLoad){
			SettingHelper.showMessage("已在更新");
		}else{
			// Any older copy in external storage is deleted and an empty file created before the
			// download writes into it.
			File file=new File(Environment.getExternalStorageDirectory(),"ebanhui.apk");
			if(file.exists())
					file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			isDoingDownLoad=true;
			new DoGetApk(context, apkUrl, file,simpleDialog,"download apk").execute();
		}
	}
	
	private class DoGetApk extends DoDownLoadBase
	{
		SimpleDialog simpleDialog;
		public DoGetApk(Context context,String url,File file,SimpleDialog simpleDialog,String tag) {
			super(context, url, file, tag);
			this.simpleDialog=simpleDialog;
		}
		
		 @Override
		protected void onProgressUpdate(Double... values) {
			super.onProgressUpdate(values);
			ProgressBar progressBar=simpleDialog.getProgressBar(R.id.dialog_download_progressbar);
			// The fractional progress is scaled to the bar's range; with a max of 100 and a value
			// of 0.37 the bar shows 37 and the title "37%".
			int progress=(int)(progressBar.getMax()*values[0]);
			progressBar.setProgress(progress);
			simpleDialog.setText(R.id.dialog_download_title, "正在下载  "+progress+"%");
		}
		 
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A result of 1 means the download completed, and the installer is opened on the saved
			// file.
			if(result==1){
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				BaseActivity activity=(BaseActivity)context;
				activity.oldStartActivity(intent);
			}
			isDoingDownLoad=false;
			if(simpleDialog!=null){
				simpleDialog.dismiss();
			}
			// The app exits after any finished download, successful or not, once the dialog is
			// closed.
			EbhManager.getInstance().exit();
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			isDoingDownLoad=false;
		}
	}

	
	private class DoUpload extends AsyncTask<Void, Integer, Integer>{
		OnAsyncTaskListener listener;
		String result;
		BaseActivity activity;
		String url;
		MultipartEntityBuilder entityBuilder;
		public DoUpload(BaseActivity activity,String url, Map<String, String>binaryDatas,Map<String, byte[]>byteArrayDatas,OnAsyncTaskListener listener) {
			this.activity=activity;
			this.url=url;
			this.listener=listener;
			 // The multipart body is built in the constructor, on the calling thread, so both maps
			 // must be non-null.
			 entityBuilder = MultipartEntityBuilder.create();
			 entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			List<String> streamDataKey=new ArrayList<String>(binaryDatas.keySet());
			for(String key:streamDataKey){
				// String values are sent as raw bytes under their key.
				entityBuilder.addBinaryBody(key, binaryDatas.get(key).getBytes());
			}
			List<String> byteArrayDataKey=new ArrayList<String>(byteArrayDatas.keySet());
			for(String key:byteArrayDataKey){
				// 字段名为文件名去掉扩展名
				int index=key.lastIndexOf('.');
				// The field name is the key without its last extension, while the full key is the
				// part's filename; for "photo.jpg" the field is "photo" and the filename
				// "photo.jpg".
				entityBuilder.addPart(key.substring(0,index), new ByteArrayBody(byteArrayDatas.get(key), key));
				LOG.D(key.substring(0,index));
			}
		}
		@Override
		protected Integer doInBackground(Void... arg0) {
			// onStart runs on the background thread, not the UI thread.
			if(listener!=null)
				listener.onStart();
			try { 
				HttpClient httpClient=new DefaultHttpClient(); 
				HttpContext localContext=new BasicHttpContext(); 
				HttpPost httpRequest=new HttpPost(url);
				httpRequest.setEntity(entityBuilder.build());
				HttpResponse httpResponse=httpClient.execute(httpRequest, localContext); 
				// Any non-200 status or exception stores a text description in result and returns
				// 1; success returns 0 with the body in result.
				if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					result =EntityUtils.toString(httpResponse.getEntity());
				}else{
					result="Error Response: "+httpResponse.getStatusLine().toString();
					return 1;
				}
			} catch (ClientProtocolException e) {
				result= e.toString();
				return 1;
			} catch (IOException e) {
				result= e.toString();
				return 1;
			} catch (Exception e) {
				result= e.toString();
				return 1;
			}
			LOG.D("hudong result",result);
			return 0;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(listener!=null)
				listener.onFailed("cancel");
		}
		@Override
		protected void onPostExecute(Integer resultCode) {
			super.onPostExecute(resultCode);
			LOG.D("upload:result->"+result);
			// Homework image uploads only compare the raw body with "1" and do not notify the
			// listener.
			if(activity.isHomeworkImageUpload){
				if(result.equals("1")){
					activity.sendMessage("上传成功");
				}else
					activity.sendMessage("上传失败");
			}else{
				if(resultCode==0){
					try {
						JSONObject jsonObject=new JSONObject(result);
						LOG.D("upload:"+jsonObject.getString("status"));
						// A JSON status of 0 is success and returns early; any other status or a
						// parse error falls through to the shared failure message.
						if(jsonObject.getInt("status")==0){
							activity.sendMessage("上传成功");
							if(listener!=null)
								listener.onSucceed(result);
							return;
						}else{
							LOG.D("upload error",jsonObject.getString("msg"));
							if(listener!=null)
								listener.onFailed(jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						LOG.D("upload:"+e.getMessage());
						if(listener!=null){
							listener.onFailed("JSONException:"+e.toString()+"\r\nJSON:"+result);
						}
					}
				}else{				
					LOG.D("upload:"+result);
					if(listener!=null)
						listener.onFailed(result);
				}
				LOG.D("upload error",result);
				activity.sendMessage("上传失败:"+result);
			}
		}
	}
	
	/**
	 * Static nested class, so it holds no reference to the helper; the outcome is only shown as a
	 * message.
	 */
	private static class DoUploadHomework extends AsyncTask<byte[], Integer, String>{
		BaseActivity context;
		String url;
		public DoUploadHomework(BaseActivity context,String url) {
			this.url=url;
			this.context=context;
		}

		@Override
		protected String doInBackground(byte[]... bytes) {
			String result;
			try { 
				HttpClient httpClient=new DefaultHttpClient(); 
				HttpContext localContext=new BasicHttpContext(); 
				HttpPost httpRequest=new HttpPost(url);

				MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
				entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				// The image is always sent in a part named "FileName" with the filename
				// "homework.jpeg".
				entityBuilder.addPart("FileName", new ByteArrayBody(bytes[0], "homework.jpeg"));
				httpRequest.setEntity(entityBuilder.build());

				HttpResponse httpResponse=httpClient.execute(httpRequest, localContext); 
				if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					result =EntityUtils.toString(httpResponse.getEntity());
				}else{
					result="Error Response: "+httpResponse.getStatusLine().toString();
				}
			} catch (ClientProtocolException e) {
				result= e.toString();
			} catch (IOException e) {
				result= e.toString();
			} catch (Exception e) {
				result= e.toString();
			}
			// On failure result holds error text instead of a server response, so onPostExecute
			// treats it as failed.
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only a response body of exactly "1" counts as success.
			if(result.equals("1")){
				context.showMessage("上传成功");
			}else
				context.showMessage("上传失败");
		}
	}
	
	/**
	 * Callbacks used by upload: onStart on the background thread, then onSucceed or onFailed from
	 * the UI thread; onProgressUpdate is not called by this class.
	 */
	public interface OnAsyncTaskListener{
		public void onSucceed(String result);
		public void onFailed(String message);
		public void onProgressUpdate(double persent);
		public void onStart();
	}
}
