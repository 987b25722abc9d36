/*
 * Runs a drawing board over an optional background chosen by the "type" intent extra. It either
 * downloads a question image into the PaintView, shows a web page beneath the board, or starts
 * from a blank canvas. Every toolbar click goes through onClick, which picks a tool, size or color
 * on the PaintView and opens or closes three pop-up boxes (shapes, sizes, colors) that initBox
 * positions once layout has run. On confirm the drawing is either saved to the file path from the
 * intent and returned with RESULT_OK, or, for jpeg and docx, posted as a multipart upload whose
 * reply decides whether the activity closes or lets the user try again. The flags hasSaved and
 * isUpload are shared by onClick and the upload task, and stop a second confirm from saving or
 * uploading twice.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.PaintView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class PaintActivity extends BaseActivity implements View.OnClickListener {
	PaintView paintView;
	FrameLayout showView;

	View btnPan;
	ImageView btnSize;
	ImageView btnDiagram;
	View btnEraser;
	View btnHand;
	ImageView btnColor;
	View btnClear;
	View btnClose;
	View btnConfirm;
	View btnAdd;
	View btnRemove;

	WebView webView;
	View toolBox;
	/**
	 * Ids of the shape-box entries; onCreate only attaches the click listener to each, and
	 * selectTool handles them by id, so the order here is not used for lookup.
	 */
	int[] toolSelecterIds = { R.id.paint_box_tool_draw,
			R.id.paint_box_tool_line, R.id.paint_box_tool_rect_stroke,
			R.id.paint_box_tool_rect_fill, R.id.paint_box_tool_triangle_stroke,
			R.id.paint_box_tool_triangle_fill,
			R.id.paint_box_tool_circle_stroke,
			R.id.paint_box_tool_circle_fill, };
	/**
	 * Index-aligned with sizeSelecter and with the icon table in selectPanSize: indexes 0 to 4 map
	 * to pen sizes 1 to 5, and index 5 maps to size 20.
	 */
	int[] sizeSelecterIds = { R.id.paint_box_size_px1,
			R.id.paint_box_size_px2, R.id.paint_box_size_px3,
			R.id.paint_box_size_px4, R.id.paint_box_size_px5,
			R.id.paint_box_size_px20, };
	/**
	 * Index-aligned with colorSelecterIds, so the swatch at index i shows colorIds[i]. Both arrays
	 * hold 48 entries, and onCreate indexes this array by the length of colorSelecterIds, so the
	 * two must stay the same length.
	 */
	int[] colorIds = { R.color.paint_color1, R.color.paint_color2,
			R.color.paint_color3, R.color.paint_color4, R.color.paint_color5,
			R.color.paint_color6, R.color.paint_color7, R.color.paint_color8,
			R.color.paint_color9, R.color.paint_color10, R.color.paint_color11,
			R.color.paint_color12, R.color.paint_color13, R.color.paint_color14,
			R.color.paint_color15, R.color.paint_color16, R.color.paint_color17,
			R.color.paint_color18, R.color.paint_color19, R.color.paint_color20,
			R.color.paint_color21, R.color.paint_color22, R.color.paint_color23,
			R.color.paint_color24, R.color.paint_color25, R.color.paint_color26,
			R.color.paint_color27, R.color.paint_color28, R.color.paint_color29,
			R.color.paint_color30, R.color.paint_color31, R.color.paint_color32,
			R.color.paint_color33, R.color.paint_color34, R.color.paint_color35,
			R.color.paint_color36, R.color.paint_color37, R.color.paint_color38,
			R.color.paint_color39, R.color.paint_color40, R.color.paint_color41,
			R.color.paint_color42, R.color.paint_color43, R.color.paint_color44,
			R.color.paint_color45, R.color.paint_color46, R.color.paint_color47,
			R.color.paint_color48 };
	int[] colorSelecterIds = { R.id.paint_box_color0,
			R.id.paint_box_color1, R.id.paint_box_color2,
			R.id.paint_box_color3, R.id.paint_box_color4,
			R.id.paint_box_color5, R.id.paint_box_color6,
			R.id.paint_box_color7, R.id.paint_box_color8,
			R.id.paint_box_color9, R.id.paint_box_color10,
			R.id.paint_box_color11, R.id.paint_box_color12,
			R.id.paint_box_color13, R.id.paint_box_color14,
			R.id.paint_box_color15, R.id.paint_box_color16,
			R.id.paint_box_color17, R.id.paint_box_color18,
			R.id.paint_box_color19, R.id.paint_box_color20,
			R.id.paint_box_color21, R.id.paint_box_color22,
			R.id.paint_box_color23, R.id.paint_box_color24,
			R.id.paint_box_color25, R.id.paint_box_color26,
			R.id.paint_box_color27, R.id.paint_box_color28,
			R.id.paint_box_color29, R.id.paint_box_color30,
			R.id.paint_box_color31, R.id.paint_box_color32,
			R.id.paint_box_color33, R.id.paint_box_color34,
			R.id.paint_box_color35, R.id.paint_box_color36,
			R.id.paint_box_color37, R.id.paint_box_color38,
			R.id.paint_box_color39, R.id.paint_box_color40,
			R.id.paint_box_color41, R.id.paint_box_color42,
			R.id.paint_box_color43, R.id.paint_box_color44,
			R.id.paint_box_color45, R.id.paint_box_color46,
			R.id.paint_box_color47, };

	View sizeBox;
	/**
	 * Filled in onCreate with exactly six views, one per entry of sizeSelecterIds.
	 */
	View[] sizeSelecter;
	ImageView[] colorSelecter;
	View colorBox;

	/**
	 * Last shape tool picked from the tool box. The diagram button restores it when pen, eraser or
	 * hand is active. onCreate starts it as the line tool.
	 */
	int lastToolId;
	/**
	 * Read from the intent extra "type": jpeg, docx, ask or hudong. It picks the background in
	 * onCreate and the confirm action in onClick; any other value sets up no background and makes
	 * confirm do nothing beyond setting hasSaved.
	 */
	String type;
	/**
	 * Static reference set in onCreate to the most recently created instance.
	 */
	public static PaintActivity thisActivity;

	/**
	 * True from the moment upload() is started until DoUpload.onPostExecute runs, whatever the
	 * result.
	 */
	boolean isUpload = false;
	boolean hasSaved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paint);

		new Thread(new Runnable() {
			public void run() {
				System.gc();
			}
		}).start();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		thisActivity = this;
		webView = (WebView) findViewById(R.id.paint_web);
		btnPan = findViewById(R.id.paint_pan);
		btnPan.setOnClickListener(this);
		btnSize = (ImageView) findViewById(R.id.paint_size);
		btnSize.setOnClickListener(this);
		btnDiagram = (ImageView) findViewById(R.id.paint_diagram);
		btnDiagram.setOnClickListener(this);
		btnColor = (ImageView) findViewById(R.id.paint_color);
		btnColor.setOnClickListener(this);
		btnEraser = findViewById(R.id.paint_eraser);
		btnEraser.setOnClickListener(this);
		btnHand = findViewById(R.id.paint_hand);
		btnHand.setOnClickListener(this);
		btnClear = findViewById(R.id.paint_clear);
		btnClear.setOnClickListener(this);
		btnConfirm = findViewById(R.id.paint_confirm);
		btnConfirm.setOnClickListener(this);
		btnClose = findViewById(R.id.paint_close);
		btnClose.setOnClickListener(this);
		btnAdd = findViewById(R.id.paint_add);
		btnAdd.setOnClickListener(this);
		btnRemove = findViewById(R.id.paint_remove);
		btnRemove.setOnClickListener(this);

		paintView = (PaintView) findViewById(R.id.paint_view);

		showView = (FrameLayout) findViewById(R.id.paint_view_show);
		toolBox = showView.findViewById(R.id.paint_box_tool);
		for (int i = 0; i < toolSelecterIds.length; i++) {
			toolBox.findViewById(toolSelecterIds[i]).setOnClickListener(this);
		}
		sizeBox = showView.findViewById(R.id.paint_box_size);
		sizeSelecter = new View[6];
		// The hard-coded 6 must match the length of sizeSelecterIds and of the icon table in
		// selectPanSize.
		for (int i = 0; i < 6; i++) {
			sizeSelecter[i] = sizeBox.findViewById(sizeSelecterIds[i]);
			sizeSelecter[i].setOnClickListener(this);
		}
		colorBox = showView.findViewById(R.id.paint_box_color);
		colorSelecter = new ImageView[colorSelecterIds.length];
		for (int i = 0; i < colorSelecterIds.length; i++) {
			colorSelecter[i] = (ImageView) colorBox
					.findViewById(colorSelecterIds[i]);
			// Each swatch shows its own color; selectPanColor later uses the swatch background to
			// mark the chosen one.
			colorSelecter[i].setImageResource(colorIds[i]);
			colorSelecter[i].setOnClickListener(this);
		}
		// Starts with swatch 40 chosen, which is index 40 and so color resource paint_color41.
		// This sets the pen color and the color button before the boxes are positioned.
		selectPanColor(R.id.paint_box_color40);
		initBox();

		// A missing extra gives null, and the equals calls below would then throw
		// NullPointerException.
		type = getIntent().getStringExtra("type");
		// Hides the web view and downloads the question image as the background. Painting starts
		// only after the download finishes, in DoGetQuestionImage.onPostExecute.
		if (type.equals("jpeg")) {
			getQuestionImage();
			webView.setVisibility(View.GONE);
		}
		if (type.equals("docx")) {
			// Shows the document page under the board and starts painting at once. The parameter
			// is appended with &, so the url extra is expected to carry a query already.
			webView.loadUrl(getIntent().getStringExtra("url") + "&c=8");
			paintView.startPaint();
		}
		if (type.equals("ask")) {
			webView.setVisibility(View.GONE);
			paintView.startPaint();
		}
		// With no usable url (null, empty or the text "null") the board starts blank; otherwise
		// the question image is downloaded as for jpeg. The web view is hidden either way.
		if (type.equals("hudong")) {
			if (getIntent().getStringExtra("url") == null
					|| getIntent().getStringExtra("url").equals("")
					|| getIntent().getStringExtra("url").equals("null")) {
				paintView.startPaint();
			} else {
				getQuestionImage();
			}
			webView.setVisibility(View.GONE);

		}
		// Sets the line as the default shape for the diagram button; selectTool(paint_pan) then
		// makes the pen the starting tool without touching lastToolId.
		lastToolId = R.id.paint_box_tool_line;
		selectTool(R.id.paint_pan);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While any pop-up box is open, a touch that reaches the activity only closes the boxes
		// and is reported as not handled.
		if (toolBox.getVisibility() == View.VISIBLE
				|| sizeBox.getVisibility() == View.VISIBLE
				|| colorBox.getVisibility() == View.VISIBLE) {
			hideBox();
			return false;
		} else
			return super.onTouchEvent(event);
	}

	/**
	 * Centres each pop-up box under its toolbar button. The work is delayed 500 ms because getLeft
	 * and getWidth return zero until the first layout pass, so the boxes need to be laid out when
	 * this runs; each box is hidden only after its width has been read.
	 */
	private void initBox() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams sizeBoxLP = (FrameLayout.LayoutParams) sizeBox
						.getLayoutParams();
				// The left margin is the button centre minus half the box width, clamped at 0. A
				// button at left 300 and width 80 with a box 400 wide gives 340 - 200 = 140; a box
				// 800 wide gives -60, which is clamped to 0.
				sizeBoxLP.setMargins(
						Math.max(
								0,
								btnSize.getLeft() + btnSize.getWidth() / 2
										- sizeBox.getWidth() / 2), 0, 0, 0);
				sizeBox.setLayoutParams(sizeBoxLP);
				sizeBox.setVisibility(View.GONE);

				FrameLayout.LayoutParams colorBoxLP = (FrameLayout.LayoutParams) colorBox
						.getLayoutParams();
				colorBoxLP.setMargins(
						Math.max(
								0,
								btnColor.getLeft() + btnColor.getWidth() / 2
										- colorBox.getWidth() / 2), 0, 0, 0);
				colorBox.setLayoutParams(colorBoxLP);
				colorBox.setVisibility(View.GONE);

				FrameLayout.LayoutParams toolBoxLP = (FrameLayout.LayoutParams) toolBox
						.getLayoutParams();
				toolBoxLP.setMargins(
						Math.max(
								0,
								btnDiagram.getLeft() + btnDiagram.getWidth() / 2
										- toolBox.getWidth() / 2), 0, 0, 0);
				toolBox.setLayoutParams(toolBoxLP);
				toolBox.setVisibility(View.GONE);
			}
		}, 500);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.paint_pan:
		case R.id.paint_hand:
		case R.id.paint_eraser:
		case R.id.paint_box_tool_draw:
		case R.id.paint_box_tool_line:
		case R.id.paint_box_tool_rect_stroke:
		case R.id.paint_box_tool_triangle_stroke:
		case R.id.paint_box_tool_circle_stroke:
		case R.id.paint_box_tool_rect_fill:
		case R.id.paint_box_tool_triangle_fill:
		case R.id.paint_box_tool_circle_fill:
			selectTool(v.getId());
			break;
		case R.id.paint_size:
			// A second press on the size button closes its box. Otherwise any other box is closed
			// first, so only one box is open at a time.
			if (sizeBox.getVisibility() == View.VISIBLE) {
				hideBox();
				return;
			}
			hideBox();
			btnSize.setBackgroundColor(getResources().getColor(R.color.paint_tool_selected));
			sizeBox.setVisibility(View.VISIBLE);
			return;
		case R.id.paint_diagram:
			// hand (2), eraser (1) or pen (0) is active: switch back to the last shape tool
			if (paintView.getToolType() == PaintView.TOOL_DRAG
					|| paintView.getToolType() == PaintView.TOOL_ERASER
					|| paintView.getToolType() == PaintView.TOOL_PAN) {
				btnDiagram.setBackgroundColor(getResources().getColor(
						R.color.paint_tool_selected));
				btnPan.setBackgroundResource(R.drawable.btn_paint_tool);
				btnEraser.setBackgroundResource(R.drawable.btn_paint_tool);
				btnHand.setBackgroundResource(R.drawable.btn_paint_tool);
				selectTool(lastToolId);
			}
			// Works the same way as the size toggle: a second press closes the tool box, even
			// after the branch above has restored a shape tool.
			if (toolBox.getVisibility() == View.VISIBLE) {
				hideBox();
				return;
			}
			hideBox();
			btnDiagram.setBackgroundColor(getResources().getColor(R.color.paint_tool_selected));
			toolBox.setVisibility(View.VISIBLE);
			return;
		case R.id.paint_color:
			if (colorBox.getVisibility() == View.VISIBLE) {
				hideBox();
				return;
			}
			hideBox();
			// The color button marks its open state with an image rather than a background,
			// because selectPanColor uses its background to show the current pen color.
			btnColor.setImageResource(R.drawable.paint_color_selected);
			colorBox.setVisibility(View.VISIBLE);
			return;
		case R.id.paint_clear:
			paintView.restart();
			break;
		case R.id.paint_confirm:
			// hasSaved is set on the first confirm press and cleared only by a failed upload, so only
			// that press (or one after the failure) reaches the save or upload code below.
			if (!hasSaved) {
				hasSaved = true;
			} else {
				break;
			}
			// For ask and hudong, the cut drawing is saved to image_file_path and RESULT_OK is
			// returned. On OutOfMemoryError a message is shown and the activity stays open with
			// hasSaved still true, so later confirm presses are ignored.
			if (type.equals("ask")) {
				try {
					SettingHelper.saveBitmapImageWithFile(this,
							paintView.getBitmapDrawCut(), getIntent()
									.getStringExtra("image_file_path"));
					setResult(RESULT_OK, new Intent());
					finish();
				} catch (OutOfMemoryError e) {
					SettingHelper
							.showMessage("内存溢出，请重新打开画板！");
				}
			} else if (type.equals("hudong")) {
				try {
					SettingHelper.saveBitmapImageWithFile(this,
							paintView.getBitmapDrawCut(), getIntent()
									.getStringExtra("image_file_path"));
					setResult(RESULT_OK, new Intent());
					finish();
				} catch (OutOfMemoryError e) {
					SettingHelper
							.showMessage("内存溢出，请重新打开画板！");
				}
			} else if (type.equals("jpeg") || type.equals("docx")) {
				// Starts the upload and marks it as in flight; DoUpload clears the flag when it
				// finishes.
				if (!isUpload) {
					showMessage("开始上传");
					upload();
					isUpload = true;
				} else {
					showMessage("不要重复上传");
				}
			}
			break;
		case R.id.paint_close:
			// Cancels without saving; the overridden finish() still clears the PaintView.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.paint_add:
			paintView.doAdd();
			break;
		case R.id.paint_remove:
			paintView.doRemove();
			break;
		case R.id.paint_box_size_px1:
		case R.id.paint_box_size_px2:
		case R.id.paint_box_size_px3:
		case R.id.paint_box_size_px4:
		case R.id.paint_box_size_px5:
		case R.id.paint_box_size_px20:
			selectPanSize(v.getId());
			break;
		case R.id.paint_box_color0:
		case R.id.paint_box_color1:
		case R.id.paint_box_color2:
		case R.id.paint_box_color3:
		case R.id.paint_box_color4:
		case R.id.paint_box_color5:
		case R.id.paint_box_color6:
		case R.id.paint_box_color7:
		case R.id.paint_box_color8:
		case R.id.paint_box_color9:
		case R.id.paint_box_color10:
		case R.id.paint_box_color11:
		case R.id.paint_box_color12:
		case R.id.paint_box_color13:
		case R.id.paint_box_color14:
		case R.id.paint_box_color15:
		case R.id.paint_box_color16:
		case R.id.paint_box_color17:
		case R.id.paint_box_color18:
		case R.id.paint_box_color19:
		case R.id.paint_box_color20:
		case R.id.paint_box_color21:
		case R.id.paint_box_color22:
		case R.id.paint_box_color23:
		case R.id.paint_box_color24:
		case R.id.paint_box_color25:
		case R.id.paint_box_color26:
		case R.id.paint_box_color27:
		case R.id.paint_box_color28:
		case R.id.paint_box_color29:
		case R.id.paint_box_color30:
		case R.id.paint_box_color31:
		case R.id.paint_box_color32:
		case R.id.paint_box_color33:
		case R.id.paint_box_color34:
		case R.id.paint_box_color35:
		case R.id.paint_box_color36:
		case R.id.paint_box_color37:
		case R.id.paint_box_color38:
		case R.id.paint_box_color39:
		case R.id.paint_box_color40:
		case R.id.paint_box_color41:
		case R.id.paint_box_color42:
		case R.id.paint_box_color43:
		case R.id.paint_box_color44:
		case R.id.paint_box_color45:
		case R.id.paint_box_color46:
		case R.id.paint_box_color47:
			selectPanColor(v.getId());
			break;
		}
		hideBox();
	}

	@Override
	public void finish() {
		paintView.clear();
		System.gc();
		super.finish();
		
	}

	/**
	 * Closes whichever boxes are open and resets the button that opened the size and color boxes.
	 * The diagram button keeps its highlight, which marks a shape tool as active until selectTool
	 * picks pen, hand or eraser.
	 */
	public void hideBox() {
		if (sizeBox.getVisibility() == View.VISIBLE) {
			btnSize.setBackgroundResource(R.drawable.btn_paint_tool);
			sizeBox.setVisibility(View.GONE);
		}
		if (colorBox.getVisibility() == View.VISIBLE) {
			btnColor.setImageResource(R.drawable.btn_paint_color);
			colorBox.setVisibility(View.GONE);
		}
		if (toolBox.getVisibility() == View.VISIBLE) {
			toolBox.setVisibility(View.GONE);
		}
	}

	/**
	 * 选择画笔类型
	 */
	private void selectTool(int id) {
		// Each case sets the PaintView tool and resets the other tool buttons to the normal
		// drawable. Pen, hand and eraser highlight their own button. Shape tools instead record
		// lastToolId and put the shape icon on the diagram button, leaving its highlight to the
		// diagram branch in onClick. Ids that are not listed change nothing.
		switch (id) {
		case R.id.paint_pan:
		// The draw entry in the shape box acts as the pen button and does not become lastToolId.
		case R.id.paint_box_tool_draw:
			paintView.setToolType(PaintView.TOOL_PAN);
			btnPan.setBackgroundColor(getResources().getColor(
					R.color.paint_tool_selected));
			btnDiagram.setBackgroundResource(R.drawable.btn_paint_tool);
			btnEraser.setBackgroundResource(R.drawable.btn_paint_tool);
			btnHand.setBackgroundResource(R.drawable.btn_paint_tool);
			break;
		case R.id.paint_hand:
			paintView.setToolType(PaintView.TOOL_DRAG);
			btnHand.setBackgroundColor(getResources().getColor(
					R.color.paint_tool_selected));
			btnEraser.setBackgroundResource(R.drawable.btn_paint_tool);
			btnDiagram.setBackgroundResource(R.drawable.btn_paint_tool);
			btnPan.setBackgroundResource(R.drawable.btn_paint_tool);
			break;
		case R.id.paint_eraser:
			paintView.setToolType(PaintView.TOOL_ERASER);
			btnEraser.setBackgroundColor(getResources().getColor(
					R.color.paint_tool_selected));
			btnPan.setBackgroundResource(R.drawable.btn_paint_tool);
			btnDiagram.setBackgroundResource(R.drawable.btn_paint_tool);
			btnHand.setBackgroundResource(R.drawable.btn_paint_tool);
			break;
		case R.id.paint_box_tool_line:
			lastToolId = id;
			paintView.setToolType(PaintView.TOOL_LINE);
			btnPan.setBackgroundResource(R.drawable.btn_paint_tool);
			btnDiagram.setImageResource(R.drawable.paint_box_tool_line);
			btnEraser.setBackgroundResource(R.drawable.btn_paint_tool);
			btnHand.setBackgroundResource(R.drawable.btn_paint_tool);
			break;
		case R.id.paint_box_tool_rect_stroke:
			lastToolId = id;
			paintView.setToolType(PaintView.TOOL_RECT_STROKE);
			btnPan.setBackgroundResource(R.drawable.btn_paint_tool);
			btnDiagram.setImageResource(R.drawable.paint_box_tool_rect_stroke);
			btnEraser.setBackgroundResource(R.drawable.btn_paint_tool);
			btnHand.setBackgroundResource(R.drawable.btn_paint_tool);
			break;
		case R.id.paint_box_tool_triangle_stroke:
			lastToolId = id;
			paintView.setToolType(PaintView.TOOL_TRIANGLE_STROKE);
			btnPan.setBackgroundResource(R.drawable.btn_paint_tool);
			btnDiagram
					.setImageResource(R.drawable.paint_box_tool_triangle_stroke);
			btnEraser.setBackgroundResource(R.drawable.btn_paint_tool);
			btnHand.setBackgroundResource(R.drawable.btn_paint_tool);
			break;
		case R.id.paint_box_tool_circle_stroke:
			lastToolId = id;
			paintView.setToolType(PaintView.TOOL_CIRCLE_STROKE);
			btnPan.setBackgroundResource(R.drawable.btn_paint_tool);
			btnDiagram
					.setImageResource(R.drawable.paint_box_tool_circle_stroke);
			btnEraser.setBackgroundResource(R.drawable.btn_paint_tool);
			btnHand.setBackgroundResource(R.drawable.btn_paint_tool);
			break;
		case R.id.paint_box_tool_rect_fill:
			lastToolId = id;
			paintView.setToolType(PaintView.TOOL_RECT_FILL);
			btnPan.setBackgroundResource(R.drawable.btn_paint_tool);
			btnDiagram.setImageResource(R.drawable.paint_box_tool_rect_fill);
			btnEraser.setBackgroundResource(R.drawable.btn_paint_tool);
			btnHand.setBackgroundResource(R.drawable.btn_paint_tool);
			break;
		case R.id.paint_box_tool_triangle_fill:
			lastToolId = id;
			paintView.setToolType(PaintView.TOOL_TRIANGLE_FILL);
			btnPan.setBackgroundResource(R.drawable.btn_paint_tool);
			btnDiagram
					.setImageResource(R.drawable.paint_box_tool_triangle_fill);
			btnEraser.setBackgroundResource(R.drawable.btn_paint_tool);
			btnHand.setBackgroundResource(R.drawable.btn_paint_tool);
			break;
		case R.id.paint_box_tool_circle_fill:
			lastToolId = id;
			paintView.setToolType(PaintView.TOOL_CIRCLE_FILL);
			btnPan.setBackgroundResource(R.drawable.btn_paint_tool);
			btnDiagram.setImageResource(R.drawable.paint_box_tool_circle_fill);
			btnEraser.setBackgroundResource(R.drawable.btn_paint_tool);
			btnHand.setBackgroundResource(R.drawable.btn_paint_tool);
			break;
		}
	}

	/**
	 * 选择画笔大小
	 */
	private void selectPanSize(int id) {
		// Scans the six size entries. The match is highlighted, its icon goes on the size button
		// and its size is set, while all other entries lose their background. For example, index 3
		// gives size 4 and index 5 gives 20; an unknown id only clears every highlight.
		int[] panSizeIconIds = new int[] { R.drawable.paint_size1,
				R.drawable.paint_size2, R.drawable.paint_size3,
				R.drawable.paint_size4, R.drawable.paint_size5,
				R.drawable.paint_size20 };
		for (int i = 0; i < sizeSelecterIds.length; i++) {
			if (sizeSelecterIds[i] == id) {
				sizeSelecter[i].setBackgroundColor(getResources().getColor(
						R.color.paint_tool_selected));
				btnSize.setImageResource(panSizeIconIds[i]);
				if (i < 5) {
					paintView.setPanSize(i + 1);
				} else {
					paintView.setPanSize(20);
				}
			} else {
				sizeSelecter[i].setBackgroundColor(0);
			}
		}
	}

	/**
	 * 选择画笔颜色
	 */
	private void selectPanColor(int id) {
		// Scans all 48 swatches. The chosen one gets the selection color as its background, and
		// its color becomes both the pen color and the color button background. Every other swatch
		// gets its own color as background, so it looks plain; an unknown id leaves the pen
		// unchanged and resets every swatch.
		for (int i = 0; i < colorSelecterIds.length; i++) {
			if (colorSelecterIds[i] == id) {
				colorSelecter[i].setBackgroundColor(getResources().getColor(
						R.color.paint_tool_selected));
				paintView.setPanColor(getResources().getColor(colorIds[i]));
				btnColor.setBackgroundColor(getResources().getColor(
						colorIds[i]));
			} else {
				colorSelecter[i].setBackgroundColor(getResources().getColor(
						colorIds[i]));
			}
		}
	}

	/**
	 * 下载题目
	 */
	public void getQuestionImage() {
		// Posted to the PaintView's queue, so the task starts only after the view is attached. The
		// download runs on a background thread and onPostExecute draws the result on the UI
		// thread.
		paintView.post(new Runnable() {
			@Override
			public void run() {
				new DoGetQuestionImage().execute();
			}
		});
	}

	private class DoGetQuestionImage extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// Fetches the url extra with a plain GET and decodes the body. A malformed URL, an I/O
			// error or data BitmapFactory cannot decode all yield null.
			URL url;
			try {
				url = new URL(getIntent().getStringExtra("url"));
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream inputStream = conn.getInputStream();
				return BitmapFactory.decodeStream(inputStream);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// On failure it only logs, and the board still starts painting, blank.
			if (result== null) {
				LOG.D("Bitmap url",getIntent().getStringExtra("url"));
				LOG.D("Bitmap result","null" );
			} else {
				// The scale stays 0 unless a side exceeds 2048 px, and then the smaller ratio is
				// used so both sides fit. A 4096 x 1024 image gives scaleW 0.5 and scaleH 2, so
				// 0.5 is passed to zoomBitmap; a 1000 x 800 image gives ratios above 1 and is
				// drawn unscaled.
				float scale = 0;
				float scaleW = (float) 2048 / result.getWidth();
				float scaleH = (float) 2048 / result.getHeight();
				if (scaleW < 1 || scaleH < 1) {
					scale = Math.min(scaleW, scaleH);
				}
				if (scale == 0) {
					paintView.drawBaseBitmap(result);
				} else {
					paintView.drawBaseBitmap(SettingHelper.zoomBitmap(result,
							scale));
				}
			}
			paintView.startPaint();
		}
	}

	private void upload() {
		// Painting is stopped for the upload; a failed upload starts it again in onPostExecute.
		paintView.stopPaint();
		new DoUpload().execute("");
	}

	private class DoUpload extends AsyncTask<String, Integer, String> {

		/**
		 * Built when the task is created by appending &c=9 to the same url extra that the docx
		 * mode loads with &c=8.
		 */
		String url = getIntent().getStringExtra("url") + "&c=9";

		@Override
		protected String doInBackground(String... params) {
			// Every failure becomes a string instead of being thrown, so onPostExecute always
			// receives a non-null result.
			String htmlStr = "";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();

				HttpPost httpRequest = new HttpPost(url);

				MultipartEntity multipartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// The drawing is sent as a single multipart part named FileName, with the file
				// name homework.jpeg.
				byte[] data = paintView.getBitmapDrawCutByteArray();
				multipartEntity.addPart("FileName",
						new ByteArrayBody(data, "homework.jpeg"));
				httpRequest.setEntity(multipartEntity);

				HttpResponse response = httpclient.execute(httpRequest,
						localContext);

				// Only the body of a 200 reply is returned; any other status becomes an "Error
				// Response" line, which onPostExecute treats as a failure.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					htmlStr = EntityUtils.toString(response.getEntity());
				} else {
					htmlStr = "Error Response: "
							+ response.getStatusLine().toString();
				}
			} catch (ClientProtocolException e) {
				htmlStr = e.toString();
			} catch (IOException e) {
				htmlStr = e.toString();
			} catch (Exception e) {
				htmlStr = e.toString();
			}
			return htmlStr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The server's reply decides the outcome. "1" shows success and closes the board. Any
			// other text ("0", an exception or the "Error Response" status line) asks the user to
			// retry: the board draws again and confirm uploads again.
			if (result.equals("1")) {
				showMessage("上传成功");
				finish();
			} else {
				showMessage("上传失败，请重新上传");
				hasSaved = false;
				if (!isFinishing()) paintView.startPaint();
			}
			isUpload = false;
		}

	}

	@Override
	protected void onDestroy() {
		// Clears the PaintView again after finish has already done so. This also covers
		// destruction without finish, such as a configuration change.
		paintView.clear();
		System.gc();
		super.onDestroy();
	}
}
