/*
 * Base for pager pages: holds the owning activity and the root view that subclasses inflate into
 * thisView.
 */
package com.melmedex.ebanhui.view;

import android.view.View;

import com.melmedex.ebanhui.activity.BaseActivity;

public abstract class BasePageView {

	BaseActivity activity;
	View thisView;

	public View getView() {
		return thisView;
	}

	public BasePageView(BaseActivity activity) {
		super();
		this.activity = activity;
	}

	protected View findViewById(int id) {
		return thisView.findViewById(id);
	}

	public abstract void setData();

}
