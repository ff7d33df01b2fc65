/*
 * Holds the app-wide shared objects and the session with one unit. At process start it opens the
 * SQLite database and builds the personal contacts table, address book, profile table and profile
 * manager. login creates the HTTP client and CGI wrapper for a host. Only when the unit answers
 * "cgiret" "0" does it build a fresh SystemState, read firmware version and connection mode, build
 * the mode-dependent contacts XML and call history manager, and start the recurring state and
 * contacts updaters. logout stops those updaters, sends the CGI logout and drops the network
 * objects so login can run again. Activities reach everything through the getters and register
 * themselves here.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.app.Application;

import com.ixnenor.panasonic.hdvcassistant.cgi.CgiCall;
import com.ixnenor.panasonic.hdvcassistant.controller.ContactsAcquisitionUpdaterTask;
import com.ixnenor.panasonic.hdvcassistant.controller.SystemStateUpdaterTask;
import com.ixnenor.panasonic.hdvcassistant.db.HDVCAssistantDatabase;
import com.ixnenor.panasonic.hdvcassistant.db.PersonalContactDBTable;
import com.ixnenor.panasonic.hdvcassistant.db.ProfileDBTable;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBook;
import com.ixnenor.panasonic.hdvcassistant.model.CallHistoryManager;
import com.ixnenor.panasonic.hdvcassistant.model.ConnectionModeType;
import com.ixnenor.panasonic.hdvcassistant.model.ProfileManager;
import com.ixnenor.panasonic.hdvcassistant.model.SystemState;
import com.ixnenor.panasonic.hdvcassistant.util.HttpNetwork;
import com.ixnenor.panasonic.hdvcassistant.xml.ContactsXml;

import java.util.Map;

public class HDVCAssistantApplication extends Application {
	
	/**
	 * Retry count and timeout handed to each HttpNetwork that login builds.
	 */
	private static final int DEFAULT_HTTP_RETRY = 3;
	private static final int DEFAULT_HTTP_TIMEOUT = 3000;
	/**
	 * Stays null until the first successful login, then is replaced by a new instance on each
	 * successful login.
	 */
	private SystemState sysState = null;
	private HDVCAssistantDatabase applicationDatabase = null;			
	private PersonalContactDBTable personalContactsTable = null;
	private AddressBook addressBook = null;
	private ProfileDBTable profileTable = null;
	private ProfileManager profileManager = null;
	private CallHistoryManager callHistoryManager = null;
	private ContactsXml contactsXml = null;
	/**
	 * http and cgiCall are created and cleared together; both null means no session, which login
	 * requires before it starts.
	 */
	private HttpNetwork http = null;
	private CgiCall cgiCall = null;
	private BaseActivity currentActivity = null;
	private ConferenceActivity conferenceActivity = null;
	/**
	 * Non-null while a recurring or one-shot acquisition updater exists;
	 * isContactsAcquisitionUpdaterEnabled reports exactly this.
	 */
	private ContactsAcquisitionUpdaterTask contactsUpdater = null;
	private Thread runOnceContactsUpdater = null;
	private SystemStateUpdaterTask systemStateUpdater = null;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
    	// prepare sqlite database and open it
		applicationDatabase = new HDVCAssistantDatabase(this.getApplicationContext());
		
		// create the table objects we need
    	personalContactsTable = new PersonalContactDBTable(applicationDatabase.getWritableDatabase());  
    	personalContactsTable.dumpTableToLog();
    	addressBook = new AddressBook(this);
    	// The profile table uses the same database helper as the contacts table.
    	profileTable = new ProfileDBTable(applicationDatabase.getWritableDatabase());
    	profileManager = new ProfileManager(profileTable);
	}
	
	public AddressBook getAddressBook() {
		return addressBook;
	}
	public PersonalContactDBTable getPersonalContactsDBTable() {
		return personalContactsTable;
	}
	public CallHistoryManager getCallHistoryManager() {
		return callHistoryManager;
	}
	
	public ProfileDBTable getProfileDBTable() {
		return profileTable;
	}
	
	public ProfileManager getProfileManager() {
		return profileManager;
	}
	
	public SystemState getSysState() {
		return sysState;
	}
	
	public ContactsXml getContacts() {
		return contactsXml;
	}
	
	/**
	 * Returns false at once, with no network call, if a session's objects already exist, so a
	 * second login needs a logout first.
	 */
	public boolean login(String host, String username, String password) {
		boolean ret = false;
		
		if (http == null && cgiCall == null) {
			http = new HttpNetwork(host, username, password, DEFAULT_HTTP_RETRY, DEFAULT_HTTP_TIMEOUT);
			cgiCall = new CgiCall(http, username, password);
		} else {
			return ret;
		}
		
		Map<String, String> loginRes = cgiCall.login();
		// A null map, a missing "cgiret" key or any value other than "0" counts as a failed login.
		if (loginRes != null && loginRes.containsKey("cgiret") && loginRes.get("cgiret").equals("0")) {
			// TODO: share knowledge of this error code (i.e. "0") across classes to avoid duplicate hard-wired literal
			// OK - proceed to next stage
			addressBook.reset();
			// A new SystemState per login, so no state from an earlier host is kept.
			sysState = new SystemState();
			sysState.setIpAddress(host);
			Map<String, String> versionRes = cgiCall.getUnitVersion();
			if (versionRes != null && versionRes.containsKey("version")) {
				sysState.setUnitFirmwareVersion(versionRes.get("version"));
			}
			Map<String, String> connectionModeRes = cgiCall.getCurrentConnectionMode();
			if (connectionModeRes != null && connectionModeRes.containsKey("curconnectmode")) {
				// A non-numeric "curconnectmode" value makes Integer.parseInt throw
				// NumberFormatException out of login.
				ConnectionModeType curConnectMode = ConnectionModeType.fromInt(Integer.parseInt(connectionModeRes.get("curconnectmode")));
				sysState.setConnectionMode(curConnectMode);
				contactsXml = new ContactsXml(this, curConnectMode);
				callHistoryManager = new CallHistoryManager(this, addressBook, curConnectMode);
			}
			
			// The updaters are started last, after sysState and the mode-dependent objects are
			// set.
			systemStateUpdater = new SystemStateUpdaterTask(this);
			systemStateUpdater.startRecurrentUpdate(2000, 1000);	
			setContactsAcquisitionUpdaterEnabled(true);
			ret = true;
		} else {
			// Clearing both fields lets a later login call try again.
			http.shutdown();
			cgiCall = null;
			http = null;
			ret = false;
		}
		
		return ret;
	}
	
	public boolean logout() {
		boolean ret = false;
		
		// stop anything that is currently running and repetitive
		systemStateUpdater.stopUpdate();
		setContactsAcquisitionUpdaterEnabled(false);
		
		if (cgiCall != null) {
			Map<String, String> logoutRes = cgiCall.logout();
			// The HTTP client is shut down and the session fields cleared whatever the unit
			// answers; the answer only decides the return value.
			http.shutdown();
			callHistoryManager = null;
			cgiCall = null;
			http = null;
			
			if (logoutRes != null && logoutRes.containsKey("cgiret") && logoutRes.get("cgiret").equals("0")) {
				// TODO: share knowledge of this error code (i.e. "0") across classes to avoid duplicate hard-wired literal
				ret = true;
			} else {
				ret = false;
			}
		}	
		
		// Also false when there was no session to log out of.
		return ret;
	}
	
	public CgiCall getCgiCall() {
		return cgiCall;
	}

	/**
	 * Does nothing when asked to enable an updater that already exists or disable one that does
	 * not, so repeated calls never start a second updater.
	 */
	public void setContactsAcquisitionUpdaterEnabled(boolean enable) {
		if (enable == false) {
			if (contactsUpdater != null) {
				contactsUpdater.stopUpdate();
				contactsUpdater = null;
			}
		} else {
			if (contactsUpdater == null) {
				contactsUpdater = new ContactsAcquisitionUpdaterTask(this);
				contactsUpdater.startRecurrentUpdate(3000, 0);
			}
		}
	}
	
	public boolean isContactsAcquisitionUpdaterEnabled() {
		return contactsUpdater != null;
	}
	
	/**
	 * Runs a single acquisition pass on a new background thread; nothing starts if an updater
	 * already exists.
	 */
	public void runContactsAcquisitionUpdaterOnce() {
		if (contactsUpdater == null) {
			runOnceContactsUpdater = new Thread(new Runnable() {
				@Override
				public void run() {
					// Once assigned, contactsUpdater is non-null for the whole pass, so enable
					// calls and further one-shot requests are skipped until it ends.
					contactsUpdater = new ContactsAcquisitionUpdaterTask(HDVCAssistantApplication.this);
					contactsUpdater.run();
					// Cleared after run returns, so the enabled check reads false again.
					contactsUpdater = null;
				}
			});
			runOnceContactsUpdater.start();
		}
	
	}
	
	public BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(BaseActivity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	public ConferenceActivity getConferenceActivity() {
		return conferenceActivity;
	}

	public void setConferenceActivity(ConferenceActivity conferenceActivity) {
		this.conferenceActivity = conferenceActivity;
	}
}
