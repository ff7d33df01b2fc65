/*
 * Main screen after login: three buttons open the address book, manual dial and call history
 * screens, and a split action bar holds the speed-dial items. refreshSpeedDialsMenu reads the
 * address book's speed dials and, per menu item, picks a set or unset icon, enables the item only
 * when an entry exists, and wires a click that toggles one shared SpeedDialDialog. The refresh
 * runs both when the menu is created and on each resume, so the icons follow changes made in other
 * screens. The back key asks to log out, and onLogout closes the dialog.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.view.SpeedDialDialog;

public class MainActivity extends BaseActivity {
	
	private Menu actionBarMenu = null;
	private SpeedDialDialog speedDialDlg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window UI options and the split bar background are set before super.onCreate and
		// setContentView.
		getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		getActionBar().setSplitBackgroundDrawable(
				getResources().getDrawable(R.drawable.bground_actionbar));
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		initView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.split_action_bar, menu);
		// keep reference to the action bar menu
		actionBarMenu = menu;
		// onResume's refresh returns early while actionBarMenu is still null, so this call sets
		// the icons the first time.
		refreshSpeedDialsMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Back asks to log out instead of simply closing the screen.
		super.showLogoutDialog();
	}
	
	public void refreshSpeedDialsMenu() {

		Drawable speedDialIcon = null;
		if (actionBarMenu == null) {
			return;
		}
		
		AddressBookItem[] speedDials = ((HDVCAssistantApplication) getApplication()).getAddressBook().getAddressBookSpeedDials();
		// Menu item i shows speed dial i+1 from the same array index; for example, with
		// speedDials[2] non-null the third item gets ic_menu_speeddial3_set and is enabled.
		for(int menuItemIndex = 0; menuItemIndex < actionBarMenu.size(); menuItemIndex++) {
			speedDialIcon = null;
			switch (menuItemIndex) {
			case 0:
				speedDialIcon = getResources().getDrawable(
						speedDials[menuItemIndex] != null ? R.drawable.ic_menu_speeddial1_set : R.drawable.ic_menu_speeddial1_notset);								
				break;
			case 1:
				speedDialIcon = getResources().getDrawable(
						speedDials[menuItemIndex] != null ? R.drawable.ic_menu_speeddial2_set : R.drawable.ic_menu_speeddial2_notset);
				break;
			case 2:
				speedDialIcon = getResources().getDrawable(
						speedDials[menuItemIndex] != null ? R.drawable.ic_menu_speeddial3_set : R.drawable.ic_menu_speeddial3_notset);
				break;
			case 3:
				speedDialIcon = getResources().getDrawable(
						speedDials[menuItemIndex] != null ? R.drawable.ic_menu_speeddial4_set : R.drawable.ic_menu_speeddial4_notset);
				break;
			case 4:
				speedDialIcon = getResources().getDrawable(
						speedDials[menuItemIndex] != null ? R.drawable.ic_menu_speeddial5_set : R.drawable.ic_menu_speeddial5_notset);
				break;					
			}
			actionBarMenu.getItem(menuItemIndex).setIcon(speedDialIcon);
			actionBarMenu.getItem(menuItemIndex).setEnabled(speedDials[menuItemIndex] != null);
			actionBarMenu.getItem(menuItemIndex).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {	
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					
					int speedDialNum = 0;
					// The dial number comes from the clicked item's id, 1 to 5; an unmatched id
					// leaves 0.
					switch (item.getItemId()) {
					case R.id.speed_dial_1:
						speedDialNum = 1;
						break;
					case R.id.speed_dial_2:
						speedDialNum = 2;
						break;
					case R.id.speed_dial_3:
						speedDialNum = 3;
						break;
					case R.id.speed_dial_4:
						speedDialNum = 4;
						break;
					case R.id.speed_dial_5:
						speedDialNum = 5;
						break;
					}
					
					// Tapping the number already shown closes the dialog; any other tap shows it
					// and loads that number, so with 2 showing, tapping 3 switches the details to
					// 3.
					if (speedDialDlg.getCurrentSpeedDialNum() == speedDialNum && speedDialDlg.isShowing()) {
						speedDialDlg.dismiss();
					} else {
						speedDialDlg.show();
						speedDialDlg.updateSpeedDialDetails(speedDialNum);
					}
					
					// Returning false leaves the click unconsumed, so normal menu handling still
					// runs.
					return false;
				}
			});
		}
	}
	
	protected void initView() {
	
		// prepare dialog object for subsequent calls to display the speed dials in the Menu
		// of action dial button
		speedDialDlg = new SpeedDialDialog(this);
		speedDialDlg.setOwnerActivity(this);
		
		// prepare click events on the three buttons in the main menu:
		// each one starts its activity when clicked.
		findViewById(R.id.address_book_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button closes the speed-dial dialog before starting the next screen so it
				// is not left over the main screen.
				speedDialDlg.dismiss();				
				MainActivity.this.startActivity(new Intent(MainActivity.this, AddressBookActivity.class));
			}
		});
		findViewById(R.id.manual_dial_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				speedDialDlg.dismiss();
				MainActivity.this.startActivity(new Intent(MainActivity.this, ManualDialActivity.class));
			}
		});
		findViewById(R.id.call_history_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				speedDialDlg.dismiss();
				MainActivity.this.startActivity(new Intent(MainActivity.this, CallHistoryActivity.class));
			}
		});
	}
	
	@Override
	public void onLogout() {
		if (speedDialDlg != null) {
			speedDialDlg.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		// Refreshing on resume shows speed dials changed in the address book screen on return.
		refreshSpeedDialsMenu();
		super.onResume();
	}
}
