/*
 * Shows which AV peripherals are attached: a mic icon for 0 to 5 mics, and connected or
 * disconnected icons for TV output, main camera, sub camera and PC input, arranged around the
 * screen centre. onCreate registers a global layout listener that places the icons once the layout
 * has real sizes, then draws their states once. While resumed, a Timer redraws them from the
 * shared SystemState every two seconds, passing each update to the UI thread with runOnUiThread.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnenor.panasonic.hdvcassistant.model.SystemState;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceConnectionActivity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Created in onResume and cancelled in onPause; a cancelled Timer cannot schedule again, so
	 * each resume builds a new one.
	 */
	private Timer timer;
	private TimerTask updateTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_connection);

		// determine final position
		RelativeLayout view = (RelativeLayout) findViewById(R.id.layout_device_connection);
		// Widths and heights are zero until the first layout pass, so positioning waits for this
		// callback instead of running here.
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// Update Icon state
		updateStatus();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Create Timer/TimerTask
		this.updateTask = new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						updateStatus();
					}
				});
			}
		};

		this.timer = new Timer();
		// First run after 2000 ms, then every 2000 ms until onPause cancels it.
		this.timer.schedule(this.updateTask, 2000, 2000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		this.timer.cancel();
	}

	@Override
	public void onGlobalLayout() {

		// determine screen size
		View layout = findViewById(R.id.layout_device_connection);
		int layoutWidth  = layout.getWidth();
		int layoutHeight = layout.getHeight();
		int centerX      = layoutWidth  / 2;
		int centerY      = layoutHeight / 2;
		float density    = getBaseContext().getResources().getDisplayMetrics().density;

		{
			View widgetImage = findViewById(R.id.image_mic);
			int w            = widgetImage.getWidth();
			int h            = widgetImage.getHeight();

			// the center is shifted by half the mic icon size for all icons below
			centerX -= w / 2;
			centerY -= h / 2;

			ViewGroup.MarginLayoutParams layoutParams = 
					(ViewGroup.MarginLayoutParams) widgetImage.getLayoutParams();
			layoutParams.leftMargin = (int) (centerX - 110.0f * density);
			layoutParams.topMargin  = (int) (centerY + 15.0f  * density);
		}

		{
			View widgetImage = findViewById(R.id.image_tv);
			ViewGroup.MarginLayoutParams layoutParams = 
					(ViewGroup.MarginLayoutParams) widgetImage.getLayoutParams();
			layoutParams.leftMargin = (int) (centerX - 80.0f * density);
			layoutParams.topMargin  = (int) (centerY + 100.0f * density);
		}

		{
			View widgetImage = findViewById(R.id.image_main_camera);
			ViewGroup.MarginLayoutParams layoutParams = 
					(ViewGroup.MarginLayoutParams) widgetImage.getLayoutParams();
			layoutParams.leftMargin = centerX;
			layoutParams.topMargin  = (int) (centerY + 180.0f * density);
		}

		{
			View widgetImage = findViewById(R.id.image_sub_camera);
			ViewGroup.MarginLayoutParams layoutParams = 
					(ViewGroup.MarginLayoutParams) widgetImage.getLayoutParams();
			layoutParams.leftMargin = (int) (centerX + 80.0f * density);
			layoutParams.topMargin  = (int) (centerY + 100.0f * density);
		}

		{
			View widgetImage = findViewById(R.id.image_pc);
			ViewGroup.MarginLayoutParams layoutParams = 
					(ViewGroup.MarginLayoutParams) widgetImage.getLayoutParams();
			layoutParams.leftMargin = (int) (centerX + 110.0f * density);
			layoutParams.topMargin  = (int) (centerY + 15.0f * density);
		}

		// The margins are changed in place: lay the icons out again at them, once.
		layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		layout.requestLayout();
	}

	/**
	 * Update Status of the Icon
	 */
	public void updateStatus() {
		SystemState.AvConnectionState state = 
				((HDVCAssistantApplication) getApplication()).getSysState().getAvConnectionState();

		// While the device has reported no connection state, the icons keep whatever they showed
		// before.
		if(state != null) {
			// Microphone
			ImageView img = (ImageView) findViewById(R.id.image_mic);
			// Only counts 0 to 5 have an icon; any other value leaves the current mic image
			// unchanged.
			switch(state.getMicNum()) {
			case 0:
				img.setImageResource(R.drawable.mic0_disconnected);
				break;
			case 1:
				img.setImageResource(R.drawable.mic1_connected);
				break;
			case 2:
				img.setImageResource(R.drawable.mic2_connected);
				break;
			case 3:
				img.setImageResource(R.drawable.mic3_connected);
				break;
			case 4:
				img.setImageResource(R.drawable.mic4_connected);
				break;
			case 5:
				img.setImageResource(R.drawable.mic5_connected);
				break;
			default:
				break;
			}

			// TV
			img = (ImageView) findViewById(R.id.image_tv);
			if(state.isHdmiOutConnected()) {
				img.setImageResource(R.drawable.tv_connected);
			} else {
				img.setImageResource(R.drawable.tv_disconnected);
			}

			// Camera
			img = (ImageView) findViewById(R.id.image_main_camera);
			if(state.isHdmi1InConnected()) {
				img.setImageResource(R.drawable.camera_connected);
			} else {
				img.setImageResource(R.drawable.camera_disconnected);
			}

			// Sub Camera
			img = (ImageView) findViewById(R.id.image_sub_camera);
			if(state.isHdmi2InConnected()) {
				img.setImageResource(R.drawable.subcamera_connected);
			} else {
				img.setImageResource(R.drawable.subcamera__disconnected);
			}

			// PC
			img = (ImageView) findViewById(R.id.image_pc);
			if(state.isVgaInConnected()) {
				img.setImageResource(R.drawable.pc_connected);
			} else {
				img.setImageResource(R.drawable.pc_disconnected);
			}
		}
	}

}
