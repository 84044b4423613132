/*
 * Shows account settings in one preference fragment hosted by a single-fragment activity. The
 * fragment registers for MtcDelegate state changes and MtcNotify callbacks when its preferences
 * are created and unregisters in onDestroy. refreshAccountState removes the phone and password
 * entries when MtcDelegate.isPhoneAccount() is true and adds them otherwise. Log-out confirms,
 * shows a progress dialog and posts MtcDelegate.logout to MtcDelegate's handler. onStateChanged
 * then restarts the task, opens verification, shows an error dialog, or dismisses the progress and
 * refreshes the entries.
 */
package com.cyvabex.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import com.cyvabex.app.JMainActivity;
import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appbase.PaddedPreferenceFragment;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.login.PasswordActivity;
import com.cyvabex.login.VerifyActivity;
import com.cyvabex.res.R;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.sdk.MtcNotify;
import com.cyvabex.widget.DotWidgetPreference;

public class AccountActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_single_fragment);
		AppUtils.setupToolbarWithTitle(this, getString(R.string.Account));
		
		// The fragment is added only on a fresh start, because the fragment manager restores it
		// after recreation and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, new AccountFragment())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home button closes the activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public static class AccountFragment extends PaddedPreferenceFragment
			implements Preference.OnPreferenceClickListener, MtcNotify.NotifyCallback, MtcDelegate.StateListener {
		
		private ProgressDialog progressDialog;
		
		private int notificationCallbackId;
		private PreferenceScreen screen;
		private Preference phoneAccountPref;
		private DotWidgetPreference passwordPref;
		
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			MtcDelegate.addListener(this);
			// The returned id is kept because removeCallback needs it in onDestroy.
			notificationCallbackId = MtcNotify.addCallback(this);
			
			addPreferencesFromResource(R.xml.account);
			
			screen = (PreferenceScreen) findPreference((CharSequence) "account_screen");
			phoneAccountPref = findPreference((CharSequence) "phone_account");
			passwordPref = (DotWidgetPreference) findPreference((CharSequence) "password");
			// Only password and log out get click handling; the phone entry just shows a summary.
			passwordPref.setOnPreferenceClickListener(this);
			findPreference((CharSequence) "log_out").setOnPreferenceClickListener(this);
			
            refreshAccountState();
		}

		@Override
		public void onDestroy() {
			// The progress dialog is dismissed before the listeners are removed, so no dialog
			// outlives the fragment.
			dismissProgress();
			MtcDelegate.removeListener(this);
			MtcNotify.removeCallback(notificationCallbackId, this);
			super.onDestroy();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Refreshing on resume picks up a password set or changed in PasswordActivity.
			refreshAccountState();
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			if (key.equals("log_out")) {
				showLogoutConfirm();
				return true;
			}
			if (key.equals("password")) {
				startActivity(new Intent(getActivity(), PasswordActivity.class));
				return true;
			}
			// Returning false lets other keys fall through to default preference handling.
			return false;
		}
		
		private void showLogoutConfirm() {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Log_out_confirm)
                    .setPositiveButton(R.string.Log_out, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logOut();
                        }
                    })
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setCancelable(true)
					.show();
		}
		
		private void logOut() {
			// The listener is registered again because startVerify removes it, and the logout
			// result arrives through onStateChanged.
			MtcDelegate.addListener(this);
			progressDialog = ProgressDialog.show(getActivity(), null,
					getResources().getString(R.string.Logging_out), true);
			
			// logout runs on MtcDelegate's handler, not inline in the click, and the progress
			// dialog stays up until state 16 arrives.
			MtcDelegate.handler.post(new Runnable() {
				@Override
				public void run() {
					MtcDelegate.logout();
				}
			});
		}
		
		@Override
		public void onStateChanged(int state, int error) {
			// States are matched by number; any other state is ignored.
			switch (state) {
			case 1:
				// The application context is passed so the restart does not depend on this
				// fragment's activity.
				JMainActivity.restartTask(getActivity().getApplicationContext());
				break;
				
			case 6:
				startVerify();
				break;
				
			case 7:
				showVerifyError(error);
				break;
				
			case 16:
				dismissProgress();
				if (MtcDelegate.isPhoneAccount()) {
				    hideAccountPreferences();
                }
                else {
                    showLoggedOutState();
                }
				break;
			}
		}
		
		private void startVerify() {
			// The listener is removed so state changes during verification do not reach this
			// fragment.
			MtcDelegate.removeListener(this);
			Intent intent = new Intent(getActivity(), VerifyActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a VerifyActivity already in the task instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 2);
		}
		
		private void showVerifyError(int error) {
        	String message = getString(R.string.Please_check_the_network_and_try_again);
        	
        	// With network type -2 the generic network message is shown without looking at the
        	// error code.
        	if (MtcDelegate.getNetworkType() == -2) {
        		showErrorDialog(message);
        		return;
        	}
        	
        	switch (error) {
            case 2:
            	message = getString(R.string.Incorrect_verification_code);
            	break;
            case 3:
            case 4:
            	message = getString(R.string.Verification_code_expired_description);
            	break;
            case 5:
            	showServiceUnavailable();
            	return;
            // 57603 gets its own message; other codes not listed fall to default.
            case 57603:
            	message = getString(R.string.Password_error_description);
            	break;
            default:
            	// An unlisted code is appended only when the state is not 16: error 9 in state 1
            	// shows "Service temporarily unavailable (code:9)", while in state 16 the network
            	// message stays.
            	if (MtcDelegate.getState() != 16) {
            		message = getString(R.string.Service_temporarily_unavailable) + " (code:" + error + ")";
            	}
            	break;
            }
        	
        	showErrorDialog(message);
		}
		
		private void showErrorDialog(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	builder.setTitle(R.string.Verify_number_failed);
        	builder.setMessage(message);
        	builder.setPositiveButton(R.string.OK, null);
        	AlertDialog dialog = builder.create();
        	dialog.setCanceledOnTouchOutside(true);
        	dialog.show();
		}
		
		private void showServiceUnavailable() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.Service_unavailable);
			// Without a saved password the message names the retry wait: 1 minute picks the
			// singular plural form, 5 the plural one.
			if (!MtcDelegate.hasSavedPassword()) {
				int minutes = MtcDelegate.getRetryMinutes();
				String minuteString = getResources().getQuantityString(
						R.plurals.minute_format, minutes, String.valueOf(minutes));
				builder.setMessage(getString(R.string.Service_unavailable_description_format, minuteString));
			}
			else {
				builder.setMessage(R.string.Service_unavailable_description);
			}
			builder.setPositiveButton(R.string.OK, null);
			builder.setNegativeButton(R.string.Feedback, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getActivity(), FeedbackActivity.class);
					// The Feedback button opens FeedbackActivity with extra_login_step set to 4.
					intent.putExtra("extra_login_step", 4);
					startActivity(intent);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		
		private void dismissProgress() {
			// The null check lets onDestroy and state 16 both call this without a double dismiss.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
		private void refreshAccountState() {
		    if (MtcDelegate.isPhoneAccount()) {
                hideAccountPreferences();
		    }
		    else {
		        showLoggedOutState();
		    }
		}

        private void showLoggedOutState() {
            // Adding the entries back undoes hideAccountPreferences, so the two can alternate as
            // the account state changes.
            screen.addPreference(phoneAccountPref);
            phoneAccountPref.setSummary(MtcUeDb.Mtc_UeDbGetPhone());

            screen.addPreference(passwordPref);
            // A dot and the "Set password" title mark a password not yet set; otherwise the entry
            // offers a change.
            if (PasswordActivity.needsPasswordSet()) {
                passwordPref.setDotVisible(true);
                passwordPref.setTitle(R.string.Set_password);
            }
            else {
                passwordPref.setDotVisible(false);
                passwordPref.setTitle(R.string.Change_password);
            }
        }

        private void hideAccountPreferences() {
            // Entries are removed from the screen, not disabled, and the fields keep them for
            // showLoggedOutState to add back.
            screen.removePreference(phoneAccountPref);
            screen.removePreference(passwordPref);
        }

        @Override
        public void onNetworkChanged(int state, int error) {
        }

		@Override
		public void mtcNotified(String event, int obj, String param) {
		}

	}
	
}
