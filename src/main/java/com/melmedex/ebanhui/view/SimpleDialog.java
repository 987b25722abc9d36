/*
 * A dialog whose content comes from a layout resource; callers then bind buttons, texts, a preview
 * image and a progress bar by view id. Every accessor looks its view up in that content, so
 * setContentView must come first. The size given to the four-argument constructor is applied only
 * when the content is set.
 */
package com.melmedex.ebanhui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmedex.ebanhui.R;

/**
 * 简单对话框：按布局显示，按钮由id绑定监听器
 */
public class SimpleDialog extends Dialog {

	/*窗口宽高，0为默认*/
	private int width;
	private int height;
	/*是否显示预览图*/
	private boolean hasPreview;

	public SimpleDialog(Context context) {
		super(context);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
	}

	public SimpleDialog(Context context, int theme, int width, int height) {
		super(context, theme);
		this.width = width;
		this.height = height;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Both sides must be positive; the one-argument constructor leaves them 0, so the window
		// keeps the size its theme gives.
		if (width > 0 && height > 0) {
			getWindow().setLayout(width, height);
		}
	}

	/**
	 * 设置按钮监听器，null为取消
	 */
	public void setOnButtonClickListener(int id, View.OnClickListener listener) {
		findViewById(id).setOnClickListener(listener);
	}

	public void setHasPreview(boolean hasPreview) {
		this.hasPreview = hasPreview;
		findViewById(R.id.preview).setVisibility(hasPreview ? View.VISIBLE : View.GONE);
	}

	public void setPreviewBitmap(Bitmap bitmap) {
		// Does nothing until setHasPreview(true) has been called, and that call needs the layout
		// to contain R.id.preview.
		if (hasPreview) {
			((ImageView) findViewById(R.id.preview)).setImageBitmap(bitmap);
		}
	}

	public ProgressBar getProgressBar(int id) {
		return (ProgressBar) findViewById(id);
	}

	public void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
