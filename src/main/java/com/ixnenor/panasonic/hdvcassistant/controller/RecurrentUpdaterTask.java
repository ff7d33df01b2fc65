package com.ixnenor.panasonic.hdvcassistant.controller;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A task that runs on a timer thread of its own until it is stopped; each run is one pass.
 */
public abstract class RecurrentUpdaterTask extends TimerTask {

	private Timer timer = null;

	/**
	 * Runs a pass every periodMs milliseconds, the first after delayMs. A pass never overlaps the
	 * one before.
	 */
	public void startRecurrentUpdate(int periodMs, int delayMs) {
		// A daemon thread, so the timer does not keep the process alive.
		timer = new Timer(getClass().getSimpleName(), true);
		// A TimerTask can be scheduled only once. Starting this task a second time throws
		// IllegalStateException.
		timer.schedule(this, delayMs, periodMs);
	}

	/**
	 * Safe to call more than once, and on a task that was never started.
	 */
	public void stopUpdate() {
		cancel();
		if (timer != null) {
			timer.cancel();
		}
	}
}
