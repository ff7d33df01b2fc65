package com.ixnenor.panasonic.hdvcassistant.controller;

import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the unit for its state while a session is open.
 */
public class SystemStateUpdaterTask extends TimerTask {

	private final HDVCAssistantApplication app;
	private Timer timer = null;

	public SystemStateUpdaterTask(HDVCAssistantApplication app) {
		this.app = app;
	}

	/**
	 * Runs a pass every periodMs milliseconds, the first after delayMs.
	 */
	public void startRecurrentUpdate(int periodMs, int delayMs) {
		timer = new Timer(getClass().getSimpleName(), true);
		timer.schedule(this, delayMs, periodMs);
	}

	public void stopUpdate() {
		cancel();
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void run() {
	}
}
