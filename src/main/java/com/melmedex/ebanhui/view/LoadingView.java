/*
 * Rotates a loading icon one full turn about its own centre inside a container view. The container
 * is hidden on construction and on stop. start only animates the icon, so the caller must make the
 * container visible.
 */
package com.melmedex.ebanhui.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.melmedex.ebanhui.R;

public class LoadingView {
	RotateAnimation loadingAnimation;
	private View thisView, rotateView;
	
	public LoadingView(View view) {
		this.thisView = view;
		this.rotateView = thisView.findViewById(R.id.loading_icon);
		
        // Pivots of 0.5 relative to the view itself put the rotation centre in the icon's middle.
        loadingAnimation = new RotateAnimation(
        		0, 360, 
        		Animation.RELATIVE_TO_SELF, 0.5f, 
        		Animation.RELATIVE_TO_SELF, 0.5f
        		);
        
        view.setVisibility(View.GONE);
	}
	
	public void start() {
		rotateView.startAnimation(loadingAnimation);
	}
	
	public void stop() {
		thisView.setVisibility(View.GONE);
		rotateView.clearAnimation();
	}
}
