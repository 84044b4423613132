/*
 * Runs the help screen shown when a verification code has not arrived, in two steps. Step 1 offers
 * changing the number or getting the code by voice call; step 2 shows the voice section with a
 * "verify later" button and a feedback button. The intent's extras choose the starting step,
 * whether changing the number needs a log-out confirmation, and the countdown before a voice call
 * may be requested. Choices end the screen with RESULT_OK and an extra naming the request, either
 * a voice call or a number change. A static handler counts the voice button down one second at a
 * time until onDestroy removes its messages.
 */
package com.cyvabex.login;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvabex.app.JApplication;
import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.appstate.NumberFormatter;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.model.CountryManager;
import com.cyvabex.res.R;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.settings.FeedbackActivity;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.widget.HeightAnimation;

public class VerifyHelpActivity extends BaseActionBarActivity {
	
	private TextView verifyNumberText;
	private TextView countryText;
	private TextView numberText;
	private TextView byVoiceText;
	private Button positiveButton;
	private Button negativeButton;
	private View voiceSection;
	private Button receiveByVoiceButton;
	
	private boolean verifyLater;
	private int step;
	private boolean voiceSectionPending;

	@Override
	@TargetApi(14)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_help);
		
		verifyNumberText = (TextView) findViewById(R.id.tv_verify_number);
		countryText = (TextView) findViewById(R.id.tv_country);
		numberText = (TextView) findViewById(R.id.tv_number);
		byVoiceText = (TextView) findViewById(R.id.tv_by_voice);
		positiveButton = (Button) findViewById(R.id.btn_positive);
		negativeButton = (Button) findViewById(R.id.btn_negative);
		voiceSection = findViewById(R.id.section_by_voice);
		receiveByVoiceButton = (Button) findViewById(R.id.btn_receive_by_voice);
		
		String rawNumber = MtcUeDb.Mtc_UeDbGetPhone();
		String code = MtcProfDb.Mtc_ProfDbGetCountryCode();
		String iso = CountryManager.getIsoCodeForDialCode(VerifyHelpActivity.this, code);
		// Skips the dial code plus one leading character; e.g. a stored "+861234" with code "86"
		// gives substring(3) = "1234".
		String nationalNumber = rawNumber.substring(code.length() + 1);
		String countryName = CountryManager.getCountryDisplayName(VerifyHelpActivity.this, iso);
		numberText.setText(NumberFormatter.formatNumber(iso, nationalNumber));
		countryText.setText("("+ countryName + ") +" +code);
		
		verifyLater = getIntent().getBooleanExtra("extra_verify_later", false);
		int countdown = getIntent().getIntExtra("extra_count_down", 0);
		// Starts the countdown on the voice button; a countdown of 0 or less enables the button at
		// once.
		countdownHandler.obtainMessage(256, countdown, 0, receiveByVoiceButton).sendToTarget();
		
		boolean receiveByVoice = getIntent().getBooleanExtra("extra_receive_by_voice", false);
		if (receiveByVoice) {
			// setStep(2) restyles the screen for the voice step, while setStep(1) only records the
			// step, since the layout starts in step 1.
			setStep(2);
			voiceSection.setVisibility(View.VISIBLE);
		} else {
			setStep(1);
		}
		
		AppUtils.setupToolbarWithTitle(this, getString(R.string.Didnt_receive_code));
		// Runs after setStep because the raised style of the positive button applies only in step
		// 1.
		applyButtonStyles();
	}
	
	@Override
	protected void onDestroy() {
		// The static handler's ticks hold this screen's voice button, so they end with the screen.
		countdownHandler.removeMessages(256, receiveByVoiceButton);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Home also falls through to the superclass handling.
		return super.onOptionsItemSelected(item);
	}
	
	public void onPositiveClick(View v) {
		if (step == 1) {
			// When verifying later, changing the number needs a log-out, so the user confirms in a
			// dialog before the result is returned.
			if (verifyLater) {
				showChangeNumberDialog();
			} else {
				returnChangeNumberResult();
			}
		} else if (step == 2) {
			finish();
		}
	}
	
	public void onNegativeClick(View v) {
		if (step == 1) {
			showVoiceSection();
		} else if (step == 2) {
			openFeedback();
		}
	}
	
	public void onReceiveByVoice(View v) {
		// A request made too soon after the last one is refused, with a dialog telling how many
		// minutes to wait.
		if (MtcDelegate.canRequestAuthCode()) {
			returnReceiveByVoiceResult();
		} else {
			showTooFrequentDialog();
		}
	}
	
	private void openFeedback() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		intent.putExtra("extra_login_step", 2);
		startActivity(intent);
	}

	private void showVoiceSection() {
		// Once at step 2 or later, or while the switch is pending, taps are ignored so the section
		// is not switched and animated again.
		if (step >= 2 || voiceSectionPending) {
			return;
		}
		// The step only changes after the 300 ms delay, so this flag blocks a second tap that
		// arrives before then.
		voiceSectionPending = true;
		
		// Show voice section
		negativeButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				setStep(2);
				HeightAnimation animation = new HeightAnimation(voiceSection, 300);
				voiceSection.setAnimation(animation);
				animation.start();
			}
		}, 300L);
	}
	
	private void returnReceiveByVoiceResult() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("extra_receive_by_voice", true);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	private void returnChangeNumberResult() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("extra_change_number", true);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void showChangeNumberDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.Change_number);
		builder.setMessage(R.string.Please_log_out_description);

		builder.setPositiveButton(R.string.Log_out, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				returnChangeNumberResult();
			}
		});

		builder.setNegativeButton(R.string.Cancel, null);

		Dialog dialog = builder.create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Only step 2 changes the views: the number texts become disabled and both buttons get the
	 * step 2 labels and look. Any other value just records the step, which decides what the click
	 * handlers do.
	 */
	private void setStep(int num) {
		switch (num) {
		case 2:
			verifyNumberText.setEnabled(false);
			countryText.setEnabled(false);
			numberText.setEnabled(false);
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(R.string.Verify_later);
			positiveButton.setBackgroundDrawable(ThemeHelper.createVerifyHelpButtonBackground());
			positiveButton.setTextColor(getResources().getColor(R.color.verify_help_white_text_color));
			
			negativeButton.setText(R.string.Feedback);
			byVoiceText.setText(getString(R.string.Call_me_with_the_verification_code));
			break;
		default:
			break;
		}
		step = num;
	}
	
	private static final Handler countdownHandler = new CountdownHandler();
	
	private static class CountdownHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 256:
				int countdown = msg.arg1;
				Button button = (Button) msg.obj;
				// Each tick with a positive count shows the remaining seconds on the disabled
				// button, then posts the next tick one second later with the count minus one. For
				// example, 3 shows 3, 2 and 1, and after three seconds the button is enabled with
				// its plain label.
				if (countdown > 0) {
					button.setEnabled(false);
					button.setText(JApplication.instance.getString(R.string.Receive_call_format, String.valueOf(countdown)));
					Message nextMsg = countdownHandler.obtainMessage(256, countdown - 1, 0, button);
					countdownHandler.sendMessageDelayed(nextMsg, 1000L);
				} else {
					button.setEnabled(true);
					button.setText(R.string.Receive_call);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void showTooFrequentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.Try_again_later);
	
		int retryMinutes = MtcDelegate.getRetryMinutes();
		// The plural form is picked by the minute count, e.g. 1 minute versus 5 minutes.
		String formattedMin = getResources().getQuantityString(R.plurals.minute_format, retryMinutes, String.valueOf(retryMinutes));
		builder.setMessage(getString(R.string.Too_frequent_description_format, formattedMin));
	
		builder.setPositiveButton(R.string.OK, null);
	
		AlertDialog dialog = builder.create();
	
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private void applyButtonStyles() {
		if (step == 1) {
			positiveButton.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
		}
		negativeButton.setBackgroundDrawable(ThemeHelper.createVerifyHelpButtonBackground());
		receiveByVoiceButton.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
		countryText.setTextColor(ThemeHelper.getTintColorStateList());
		numberText.setTextColor(ThemeHelper.getTintColorStateList());
	}
}
