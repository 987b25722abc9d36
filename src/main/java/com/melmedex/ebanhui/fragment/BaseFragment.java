package com.melmedex.ebanhui.fragment;

import android.app.Activity;
import android.app.Fragment;

import com.melmedex.ebanhui.activity.BaseActivity;

public class BaseFragment extends Fragment {

	BaseActivity baseActivity;

	public BaseFragment(BaseActivity baseActivity) {
		super();
		this.baseActivity = baseActivity;
	}

	// the system re-creates a fragment through this one, after a turn of the screen or the process's end
	public BaseFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		baseActivity = (BaseActivity) activity;
	}

	public BaseActivity getBaseActivity() {
		return baseActivity;
	}

	public void refresh() {
	}
}
