/*
 * Stores app-wide settings as paired static setters and getters over the "setting"
 * SharedPreferences file. It also holds process-wide state: the application context, one reusable
 * Toast, the screen size and an update-check flag. Alongside these are bitmap save, load, scale
 * and encode helpers and an MD5 hex digest. setWebView sets up a BaseActivity's WebView and
 * catches URLs starting with "ebhp", parses a JSON command from each one and hands it on to other
 * activities or to the calling activity's own methods. setApplicationContext must run before
 * showMessage can show anything, because the Toast is created there.
 */
package com.melmedex.ebanhui.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.CourswareDetailActivity;
import com.melmedex.ebanhui.activity.HomeworkDetailActivity;
import com.melmedex.ebanhui.activity.NewPlayerActivity;
import com.melmedex.ebanhui.activity.PaintActivity;

import io.vov.vitamio.LibsChecker;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Every member is static, so callers use the class directly and never create an instance.
 */
public class SettingHelper {

	public static final String VERSION = "1.9.12";
	public static final String FROM = "2";
 
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	
	/**
	 * Endpoint constants are only declared here and are read by other classes.
	 */
	public static final String LOGIN_API = "https://api.learning-portal.example/v1/login"; 
	public static final String USER_BASIC_API ="https://api.learning-portal.example/v1/basic";
	public static final String CLASSROOMS_API = "https://api.learning-portal.example/v1/room";
	public static final String COURSE_API = "https://api.learning-portal.example/v1/course";
	public static final String CATALOG_API = "https://api.learning-portal.example/v1/catalog";
	public static final String COURSEWARE_DEDAIL_API = "https://api.learning-portal.example/v1/detail";
	public static final String HOMEWORK_TOP100 = "https://api.learning-portal.example/v1/stuexams";
	
	/**
	 * Created once in setApplicationContext and reused by showMessage, which changes its text and
	 * shows it again instead of making a new Toast per message.
	 */
	private static Toast toast;
	private static Context applicationContext;
	/**
	 * Both values stay 0 until some caller stores the measured screen size through the setters
	 * below.
	 */
	private static int screamWidth ,screamHeight; 
	/**
	 * Public flag that this class neither reads nor writes.
	 */
	public static  boolean hasCheckApkUpdate;
	
	public static void setScreamHeight(int screamHeight) {
		SettingHelper.screamHeight = screamHeight;
	}

	public static void setScreamWidth(int screamWidth) {
		SettingHelper.screamWidth = screamWidth;
	}

	public static int getScreamHeight() {
		return screamHeight;
	}

	public static int getScreamWidth() {
		return screamWidth;
	}
	 
	/**
	 * Mode 0 is Context.MODE_PRIVATE; commit() writes synchronously and its boolean result is
	 * ignored, the same as in every setter below.
	 */
	public static void setUserType(Context context,int type){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putInt("user_type", type).commit();
	}
	public static int getUserType(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		// Returns 0 when no user type has been stored.
		int type= sp.getInt("user_type", 0);
		return type;
	}
	
	
	public static void setLoginType(Context context,int type){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putInt("login_type", type).commit();
	}
	public static int getLoginType(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		// The default is -1, so a caller can tell "never stored" apart from a stored login type of
		// 0.
		int type= sp.getInt("login_type", -1);
		return type;
	}
	
	public static void setQQOpenId(Context context,String openId){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("qq_open_id", openId).commit();
	}
	public static String getQQOpenId(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		String openId= sp.getString("qq_open_id", null);
		return openId;
	}
	
	public static void setQQAccessToken(Context context,String accessToken){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("qq_access_token", accessToken).commit();
	}
	public static String getQQAccessToken(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		String accessToken= sp.getString("qq_access_token", null);
		return accessToken;
	}
	
	public static void setQQExpiresIn(Context context,String expiresIn){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("qq_expires_in", expiresIn).commit();
	}
	public static String getQQExpiresIn(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		String expiresIn= sp.getString("qq_expires_in", null);
		return expiresIn;
	}
	
	public static void setK(Context context,String k){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("k", k).commit();
	}
	public static String getK(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		// Unlike the other string getters, this one defaults to "0" rather than null when nothing
		// is stored.
		String k= sp.getString("k", "0");
		return k;
	}
	
	
	
	public static void setUserId(Context context,String userId){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("user_id", userId).commit();
	}
	public static String getUserId(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		// The string getters in this group return null until their setter has stored a value.
		String userId= sp.getString("user_id", null);
		return userId;
	}
	public static void setUserPassword(Context context,String userPassword){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("user_password", userPassword).commit();
	}
	public static String getUserPassword(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		String userPassword= sp.getString("user_password", null);
		return userPassword;
	}
	public static void setFaceUrl(Context context,String faceUrl){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("face_url", faceUrl).commit();
	}
	public static String getFaceUrl(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		String faceUrl= sp.getString("face_url", null);
		return faceUrl;
	}
	public static void setRoomCount(Context context,int roomCount){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putInt("room_count", roomCount).commit();
	}
	public static int getRoomCount(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		int roomCount= sp.getInt("room_count", 0);
		return roomCount;
	}
	public static void setRoomID(Context context,String rid){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("rid", rid).commit();
	}
	public static String getRoomID(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		String rid= sp.getString("rid", null);
		return rid;
	}
	public static void setRoomName(Context context,String rname){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("rname", rname).commit();
	}
	public static String getRoomName(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		String rname= sp.getString("rname", null);
		return rname;
	}
	public static void setRealname(Context context,String realname){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("realname", realname).commit();
	}
	public static String getRealname(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		String realname= sp.getString("realname", null);
		return realname;
	}
	public static void setNickname(Context context,String nickname){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putString("nickname", nickname).commit();
	}
	public static String getNickname(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		String nickname= sp.getString("nickname", null);
		return nickname;
	}
	public static void setCredit(Context context,int credit){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		sp.edit().putInt("credit", credit).commit();
	}
	public static int getCredit(Context context){
		SharedPreferences sp=context.getSharedPreferences("setting", 0);
		int credit= sp.getInt("credit", 0);
		return credit;
	}
	
	
	/**
	 * Writes a PNG into app-private internal storage under imgName. It returns false only when
	 * openFileOutput throws FileNotFoundException; the boolean result of compress is not checked.
	 */
	public static boolean saveBitmapImage(Context context, Bitmap image, String imgName) {
		boolean isSucceed = false;
		try {
			LOG.D("start save image");
			FileOutputStream fos = context.openFileOutput(imgName,
					Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			LOG.D("save image succeed");
			isSucceed = true;
		} catch (FileNotFoundException e) {
			LOG.D("save image error:" + e.toString());
		}
		return isSucceed;
	}
	/**
	 * Treats imgName as a full filesystem path instead of a name inside app-private storage;
	 * otherwise it matches saveBitmapImage.
	 */
	public static boolean saveBitmapImageWithFile(Context context, Bitmap image, String imgName) {
		boolean isSucceed = false;
		File file=new File(imgName);
		FileOutputStream fos;
		try {
			LOG.D("start save image");
			fos = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			LOG.D("save image succeed");
			isSucceed = true;
		} catch (FileNotFoundException e) {
			
			LOG.D("save image error:" + e.toString());
		}
		return isSucceed;
	}
	
	/**
	 * Returns null when the private file is missing or cannot be decoded. A density of 0 leaves
	 * the decoder's density unchanged.
	 */
	public static Bitmap getImageFromFile(Context context, String imgName, int density) {
		Bitmap image = null;
		try {
			FileInputStream fis = context.openFileInput(imgName);
			image = BitmapFactory.decodeStream(fis);			
		} catch (FileNotFoundException e) {
		}	
		if (image != null && density != 0) {
			image.setDensity(density);		
		}
		return image;
	}
	

	/**
	 * The resource id defaultImage is used only when the file is missing; a file that exists but
	 * fails to decode still gives null.
	 */
	public static Bitmap getImageFromFile(Context context, String imgName, int defaultImage, int density) {
		Bitmap image = null;
		
		try {
			FileInputStream fis = context.openFileInput(imgName);
			image = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			// fall back to the bundled resource when the file is missing
			image = BitmapFactory.decodeResource(context.getResources(), defaultImage);
		}
		
		if (image != null && density != 0) {
			image.setDensity(density);		
		}
		return image;
	}
	// 图片的缩放方法
	/**
	 * @param bitmap
	 * @param scaleSize
	 * @return
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, float scaleSize) {
		// createBitmap with filtering applies the matrix to the whole bitmap, so a scaleSize of
		// 0.5 turns 800x600 into 400x300.
		Matrix matrix = new Matrix();
		matrix.postScale(scaleSize, scaleSize); // 长和宽放大缩小的比例

		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		return newbmp;
	}
	
	// scales the bitmap down so that neither side reaches 4096 pixels
	public static Bitmap checkBitmapIs4096(Bitmap bitmap) {
		// Ratios are taken against 4096 and the larger ratio drives a uniform scale. For
		// 5000x3000, sw≈1.221 and sh≈0.732, so s≈1.221 and the scale is ≈0.819, which gives about
		// 4096x2458. A side of exactly 4096 gives a ratio of 1, which fails the check below and
		// goes through zoomBitmap at scale 1.0.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		double sw=w*1.0/4096;
		double sh=h*1.0/4096;
		if(sw<1&&sh<1){
			return bitmap;
		}else{
			double s=Math.max(sw,sh);
			return zoomBitmap(bitmap, (float)(1/s));
		}
		
	}

	public static InputStream getBitmapInputStream(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	/**
	 * zoom is the JPEG quality from 0 to 100, not a size factor; the image dimensions do not
	 * change.
	 */
	public static byte[] getBitmapByteArray(Bitmap bitmap, int zoom) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, zoom, baos);
		return baos.toByteArray();
	}

	/**
	 * Keeps the context in a static field and prepares a short-duration Toast with empty text for
	 * later showMessage calls.
	 */
	public static void setApplicationContext(Context context) {
		SettingHelper.applicationContext = context;
		SettingHelper.toast = Toast.makeText(applicationContext, "",
				Toast.LENGTH_SHORT);
	}

	/**
	 * Does nothing until setApplicationContext has created the Toast.
	 */
	public static void showMessage(String message) {
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	public static Context getApplicationContext() {
		return SettingHelper.applicationContext;
	}
	/**
	 * Returns the 16-byte digest as 32 lowercase hex characters. It returns null for any
	 * exception, including a null s, because s.getBytes() is inside the try; getBytes uses the
	 * platform default charset.
	 */
	public static  String MD5(String s) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			byte[] btInput = s.getBytes();
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			byte[] md = mdInst.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte is promoted to int with its sign extended, so masking with 0xf is
				// needed. For byte 0xff (-1), >>>4 gives 0x0fffffff, and masking leaves 15, which
				// is 'f'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}
	}
	/**
	 * Enables JavaScript, plugins, zoom controls and wide-viewport fitting, then attaches the
	 * download and navigation handlers that route page commands back to activity.
	 */
	public static void setWebView(final BaseActivity activity, WebView webView ){
		WebSettings setting = webView.getSettings();
        setting.setPluginState(WebSettings.PluginState.ON);
        // 支持JS
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);

        //设置自适应屏幕，两者合用
        setting.setUseWideViewPort(true); //将图片调整到适合WebView的大小
        setting.setLoadWithOverviewMode(true); // 缩放至屏幕的大小 
        // Downloads are not saved by the WebView; each one is handed to an ACTION_VIEW intent so
        // another app opens the URL.
        webView.setDownloadListener(new DownloadListener() {      
            @Override      
            public void onDownloadStart(String url, String userAgent,      
                    String contentDisposition, String mimetype,      
                    long contentLength) { 
            	Uri uri = Uri.parse(url);
            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            	activity.startActivity(intent);
            }      
        }); 
       
        webView.setWebViewClient(new WebViewClient(){
        	
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A true result tells the WebView that the host handled the URL. For ordinary URLs
				// the code calls loadUrl itself and returns false.
				boolean isCallBack = false;
				LOG.D("webview", url);
				// "ebhp" URLs carry a JSON command after the 7-character scheme prefix
				if(url.substring(0,4).equals("ebhp")){   
	                
	 	           		try {
		    				JSONObject jsonObj=new JSONObject(url.substring(7));
		    				String method = jsonObj.getString("method");
		    				LOG.D("method:"+ method);
		    				
		    				if (method.equals("subjective")) {		    					
		    					String ebhUrl = jsonObj.getString("url");
		    					LOG.D("ebhUrl:"+ebhUrl);
		    					
		    					String type = ebhUrl.substring(0, 4);
		    					String realUrl = "https" + ebhUrl.substring(4);
		    					Intent intent = new Intent(activity, PaintActivity.class);
		    					intent.putExtra("type", type);
		    					intent.putExtra("url", realUrl);
		    					activity.startActivity(intent);
		    					
		    				}
		    				
		    				// The suffix "&c=9" is appended as a further query parameter. The flag
		    				// and upload URL are set on the activity before the upload dialog is
		    				// shown.
		    				if (method.equals("upanswer")) {
		    					
		    					String ebhUrl = jsonObj.getString("url");
		    					
		    					ebhUrl += "&c=9";
		    					activity.isHomeworkImageUpload = true;
		    					activity.setUploadUrl(ebhUrl);
		    					activity.showUploadImageDialog();
		    					LOG.D("ebhUrl:"+ebhUrl);
		    				}
		    				
		    				// Status 0 shows the failure message. Any other status shows the
		    				// success message, removes the top bar button when the host is
		    				// HomeworkDetailActivity, and loads the returned url in the same
		    				// WebView.
		    				if (method.equals("urlredirect")) {
		    					int status = jsonObj.getInt("status");
		    					if (status==0) {
		    						activity.showMessage("提交失败");
		    					} else {
		    						activity.showMessage("提交成功");
		    						if (activity instanceof HomeworkDetailActivity) {
		    							((HomeworkDetailActivity) activity).removeTopBarButton();
		    						}
		    						
		    						String realUrl = jsonObj.getString("url");
		    						view.loadUrl(realUrl);	
		    					}
		    					
		    				}
		    					    				
		    				// Starts playback only when the Vitamio library check passes. skip
		    				// arrives in seconds and is sent as milliseconds, so 90 becomes the
		    				// long value 90000.
		    				if (method.equals("play")) {
		    					if (LibsChecker.checkVitamioLibs(activity)) {
		    						Intent intent = new Intent(activity, NewPlayerActivity.class);
			    					intent.putExtra("id", jsonObj.getString("id"));
			    					intent.putExtra("skip",1000*jsonObj.getLong("skip"));
			    					intent.putExtra("url",jsonObj.getString("purl"));
			    					
			    					activity.startActivity(intent);
		    					}
		    				}
		    				
		    				// Opens the courseware detail screen with type 1 and the page's curl
		    				// and id.
		    				if (method.equals("coursepage")) {		    					
		    					
		    					Intent intent = new Intent(activity, CourswareDetailActivity.class);
		    					intent.putExtra("type", 1);
		    					intent.putExtra("curl", jsonObj.getString("curl"));
		    					intent.putExtra("id", jsonObj.getString("id"));
		    					activity.startActivity(intent);
		    				}
		    				// Does nothing unless the hosting activity is a
		    				// CourswareDetailActivity.
		    				if (method.equals("preview")) {
		    					if (activity instanceof CourswareDetailActivity) {
		    						LOG.D("review",jsonObj.toString());
		    						((CourswareDetailActivity) activity).showPreview(jsonObj.getString("purl"), jsonObj.getString("suffix"));
		    					}
		    				}
		    				
		    			} catch (JSONException e) {}
	 	           		// Method checks are separate ifs, so an unknown method does nothing. A
	 	           		// missing key throws JSONException, which is silently swallowed, and every
	 	           		// "ebhp" URL is still reported as handled.
	 	           		isCallBack = true;
		               
						
					} else {
						// Non-command URLs are reloaded in this same WebView instead of opening an
						// external browser.
						view.loadUrl(url);	
					}
				return isCallBack;
			}
			

			// The loading indicator is hidden 2000 ms after the page finishes. The Handler is
			// bound to the thread that calls this method, which for WebViewClient callbacks is the
			// UI thread.
			public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {
							activity.showLoading(false);
							
						}
			         
			        }, 2000);
					
				}
     
			
		} );
	}
	
}
