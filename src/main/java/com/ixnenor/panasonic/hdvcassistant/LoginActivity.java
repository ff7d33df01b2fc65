/*
 * Runs the login screen, a two-page pager whose first page lists saved device profiles and whose
 * second page takes a user name, password and IP address typed by hand. Profiles come from the
 * application's ProfileManager, and each list row carries its Profile in the view tag. A row click
 * goes to onItemClick, which asks for a password when none is stored, runs app.login through an
 * AsyncCgi task and opens MainActivity on success. The profile page is a ViewFlipper holding the
 * list and an add/edit form. ProfileListFragment stores that flipper and the list adapter in
 * static fields, so the edit, add and save handlers only work once that fragment has built its
 * view. The backEnable flag records when the form is showing.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.Profile;
import com.ixnenor.panasonic.hdvcassistant.model.ProfileManager;
import com.ixnenor.panasonic.hdvcassistant.util.IPAddressValidator;

import java.util.List;

public class LoginActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Page count and page indices; getItem and getPageTitle switch on these two indices, so the
     * values must stay 0 and 1 to match the order of the pages.
     */
    private static final int MAX_PAGE_COUNT = 2;
    private static final int PROFILE_LIST_FRAGMENT_INDEX = 0;
    private static final int MANUAL_LOGIN_FRAGMENT_INDEX = 1;
    /**
     * Typed or stored passwords shorter than this are rejected. A saved profile may still have an
     * empty password when "prompt for password" is checked.
     */
    private static final int MIN_PASSWORD_LENGTH = 4;
    /**
     * Shared length caps: 30 characters for profile and user names, 15 for passwords and IP
     * addresses. 15 exactly fits a dotted IPv4 address such as 255.255.255.255.
     */
    private static final InputFilter.LengthFilter lengthFilter30 = new InputFilter.LengthFilter(30);
    private static final InputFilter.LengthFilter lengthFilter15 = new InputFilter.LengthFilter(15);
    /**
     * Accepts an inserted chunk only if every character is a letter or digit as Character defines
     * them (so not only ASCII), or '_' or '-'. Returning "" drops the whole insert and returning
     * null keeps it, so pasting "ab c" inserts nothing.
     */
    private static final InputFilter textFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String extraAllowCharacter = "_-";
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i)) && extraAllowCharacter.indexOf(source.charAt(i)) < 0) {
                    return "";
                }
            }
            return null;
        }
    };
    private static final InputFilter alphaNumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Lowercasing first lets upper-case ASCII letters through. For example "Ab_1" passes,
            // while an accented letter is dropped even though textFilter would accept it.
            String extraAllowCharacter = "abcdefghijklmnopqrstuvwxyz1234567890_-";
            // Check source string is alphanumeric or not.
            for (int i = start; i < end; i++) {
                if (extraAllowCharacter.indexOf(Character.toLowerCase(source.charAt(i))) < 0)
                    return "";
            }
            return null;
        }
    };
    /**
     * Only limits the characters allowed. A value such as "1..2" still passes here, and
     * IPAddressValidator judges the format when the form is submitted.
     */
    private static final InputFilter digitFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Check source string contains only digits and dots.
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.')
                    return "";
            }
            return null;
        }
    };
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private ProfileManager profileManager;
    /**
     * Both statics are null until ProfileListFragment.onCreateView runs, and each later run of it
     * replaces them.
     */
    private static ViewFlipper viewFlipper;
    private static ProfileArrayAdapter listAdapter;
    /**
     * True while the flipper shows the add/edit form; onKeyDown uses it to turn Back into "close
     * the form".
     */
    private boolean backEnable = false;
    /**
     * Set when the activity is started with a ProfileSet extra, and passed on to MainActivity
     * after a profile login.
     */
    private boolean calledFromPAVC = false;
    private Button checkPromptPasswordButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The adapter builds both page fragments up front in its constructor.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        pagerTabStrip.setTextSpacing(80);


        // Profile storage comes from the application object, the same source the list fragment
        // reads.
        HDVCAssistantApplication app = (HDVCAssistantApplication) getApplication();
        profileManager = app.getProfileManager();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Extras control two launch cases: returningToPAVC ends the activity, and a ProfileSet
        // index logs in with that saved profile automatically.
        if (bundle != null) {
            if (bundle.getBoolean("returningToPAVC", false)) {
                //let's get out of here
                finish();
            }
            // The default of -1 stands for "extra absent", so only a non-negative index triggers
            // the automatic login.
            if (bundle.getInt("ProfileSet", -1) > -1) {
                calledFromPAVC = true;
                Log.i(getClass().getSimpleName(), "HDVC Assistant called by PAVC with Profile " + bundle.getInt("ProfileSet", -1));
                // The index must be below the profile count; with 3 profiles only 0, 1 and 2 start
                // a login, and any other value just leaves the login screen showing.
                if( profileManager.getAllProfiles().size() > bundle.getInt("ProfileSet", -1) ) {
                    // onItemClick reads only the view's tag, so a bare View tagged with the
                    // profile stands in for a list row. The null parent and the zeros for position
                    // and id are never read.
                    View v = new View(this);
                    // The pager is hidden so the login screen does not show while the automatic
                    // login runs; a failed or cancelled login shows it again.
                    mViewPager.setVisibility(View.INVISIBLE);
                    v.setTag(profileManager.getProfileByPosition(bundle.getInt("ProfileSet", -1)));

                    //now we fake the user clicking on the profile set by PAVC.
                    onItemClick(null, v, 0, 0);
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the profile list gets a context menu. Item ids and order are the indices of the
        // string array, but onContextItemSelected matches on the titles.
        switch (v.getId()) {
            case R.id.list_profile:
                String[] menuItems = getResources().getStringArray(R.array.profile_context_menu);
                for (int i = 0; i < menuItems.length; i++) {
                    menu.add(Menu.NONE, i, i, menuItems[i]);
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position is used as the ProfileManager position, which relies on the list
        // showing profiles in the manager's order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Profile profile = profileManager.getProfileByPosition(info.position);
        // The titles are compared with the literal strings "Edit" and "Delete", so the menu array
        // entries must read exactly that for either branch to run.
        if (item.getTitle().equals("Edit")) {
            if (viewFlipper != null) {
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
                // showNext moves from the list (child 0) to the edit form (child 1).
                viewFlipper.showNext();
                // The checkbox is looked up through the activity, and its click listener is
                // attached again each time the edit form is opened here.
                checkPromptPasswordButton = (Button) findViewById(R.id.check_prompt_password);
                checkPromptPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCheckPromptPassword(v);
                    }
                });
                View editView = viewFlipper.getCurrentView();
                TextView profileName = (TextView) editView.findViewById(R.id.edit_profile_name);
                TextView userName = (TextView) editView.findViewById(R.id.edit_save_user_name);
                TextView password = (TextView) editView.findViewById(R.id.edit_save_password);
                TextView ipAddress = (TextView) editView.findViewById(R.id.edit_save_ip_address);
                CheckBox checkPrompt = (CheckBox) editView.findViewById(R.id.check_prompt_password);

                profileName.setText(profile.getName());
                userName.setText(profile.getUserName());
                password.setText(profile.getPassword());
                ipAddress.setText(profile.getIpAddress());

                // An empty stored password means "prompt at login", so the form shows the box
                // checked and the password field locked.
                if (profile.getPassword().isEmpty()) {
                    password.setEnabled(false);
                    password.setFocusable(false);
                    password.setFocusableInTouchMode(false);
                    checkPrompt.setChecked(true);
                }

                // The tag marks the form as editing this profile, so onSaveProfile updates it
                // instead of adding a new one.
                backEnable = true;
                editView.setTag(profile);
            }
        } else if (item.getTitle().equals("Delete")) {
            // The adapter is refreshed only when the manager reports a successful removal;
            // otherwise the failure is shown and logged with the profile's details.
            if (profileManager.removeProfile(profile)) {
                listAdapter.notifyDataSetChanged();
                Toast.makeText(this, profile.getName() + " " + getString(R.string.message_profile_deleted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.message_profile_failed_to_delete) + " " + profile.getName() + "!", Toast.LENGTH_SHORT).show();
                Log.e(getClass().getSimpleName(), "Failed to delete profile! Name: " + profile.getName() + ", UserName: " + profile.getUserName() +
                        ", IpAddress: " + profile.getIpAddress());
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only while the form is open and the profile page is current. In any
        // other case, including Back on the manual login page, the key goes to the default
        // handling.
        if (backEnable && keyCode == KeyEvent.KEYCODE_BACK && mViewPager.getCurrentItem() == PROFILE_LIST_FRAGMENT_INDEX) {
            View editView = viewFlipper.getCurrentView();
            TextView profileName = (TextView) editView.findViewById(R.id.edit_profile_name);
            TextView userName = (TextView) editView.findViewById(R.id.edit_save_user_name);
            TextView password = (TextView) editView.findViewById(R.id.edit_save_password);
            TextView ipAddress = (TextView) editView.findViewById(R.id.edit_save_ip_address);
            CheckBox checkPrompt = (CheckBox) editView.findViewById(R.id.check_prompt_password);
            // Clears and unlocks every field the same way onSaveProfile does, so the next add
            // starts from a blank form.
            profileName.setText("");
            profileName.requestFocus();
            userName.setText("");
            password.setText("");
            password.setEnabled(true);
            password.setFocusable(true);
            password.setFocusableInTouchMode(true);
            ipAddress.setText("");
            checkPrompt.setChecked(false);
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_out));
            viewFlipper.showPrevious();
            backEnable = false;
            // Dropping the tag makes the next save through onAddNewProfile create a new profile.
            editView.setTag(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        Profile profile = (Profile) view.getTag();
        // A profile without a stored password needs one typed into a dialog; otherwise the stored
        // one is used directly.
        if (profile.getPassword().isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
            alert.setTitle(R.string.password_required);
            alert.setMessage(profile.getName());
            // The no-op positive listener only makes the builder create the button. The real
            // positive-button handling is attached in onShow, after the button exists.
            alert.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Both cancel paths show the pager again, since onCreate hides it for an
                    // automatic login.
                    mViewPager.setVisibility(View.VISIBLE);
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mViewPager.setVisibility(View.VISIBLE);
                }
            });
            final AlertDialog alertDialog = alert.create();
            final View v = LayoutInflater.from(this).inflate(R.layout.password_prompt_dialog, null);
            // The custom password view is set after create() and before show(), so it is part of
            // the dialog when it appears.
            alertDialog.setView(v);

            EditText editPassword = (EditText) v.findViewById(R.id.edit_password_prompt);
            // Same limits as the stored password field: at most 15 characters from the allowed
            // ASCII set.
            editPassword.setFilters(new InputFilter[]{lengthFilter15, alphaNumericFilter});

            // Replacing the positive button's own click listener in onShow stops the dialog from
            // closing on its own, so it stays open after a bad entry.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText password = (EditText) v.findViewById(R.id.edit_password_prompt);
                            String value = password.getText().toString();
                            // Empty input asks for a password; 1 to 3 characters give the
                            // invalid-password toast (for example "abc"); 4 or more close the
                            // dialog and start the login.
                            if (!value.isEmpty()) {
                                if (value.length() < MIN_PASSWORD_LENGTH) {
                                    Toast.makeText(LoginActivity.this, getString(R.string.message_invalid_password), Toast.LENGTH_SHORT).show();
                                } else {
                                    alertDialog.dismiss();

                                    // The profile's user and IP, together with the typed value,
                                    // are copied into locals that the anonymous task captures.
                                    HDVCAssistantApplication app = (HDVCAssistantApplication) getApplication();
                                    String user = profile.getUserName();
                                    String ip = profile.getIpAddress();

                                    new AsyncCgi<Boolean>(LoginActivity.this) {
                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            // The login call runs in doInBackground, and its
                                            // Boolean result is handled in onPostExecute.
                                            return app.login(ip, user, value);
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            super.onPostExecute(result);

                                            // Success opens MainActivity with the calledFromPAVC
                                            // flag. Failure shows a toast, shows the pager again
                                            // and logs the user name and IP, but never the
                                            // password.
                                            if (result) {
                                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                                intent.putExtra("calledFromPAVC", calledFromPAVC);
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(LoginActivity.this, getString(R.string.message_login_failed), Toast.LENGTH_SHORT).show();
                                                mViewPager.setVisibility(View.VISIBLE);
                                                Log.e(getClass().getSimpleName(), "Login failed. UserName: " + user +
                                                        ", IP: " + ip);
                                            }
                                        }
                                    }.execute();
                                }
                            } else {
                                Toast.makeText(LoginActivity.this, getString(R.string.message_enter_valid_password), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            alertDialog.show();
        } else {
            // A stored password goes straight to the same login and result handling, with no
            // dialog.
            HDVCAssistantApplication app = (HDVCAssistantApplication) getApplication();
            String user = profile.getUserName();
            String pass = profile.getPassword();
            String ip = profile.getIpAddress();
            new AsyncCgi<Boolean>(this) {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return app.login(ip, user, pass);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    if (result) {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("calledFromPAVC", calledFromPAVC);
                        startActivity(intent);
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.message_login_failed), Toast.LENGTH_SHORT).show();
                        mViewPager.setVisibility(View.VISIBLE);
                        Log.e(getClass().getSimpleName(), "Login failed. UserName: " + user +
                                ", IP: " + ip);
                    }
                }
            }.execute();
        }
    }

    /**
     * Opens an empty form. The tag is left as it is, so after a Back or a save (both clear it) the
     * next save adds a new profile.
     */
    public void onAddNewProfile(View v) {
        if (viewFlipper != null) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
            viewFlipper.showNext();
            backEnable = true;
        }
    }

    public void onSaveProfile(View v) {
        if (viewFlipper != null) {
            // Hides the soft keyboard first, so the toasts and the list are not hidden behind it.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // Only acts while the form (child 1) is showing.
            if (viewFlipper.getDisplayedChild() == 1) {
                View editView = viewFlipper.getCurrentView();
                TextView profileName = (TextView) editView.findViewById(R.id.edit_profile_name);
                TextView userName = (TextView) editView.findViewById(R.id.edit_save_user_name);
                TextView password = (TextView) editView.findViewById(R.id.edit_save_password);
                TextView ipAddress = (TextView) editView.findViewById(R.id.edit_save_ip_address);
                CheckBox checkPrompt = (CheckBox) editView.findViewById(R.id.check_prompt_password);
                Profile existingProfile = (Profile) editView.getTag();
                // Checks run in this order: name present, name unique, user present, password long
                // enough, IP valid, room for a new profile. The first failure shows a toast and
                // leaves the form open with its values.
                if (profileName.getText().length() == 0) {
                    Toast.makeText(this, getString(R.string.message_invalid_profile_name), Toast.LENGTH_SHORT).show();
                } else {
                    String name = profileName.getText().toString();
                    // A new profile's name must not match any existing one. An edited profile is
                    // checked while leaving out its own id, so saving it under its current name
                    // passes.
                    if (((existingProfile == null) && profileManager.isProfileNameExist(name)) ||
                            ((existingProfile != null) && profileManager.isProfileNameExist(name, existingProfile.getId()))) {
                        Toast.makeText(this, getString(R.string.message_profile_name_exists), Toast.LENGTH_SHORT).show();
                    } else if (userName.getText().length() == 0) {
                        Toast.makeText(this, getString(R.string.message_invalid_user_name), Toast.LENGTH_SHORT).show();
                    } else if (!checkPrompt.isChecked() && password.getText().length() < MIN_PASSWORD_LENGTH) {
                        Toast.makeText(this, getString(R.string.message_invalid_password), Toast.LENGTH_SHORT).show();
                    } else if (ipAddress.getText().length() > 0 && IPAddressValidator.validate(ipAddress.getText().toString())) {
                        // The capacity limit applies only when adding, so existing profiles can
                        // still be edited when the list is full.
                        if (existingProfile == null && profileManager.isProfileListFull()) {
                            Toast.makeText(this, getString(R.string.message_profile_list_is_full), Toast.LENGTH_SHORT).show();
                        } else {
                            // A new Profile is built from the fields. For an update, the existing
                            // id is copied in so updateProfile targets the stored record.
                            Profile profile = new Profile();
                            profile.setName(profileName.getText().toString());
                            profile.setUserName(userName.getText().toString());
                            profile.setPassword(password.getText().toString());
                            profile.setIpAddress(ipAddress.getText().toString());
                            if (existingProfile == null) {
                                if (profileManager.addProfile(profile)) {
                                    listAdapter.notifyDataSetChanged();
                                    Toast.makeText(this, getString(R.string.message_new_profile_is_added), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(this, getString(R.string.message_failed_to_add_new_profile), Toast.LENGTH_SHORT).show();
                                    Log.e(getClass().getSimpleName(), "Failed to add new profile! Name: " + profile.getName() + ", UserName: " + profile.getUserName() +
                                            ", IpAddress: " + profile.getIpAddress());
                                }
                            } else {
                                profile.setId(existingProfile.getId());
                                if (profileManager.updateProfile(profile)) {
                                    listAdapter.notifyDataSetChanged();
                                    Toast.makeText(this, getString(R.string.message_profile_is_updated), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(this, getString(R.string.message_failed_to_update_profile), Toast.LENGTH_SHORT).show();
                                    Log.e(getClass().getSimpleName(), "Failed to update profile! Name: " + profile.getName() + ", UserName: " + profile.getUserName() +
                                            ", IpAddress: " + profile.getIpAddress());
                                }
                            }
                            // The form is reset and closed after the add or update, whether the
                            // manager reported success or failure.
                            profileName.setText("");
                            profileName.requestFocus();
                            userName.setText("");
                            password.setText("");
                            password.setEnabled(true);
                            password.setFocusable(true);
                            password.setFocusableInTouchMode(true);
                            ipAddress.setText("");
                            checkPrompt.setChecked(false);
                            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
                            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_out));
                            viewFlipper.showPrevious();
                            backEnable = false;
                            editView.setTag(null);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.message_invalid_ip_address), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public void onConnect(View v) {
        // Manual login: the fields are found through the root view of the clicked button, on the
        // manual login page.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        View view = v.getRootView();
        TextView userName = (TextView) view.findViewById(R.id.edit_user_name);
        TextView password = (TextView) view.findViewById(R.id.edit_password);
        TextView ipAddress = (TextView) view.findViewById(R.id.edit_ip_address);
        // Same checks as the profile form, minus the name: a user name, a password of at least 4
        // characters and a valid IP are all required.
        if (userName.getText().length() <= 0) {
            Toast.makeText(this, getString(R.string.message_invalid_user_name), Toast.LENGTH_SHORT).show();
        } else if (password.getText().length() < MIN_PASSWORD_LENGTH) {
            Toast.makeText(this, getString(R.string.message_invalid_password), Toast.LENGTH_SHORT).show();
        } else if (ipAddress.getText().length() <= 0 ||
                !IPAddressValidator.validate(ipAddress.getText().toString())) {
            Toast.makeText(this, getString(R.string.message_invalid_ip_address), Toast.LENGTH_SHORT).show();
        } else {
            HDVCAssistantApplication app = (HDVCAssistantApplication) getApplication();
            final String user = userName.getText().toString();
            final String pass = password.getText().toString();
            final String ip = ipAddress.getText().toString();
            new AsyncCgi<Boolean>(this) {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return app.login(ip, user, pass);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    // No calledFromPAVC extra is sent, and the pager is not touched on failure
                    // because this path never hides it.
                    if (result) {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.message_login_failed), Toast.LENGTH_SHORT).show();
                        Log.e(getClass().getSimpleName(), "Login failed. UserName: " + user +
                                ", IP: " + ip);
                    }
                }
            }.execute();
        }
    }

    /**
     * v is the prompt checkbox. Checking it clears and locks the password field. Unchecking
     * unlocks the field but does not bring back the cleared text.
     */
    public void onCheckPromptPassword(View v) {
        View view = v.getRootView();
        CheckBox checkBox = (CheckBox) v;
        EditText password = (EditText) view.findViewById(R.id.edit_save_password);
        if (checkBox.isChecked()) {
            password.setText("");
            password.setEnabled(false);
            password.setFocusable(false);
            password.setFocusableInTouchMode(false);
        } else {
            password.setEnabled(true);
            password.setFocusable(true);
            password.setFocusableInTouchMode(true);
        }
    }

    public void onSlideToRight(View v) {
        // ViewPager keeps the requested page within range, so sliding right from page 1 or left
        // from page 0 stays on the same page.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
    }

    public void onSlideToLeft(View v) {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
    }

    /**
     * Holds one instance of each page fragment and returns those same objects on every getItem
     * call.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Fragment profileListFragment;
        private Fragment manualLoginFragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            profileListFragment = new ProfileListFragment();
            manualLoginFragment = new ManualLoginFragment();
        }

        @Override
        public Fragment getItem(int i) {
            // Indices other than 0 and 1 give null, but getCount limits the pager to those two
            // pages.
            Fragment fragment = null;
            switch (i) {
                case PROFILE_LIST_FRAGMENT_INDEX:
                    fragment = profileListFragment;
                    break;
                case MANUAL_LOGIN_FRAGMENT_INDEX:
                    fragment = manualLoginFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return MAX_PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = null;
            switch (position) {
                case PROFILE_LIST_FRAGMENT_INDEX:
                    // Titles are upper-cased with the default locale before being shown in the tab
                    // strip.
                    pageTitle = getString(R.string.title_profile_list).toUpperCase();
                    break;
                case MANUAL_LOGIN_FRAGMENT_INDEX:
                    pageTitle = getString(R.string.title_manual_login).toUpperCase();
                    break;
            }
            return pageTitle;
        }
    }

    /**
     * Builds the first page as a ViewFlipper holding the profile list (child 0) and the add/edit
     * form (child 1), so one pager page can switch between them. Row clicks go to the hosting
     * LoginActivity, and the list is registered for its context menu.
     */
    public static class ProfileListFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            HDVCAssistantApplication app = (HDVCAssistantApplication) getActivity().getApplication();
            ProfileManager profileManager = app.getProfileManager();
            View view = inflater.inflate(R.layout.profile_list, container, false);
            ListView list = (ListView) view.findViewById(R.id.list_profile);
            // The adapter wraps the list from getAllProfiles; the activity calls
            // notifyDataSetChanged after each add, update or delete so the rows are redrawn.
            list.setAdapter(new ProfileArrayAdapter(getActivity(), profileManager.getAllProfiles()));
            list.setOnItemClickListener((LoginActivity) getActivity());
            getActivity().registerForContextMenu(list);
            list.setFastScrollEnabled(false);
            list.setScrollingCacheEnabled(false);

            ViewFlipper viewFlipper = new ViewFlipper(getActivity());
            viewFlipper.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            viewFlipper.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            view = inflater.inflate(R.layout.profile_edit, container, false);
            viewFlipper.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Form limits: profile name 30 characters (textFilter), user name 30 and password 15
            // (alphaNumericFilter), IP 15 (digits and dots).
            EditText editProfileName = (EditText) view.findViewById(R.id.edit_profile_name);
            editProfileName.setFilters(new InputFilter[]{lengthFilter30, textFilter});

            EditText editUserName = (EditText) view.findViewById(R.id.edit_save_user_name);
            editUserName.setFilters(new InputFilter[]{lengthFilter30, alphaNumericFilter});

            EditText editPassword = (EditText) view.findViewById(R.id.edit_save_password);
            editPassword.setFilters(new InputFilter[]{lengthFilter15, alphaNumericFilter});

            EditText editIPAddress = (EditText) view.findViewById(R.id.edit_save_ip_address);
            editIPAddress.setFilters(new InputFilter[]{lengthFilter15, digitFilter});

            // The activity's handlers reach the flipper and adapter through these statics, so they
            // are set on every view creation.
            LoginActivity.viewFlipper = viewFlipper;
            listAdapter = (ProfileArrayAdapter) list.getAdapter();
            return viewFlipper;
        }
    }

    /**
     * Builds the manual login page with the same input limits as the form's user, password and IP
     * fields; onConnect reads these fields by id.
     */
    public static class ManualLoginFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.manual_login, container, false);

            EditText editUserName = (EditText) view.findViewById(R.id.edit_user_name);
            editUserName.setFilters(new InputFilter[]{lengthFilter30, alphaNumericFilter});

            EditText editPassword = (EditText) view.findViewById(R.id.edit_password);
            editPassword.setFilters(new InputFilter[]{lengthFilter15, alphaNumericFilter});

            EditText editIPAddress = (EditText) view.findViewById(R.id.edit_ip_address);
            editIPAddress.setFilters(new InputFilter[]{lengthFilter15, digitFilter});

            return view;
        }
    }

    /**
     * Shows one row per profile and keeps the list so getView can pick the profile by position.
     */
    public static class ProfileArrayAdapter extends ArrayAdapter<Profile> {
        private final Context context;
        private final List<Profile> values;

        public ProfileArrayAdapter(Context context, List<Profile> values) {
            super(context, R.layout.profile_list_item, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, and convertView is not reused.
            View rowView = inflater.inflate(R.layout.profile_list_item, parent, false);
            TextView profileName = (TextView) rowView.findViewById(R.id.text_profile_name);
            TextView ipAddress = (TextView) rowView.findViewById(R.id.text_ip_address);
            ImageView lock = (ImageView) rowView.findViewById(R.id.image_lock);
            Profile profile = values.get(position);
            profileName.setText(profile.getName());
            ipAddress.setText(profile.getIpAddress());
            // The lock icon stays visible only for profiles with no stored password, which are the
            // ones that ask for a password at login.
            if (!profile.getPassword().isEmpty()) {
                lock.setVisibility(View.GONE);
            }
            // The Profile in the row's tag is what onItemClick reads when the row is tapped.
            rowView.setTag(profile);
            return rowView;
        }
    }
}
