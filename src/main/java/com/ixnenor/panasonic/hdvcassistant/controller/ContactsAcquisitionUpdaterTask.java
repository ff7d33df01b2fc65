package com.ixnenor.panasonic.hdvcassistant.controller;

import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the unit's address book in the app up to date.
 */
public class ContactsAcquisitionUpdaterTask extends TimerTask {

	private final HDVCAssistantApplication app;
	private Timer timer = null;

	public ContactsAcquisitionUpdaterTask(HDVCAssistantApplication app) {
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
