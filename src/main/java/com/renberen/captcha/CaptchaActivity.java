/*
 * Shows a math captcha, checks the typed answer and reports one outcome (SUCCESS, FAILED or
 * TIMEOUT) to a Parcelable callback taken from the launching intent before finishing. onCreate
 * finds the views, reads the network name, callback, retry limit and logger from the extras, draws
 * the first challenge, wires the listeners, starts a five-minute timer and registers a local
 * broadcast receiver that finishes the activity. onDestroy cancels the timer and unregisters that
 * receiver. The static methods take the activity as an argument and expose its fields and actions,
 * while submitAnswer does the checking and the attempt counting.
 */
package com.renberen.captcha;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renberen.log.Logger;

import com.telekom.premiumwifi.R;
import app.resources3.ResourceIds;
import app.resources3.StringResources;
import app.captcha.CaptchaBase;
import app.captcha.CloseClickListener;
import app.captcha.MathCaptchaGenerator;
import app.captcha.RefreshClickListener;
import app.captcha.SubmitClickListener;
import app.captcha.SubmitEditorActionListener;

public class CaptchaActivity extends Activity {
	/**
	 * Only used as the default for maxRetry when the intent has no retry extra.
	 */
	public int maxAttempts = 5;
	/**
	 * Starts at 1 and is raised by submitAnswer for each wrong answer that is still within
	 * maxRetry.
	 */
	public int attemptCount = 1;
	public MathCaptchaGenerator captcha;
	
	public ImageView captchaImage, doneButton, closeButton, refreshButton;
	public TextView errorText;
	public EditText inputField;
	
	public static String captchaResultExtra = "com.renberen.captcha.EXTRA_CAPTCHA_RESULT";
	public static String loggerExtra = "com.renberen.captcha.EXTRA_LOGGER";
	public static String networkNameExtra = "com.renberen.captcha.EXTRA_NETWORKNAME";
	public static String maxRetryExtra = "com.renberen.captcha.EXTRA_MAXRETRY";
	
	public CaptchaTimer timer;
	public Logger logger;
	public int maxRetry;

	// closes the window when the FLT2 attempt ends (FLT2Authenticator, CaptchaDisplayState)
	public final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	public void onBackPressed() {
		// back press is ignored while the captcha is shown
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.captcha_view);

		captchaImage = (ImageView) findViewById(ResourceIds.imageView1);
		doneButton = (ImageView) findViewById(ResourceIds.buttonDone);
		closeButton = (ImageView) findViewById(ResourceIds.buttonClose);
		errorText = (TextView) findViewById(ResourceIds.errorTextView);
		inputField = (EditText) findViewById(ResourceIds.inputTextView1);
		refreshButton = (ImageView) findViewById(ResourceIds.buttonRefresh);
		
		refreshButton.setOnClickListener(new RefreshClickListener(this));
		
		setTitle(StringResources.captcha);
		
		Intent i = getIntent();
		String networkName = i.getStringExtra(networkNameExtra);
		TextView description = (TextView) findViewById(ResourceIds.text_description);
		String descriptionText = getString(StringResources.captcha_description);
		// A missing network name becomes an empty string, so the format placeholder never shows
		// the text null.
		descriptionText = String.format(descriptionText, networkName == null ? "" : networkName);
		description.setText(descriptionText);
		
		// result callback from intent
		OnCaptchaResultCallback cb = i.getParcelableExtra(captchaResultExtra);
		maxRetry = i.getIntExtra(maxRetryExtra, maxAttempts);
		
		logger = i.getParcelableExtra(loggerExtra);
		// The same logger is stored in a static field of CaptchaBase, which is shared across
		// instances.
		CaptchaBase.logger = logger;
		
		generateCaptcha();

		inputField.setOnEditorActionListener(new SubmitEditorActionListener(this, cb));
		
		closeButton.setOnClickListener(new CloseClickListener(this, cb));
		
		doneButton.setOnClickListener(new SubmitClickListener(this, cb));
		
		// Runs for 300000 ms and ticks every 20000 ms; onTick is empty, so only onFinish has an
		// effect.
		timer = new CaptchaTimer(5 * 60 * 1000, 20 * 1000, cb);
		timer.start();
		// Any broadcast with this action finishes the activity, whatever its extras.
		LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter("com.renberen.DISMISS_CAPTCHA"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		log(logger, "onDestroy");
		// Cancelling stops onFinish from reporting TIMEOUT after the activity is gone.
		timer.cancel();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
	}

	
	public class CaptchaTimer extends CountDownTimer {
		
		public OnCaptchaResultCallback callback;
		
		public CaptchaTimer(long millisInFuture, long countDownInterval, OnCaptchaResultCallback c) {
			super(millisInFuture, countDownInterval);
			callback = c;
		}

		@Override
		public void onFinish() {
			// The callback is null when the intent carried no result extra.
			if (callback != null)
				callback.onCaptchaResult(OnCaptchaResultCallback.CaptchaOutcome.TIMEOUT);
			log(logger, "captcha timeout, finishing activity");
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
	}
	
	public final void generateCaptcha() {
		// Each call replaces the challenge, so a previously typed answer is checked against the
		// new one.
		captcha = new MathCaptchaGenerator(300, 100, MathCaptchaGenerator.ChallengeType.PLUS_MINUS);
		captchaImage.setImageBitmap(captcha.bitmap);

		// The image is shown at twice its bitmap size, e.g. 300 by 100 becomes 600 by 200 pixels.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(captcha.width * 2, captcha.height * 2);
		layoutParams.gravity = Gravity.CENTER;
		captchaImage.setLayoutParams(layoutParams);
	}

	public final void log(Logger logger, String msg) {
		// A null logger drops the message silently.
		if (logger != null)
			logger.info(msg);
	}

	// checks the typed answer; a wrong one within the retry limit gets a new challenge
	public static void submitAnswer(CaptchaActivity activity, OnCaptchaResultCallback callback) {
		String answer = activity.inputField.getText().toString();
		// An exact String.equals comparison, so surrounding spaces or any other extra characters
		// make the answer wrong.
		boolean correct = answer.equals(activity.captcha.answer);
		activity.log(activity.logger, "user input answer is " + answer);
		if (!correct && activity.attemptCount <= activity.maxRetry) {
			activity.errorText.setVisibility(View.VISIBLE);
			activity.generateCaptcha();
			activity.attemptCount++;
		}
		OnCaptchaResultCallback.CaptchaOutcome outcome = null;
		if (correct) {
			activity.log(activity.logger, "captcha success");
			// Cancelling the timer keeps it from later sending a second outcome, TIMEOUT.
			activity.timer.cancel();
			outcome = OnCaptchaResultCallback.CaptchaOutcome.SUCCESS;
		} else if (activity.attemptCount >= activity.maxRetry) {
			activity.log(activity.logger, "captcha failed after max attempts");
			activity.timer.cancel();
			outcome = OnCaptchaResultCallback.CaptchaOutcome.FAILED;
		}
		if (outcome != null) {
			// Hides the error text before the result is delivered and the activity finishes.
			activity.errorText.setVisibility(View.INVISIBLE);
			if (callback != null)
				callback.onCaptchaResult(outcome);
			activity.finish();
		}
	}

	public static void hideKeyboard(CaptchaActivity activity) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(activity.inputField.getWindowToken(), 0);
	}

	public static void refreshCaptcha(CaptchaActivity activity) {
		activity.generateCaptcha();
	}

	public static void writeLog(CaptchaActivity activity, Logger logger, String msg) {
		activity.log(logger, msg);
	}

	public static EditText getInputField(CaptchaActivity activity) {
		return activity.inputField;
	}

	public static Logger getLogger(CaptchaActivity activity) {
		return activity.logger;
	}

	public static CaptchaTimer getTimer(CaptchaActivity activity) {
		return activity.timer;
	}
	
}
