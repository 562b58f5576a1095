/*
 * Drives the radar animation on an activity's layout. The constructor finds the wrapper and image
 * views and starts them at once: the wrapper spins endlessly and the image pulses in and out.
 * dismiss detaches both animations and then hides the wrapper view.
 */
package com.raldanex.client.components;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.raldanex.client.R;

public class RadarView {

	private final Activity context;
	private final ImageView radar;
	private final View radarWrapper;

	public RadarView(Activity context){
		this.context = context;
		radarWrapper = context.findViewById(R.id.radarImageWrapper);
		radar = (ImageView)context.findViewById(R.id.radarImage);
		rotateImage();
	}

	public void dismiss(){
		stopRotatinImage();
		radarWrapper.setVisibility(View.GONE);
	}

	private void rotateImage(){
		// A full turn about the view's own centre, since the 0.5 fractions are relative to its
		// size. With a linear interpolator and 4500 ms per turn it spins at a steady 80 degrees a
		// second.
		Animation rotate = new RotateAnimation(
				0.0f, 360.0f, 
				Animation.RELATIVE_TO_SELF,
				0.5f, 
				Animation.RELATIVE_TO_SELF,
				0.5f);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setDuration(4500);
		radarWrapper.startAnimation(rotate);

		final Animation out = AnimationUtils.loadAnimation(context, R.anim.grow);
		final Animation in = AnimationUtils.loadAnimation(context, R.anim.shrink);
		// Each pass takes 1000 ms, so with reverse repeating, one shrink-and-grow cycle of the
		// image takes 2000 ms.
		out.setDuration(1000);
		in.setDuration(1000);
		in.setRepeatCount(Animation.INFINITE);
		out.setRepeatCount(Animation.INFINITE);
		// An endless animation never ends, so the end listeners below never swap them: the shrink
		// runs backwards on every other repeat, which grows the image again.
		in.setRepeatMode(Animation.REVERSE);
		radar.startAnimation(in);

		// grow and shrink alternate on the radar image
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				radar.startAnimation(in);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				radar.startAnimation(out);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
	}

	private void stopRotatinImage(){
		// Clears the animation set on each view before the wrapper is hidden.
		radarWrapper.setAnimation(null);
		radar.setAnimation(null);
	}
}
