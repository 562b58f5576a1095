/*
 * A Button that counts down whole seconds, reporting the seconds left to a listener about once a
 * second, then 0 and a timeout call at the end. setTimeout(30) gives a 30000 ms countdown, and
 * stopTimer cancels it and clears isStarted.
 */
package com.raldanex.client.components;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

public class TimedButton extends Button {

	private CountDownTimer cdt;
	private TimedButtonInterface mListener;
	public interface TimedButtonInterface {
		public void onTimeChange(int curent_time);
		public void onTimeout();
	}
	private int timeout;
	private boolean isStarted;

	public TimedButton(Context context) {
		super(context);
	}
	public TimedButton(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public TimedButton(Context context, AttributeSet attr, int styles) {
		super(context, attr, styles);
	}

	public void setListener(TimedButtonInterface listener){
		this.mListener = listener;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public void startTimer(){
		isStarted = true;
		cdt = new CountDownTimer(timeout * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				// The callbacks check isStarted so that after stopTimer no late tick or finish
				// reaches the listener.
				if(mListener != null && isStarted)
					mListener.onTimeChange((int)(millisUntilFinished / 1000));
			}

			public void onFinish() {
				if(mListener != null  && isStarted){
					mListener.onTimeChange(0);
					mListener.onTimeout();
				}
				// Cleared after finishing, so isStarted reports false once the countdown has run
				// out.
				isStarted = false;
				
			}
		};
		cdt.start();
	}
	public void stopTimer() {
		isStarted = false;
		if (cdt != null)
			cdt.cancel();
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
