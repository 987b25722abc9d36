/*
 * Base for list adapters that keep the caller's list itself, so the row count and the items always
 * read that list as it is now; subclasses supply the row views.
 */
package com.melmedex.ebanhui.data;

import android.widget.BaseAdapter;

import com.melmedex.ebanhui.activity.BaseActivity;

import java.util.List;

/**
 * 列表适配器基类，直接使用调用者的数据列表
 */
public abstract class EbhBaseAdapter<T> extends BaseAdapter {

	protected BaseActivity activity;
	protected List<T> list;

	public EbhBaseAdapter(BaseActivity activity, List<T> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id moves with its row when rows are added or removed.
		return position;
	}

	public BaseActivity getActivity() {
		return activity;
	}
}
