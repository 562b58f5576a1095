/*
 * Counts down from a timeout in milliseconds, passing the whole seconds left to the subclass's
 * setText about once a second and 0 at the end. setTimeout must be called before startTimer, and
 * stopTimer cancels the running countdown.
 */
package com.raldanex.client.components;

import android.os.CountDownTimer;
import android.view.View;

public abstract class CustomTimerView{

	public final View view;

	protected CustomTimerView(View view){
		this.view = view;
		timeout = -1;

	}
	private CountDownTimer cdt;
	private long time;
	private long timeout;
	private boolean isStarted;
	public void stopTimer() {
		isStarted = false;
		if (cdt != null)
			cdt.cancel();
	}
	public void startTimer(){
		isStarted = true;
		cdt = new CountDownTimer(timeout, 1000) {

			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 4500 ms left is shown as 4.
				time = millisUntilFinished / 1000;
				setText((int)time);
			}

			public void onFinish() {
				time = 0;
				setText((int)time);
			}
		};
		cdt.start();
	}
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public abstract void setText(int time);

	public long getSecondsLeft() {
		return time;
	}
	public boolean isStarted() {
		return isStarted;
	}

}
