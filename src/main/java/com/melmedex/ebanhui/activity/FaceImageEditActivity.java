/*
 * Lets the user choose a square region of a photo, crop it, and upload it as the profile face
 * image. The intent extra "ebh_type" picks the source: 1 and 3 decode the file from
 * getImageCacheFile, and 2 reads the intent's content URI. Once the base ImageView is laid out, a
 * transparent overlay bitmap the size of the edit view is created and the selection square is
 * drawn on it. Touches on the overlay either resize the square from its lower-right handle or move
 * it, and drawRect redraws after each change. The first confirm crops the square through cut; a
 * second confirm uploads the result, while cancel returns to editing or finishes the activity.
 */
package com.melmedex.ebanhui.activity;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceImageEditActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {
	
	/**
	 * imageViewBase shows the photo, imageViewEdit is the touch overlay holding the selection
	 * drawing, and imageViewResult shows the crop; cut and the cancel button switch between the
	 * result view alone and the other two.
	 */
	ImageView imageViewBase,imageViewEdit,imageViewResult;
	/**
	 * Created only inside the posted runnable, so drawRect cannot run before the base view has
	 * been laid out.
	 */
	Canvas editCanvas;
	Button btnCancel,btnConfirm;
	Paint paint;
	Bitmap bitmapBase,bitmapEdit,bitmapResult;
	/**
	 * 0 means no drag, 1 means resizing from the handle, 2 means moving the whole square; it is
	 * chosen on ACTION_DOWN.
	 */
	int dragMode;
	/**
	 * Last touch point while moving, so each ACTION_MOVE shifts the square by the delta since the
	 * previous event rather than since the press.
	 */
	float moveX,moveY;
	/**
	 * Displayed image bounds inside imageViewBase, in view pixels; cut uses them to map overlay
	 * coordinates back to bitmap pixels.
	 */
	float baseLeft,baseTop,baseWidth,baseHeight;
	/**
	 * startX/startY is the top-left corner and dragX/dragY the bottom-right corner of the
	 * selection, in overlay coordinates.
	 */
	float startX,startY,dragX,dragY;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_image_edit);
        imageViewBase = (ImageView)findViewById(R.id.image_edit_base);
        imageViewEdit = (ImageView)findViewById(R.id.image_edit_editer);
        imageViewResult = (ImageView)findViewById(R.id.image_edit_result);
        imageViewResult.setVisibility(View.GONE);
        imageViewEdit.setOnTouchListener(this);
		btnCancel = (Button)findViewById(R.id.image_edit_cancel);
		btnConfirm = (Button)findViewById(R.id.image_edit_confirm);
		btnCancel.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
        System.gc();
        createBitmap();
    }
    
    public void createBitmap() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		// Halves each dimension, so a 4000x3000 file decodes as 2000x1500; type 3 decodes without
		// these options at full size.
		opt.inSampleSize = 2;
    	boolean decoded = false;
    	// Any other type leaves decoded false, so no image is shown and no selection or canvas is
    	// created.
    	switch (getIntent().getIntExtra("ebh_type", 0)) {
		case 1:
			bitmapBase = BitmapFactory.decodeFile(getImageCacheFile().getPath(), opt);
			decoded = true;
			break;
		case 2:
			Uri uri = getIntent().getData();
	        ContentResolver cr = getContentResolver();
	        // The stream is closed automatically; on an IOException a message is shown and the
	        // activity finishes with decoded still false.
	        try (InputStream in = cr.openInputStream(uri)) {
	        	bitmapBase = BitmapFactory.decodeStream(in,
	        			null, opt);
				decoded = true;
			} catch (IOException e) {
				e.printStackTrace();
				SettingHelper.showMessage("图片打开失败");
				finish();
			}
			break;
		case 3:
			bitmapBase = BitmapFactory.decodeFile(getImageCacheFile().getPath());
			decoded = true;
			break;
		}
    	if (decoded) {
    		// The returned bitmap replaces bitmapBase before display, and cut later scales against
    		// that bitmap's size.
    		bitmapBase = SettingHelper.checkBitmapIs4096(bitmapBase);
    		imageViewBase.setImageBitmap(bitmapBase);
    		// 等待布局完成后再计算图片显示区域并初始化选框
    		imageViewBase.post(new Runnable() {
				
				@Override
				public void run() {
					Matrix matrix = imageViewBase.getImageMatrix();
					float[] values = new float[9];
					matrix.getValues(values);
					// values[2] and values[5] are the matrix translations, giving the image's
					// top-left corner inside the view.
					baseLeft = values[2];
					baseTop = values[5];
					// values[0] is the horizontal scale and is applied to both sides; for example,
					// a 2000x1500 drawable at scale 0.5 gives a 1000x750 display area.
					baseWidth = imageViewBase.getDrawable().getBounds().width()*values[0];
					baseHeight = imageViewBase.getDrawable().getBounds().height()*values[0];
			        // ARGB_8888 keeps an alpha channel, so the cleared overlay stays transparent
			        // and the photo shows through beneath the frame.
			        bitmapEdit = Bitmap.createBitmap(imageViewEdit.getWidth(), imageViewEdit.getHeight(),
			        		Bitmap.Config.ARGB_8888);
			        editCanvas = new Canvas(bitmapEdit);
			        imageViewEdit.setImageBitmap(bitmapEdit);
					paint = new Paint();
					paint.setColor(Color.RED);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(5);
					// The initial square's side is the shorter displayed side, anchored at the
					// image corner; a 1000x750 area at (0,125) gives a square from (0,125) to
					// (750,875).
					float size = Math.min(baseWidth, baseHeight);
					dragX = baseLeft+size;
					dragY = baseTop+size;
					startX = baseLeft;
					startY = baseTop;
					drawRect();
				}
			});
		}
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
		case R.id.image_edit_editer:
			final float x = event.getX(), y = event.getY();
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	dragMode = 0;
	        	// Resizing is tested before isIn, so a press near the handle resizes even when it
	        	// is inside the square.
	        	if (isClose(x, y)) {
					// The side is the smaller of the two offsets from the top-left corner, which
					// keeps the shape square, and it is at least 1; a touch at (600,700) with
					// start (0,125) gives min(600,575) = 575.
					float size = Math.max(1, Math.min(x-startX, y-startY));
					dragX = startX+size;
					dragY = startY+size;
					drawRect();
					dragMode = 1;
				}else if (isIn(x, y)) {
					moveX = x;moveY = y;
					dragMode = 2;
				}
	            break;
	        case MotionEvent.ACTION_UP:
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	if (dragMode==1) {
					float size = Math.max(1, Math.min(x-startX, y-startY));
					dragX = startX+size;
					dragY = startY+size;
					drawRect();
				}
	        	// Both corners shift by the same delta, and the square is not clamped to the
	        	// image. Once the finger leaves the square, dragMode drops to 0 and further moves
	        	// are ignored until the next press.
	        	if (dragMode==2) {
					float changeX = x-moveX;
					float changeY = y-moveY;
					startX +=changeX;dragX +=changeX;
					startY +=changeY;dragY +=changeY;
					drawRect();
					if (isIn(x, y)) {
						moveX = x;moveY = y;
					}else {
						dragMode = 0;
					}
				}
	            break;
	        default:
	            break;
	        }
	        break;
		default:
			return false;
		}
		// Returning true consumes ACTION_DOWN, so the overlay keeps receiving the MOVE events of
		// the same gesture.
		return true;
	}

	public boolean isClose(float x,float y) {
		// True only when the point is within 50 px of the handle on both axes.
		return Math.abs(x-dragX) > 50||Math.abs(y-dragY) > 50 ? false:true;
	}
	
	public boolean isIn(float x,float y) {
		// The interior test is strict, so points on the frame's edges count as outside.
		return x <= startX || x >= dragX || y <= startY || y >= dragY ? false : true;
	}
	
	public boolean canZoom(float x,float y) {
		return x<startX ||x>baseLeft+baseWidth || y<startY ||y>baseTop+baseHeight ? false:true;
	}
	
	public boolean canMoveX(float value) {
		return startX+value < baseLeft || dragX+value > baseLeft+baseWidth ? false : true;
	}
	
	public boolean canMoveY(float value) {
		return startY+value < baseTop  || dragY+value > baseTop+baseHeight ? false : true;
	}

	public void cut() {
		// Maps displayed pixels to bitmap pixels. With a 2000 px bitmap shown 1000 px wide, the
		// scale is 2, so a start 100 px right of baseLeft becomes 200 and a 300 px width becomes
		// 600.
		float scaleX = bitmapBase.getWidth()/baseWidth;
		float scaleY = bitmapBase.getHeight()/baseHeight;
		int realStartX = (int)((startX-baseLeft)*scaleX);
		int realStartY = (int)((startY-baseTop)*scaleY);
		// The int cast truncates, and Math.max keeps each size at least 1 because
		// Bitmap.createBitmap needs positive dimensions.
		int realWidth = Math.max(1, (int)((dragX-startX)*scaleX));
		int realHeight = Math.max(1, (int)((dragY-startY)*scaleY));
		bitmapResult = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < realHeight; y++) {
			for (int x = 0; x < realWidth; x++) {
				if (realStartX+x<bitmapBase.getWidth()&&realStartY+y<bitmapBase.getHeight()&&realStartX+x>=0&&realStartY+y>=0) {
					int pixel = bitmapBase.getPixel(realStartX+x, realStartY+y);
					bitmapResult.setPixel(x, y, pixel);
				}else {
					// 超出原图范围的部分填充白色
					bitmapResult.setPixel(x, y, Color.WHITE);
				}
			}
		}
		imageViewResult.setImageBitmap(bitmapResult);
		imageViewResult.setVisibility(View.VISIBLE);
		imageViewBase.setVisibility(View.GONE);
		imageViewEdit.setVisibility(View.GONE);
	}
	
	public void drawRect() {
		// Clearing with CLEAR erases the previous frame; without it, every earlier rectangle would
		// stay on the overlay.
		editCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		paint.setStyle(Paint.Style.STROKE);
		editCanvas.drawRect(startX, startY, dragX, dragY, paint);
		paint.setStyle(Paint.Style.FILL);
		// A filled circle of radius 20 marks the resize handle that isClose tests against.
		editCanvas.drawCircle(dragX, dragY, 20, paint);
		imageViewEdit.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_edit_confirm:
			// The result view's visibility tells the two stages apart: the first tap crops, and a
			// tap while the result is shown uploads it.
			if (imageViewResult.getVisibility()==View.GONE) {
				cut();
				break;
			}
			Map<String, String> posts = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			posts.put("k", SettingHelper.getK(this));
			// The crop is sent as "face.jpg" with quality 100, together with the user key "k".
			files.put("face.jpg", SettingHelper.getBitmapByteArray(bitmapResult, 100));
			HttpHelper.getInstance().upload(this, "https://api.learning.example/upsetting", 
					posts, files, new HttpHelper.OnAsyncTaskListener() {
						
						@Override
						public void onSucceed(String jsonString) {
							SettingHelper.showMessage("上传成功");
							LOG.D("result", jsonString);
							try {
								JSONObject jsonObject = new JSONObject(jsonString);
								// The returned "face" URL is stored. RESULT_OK is still set when
								// parsing fails, so the caller refreshes the user info either way.
								String faceUrl = jsonObject.getString("face");
								LOG.D("face", faceUrl);
								SettingHelper.setFaceUrl(mContext, faceUrl);
							} catch (JSONException e) {
								e.printStackTrace();
							}
				        	setResult(RESULT_OK);
				        	finish();
						}
						
						@Override
						public void onStart() {
							SettingHelper.showMessage("开始上传");
						}
						
						@Override
						public void onProgressUpdate(double percent) {
						}
						
						@Override
						public void onFailed(String message) {
							// On failure the activity stays open on the result, so the user can
							// confirm again to retry.
							SettingHelper.showMessage(message);
						}
					});
			break;
		case R.id.image_edit_cancel:
			// Going back to editing keeps the previous selection, because startX, startY, dragX
			// and dragY are left as they were.
			if (imageViewResult.getVisibility() == View.VISIBLE) {
				imageViewResult.setVisibility(View.GONE);
				imageViewBase.setVisibility(View.VISIBLE);
				imageViewEdit.setVisibility(View.VISIBLE);
			}else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		}
	}

}
