package com.melmedex.ebanhui.fragment;

import android.app.Fragment;

import com.melmedex.ebanhui.activity.BaseActivity;

public class BaseFragment extends Fragment {

	BaseActivity baseActivity;

	public BaseFragment(BaseActivity baseActivity) {
		super();
		this.baseActivity = baseActivity;
	}

	public BaseActivity getBaseActivity() {
		return baseActivity;
	}

	public void refresh() {
	}
}
