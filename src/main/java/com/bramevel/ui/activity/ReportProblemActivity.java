package com.bramevel.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.hotspot.Hotspot2;
import app.hotspot.HotspotSdk;
import com.telekom.premiumwifi.R;
import app.res.StringRes;
import app.hotspot.ui.location.FeedbackTextWatcher;
import app.location.ReportProblemSendListener;
import app.location.ReportProblemSubmitListener;
import app.location.ThemedBaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportProblemActivity extends ThemedBaseActivity {


	public boolean hasCheckedProblem = false;
	public EditText feedbackEditText;
	public TextView[] labelViews;
	public TextView descriptionView;
	public CheckBox[] checkBoxes;
	public Button submitButton;
	public Hotspot2 odetectItem;
	public boolean[] checkedStates; // to keep track of which check boxes are checked or unchecked
	public String[] hotspotProblems;
	/**
	 * Keys are checkbox indexes. Only 0 to 3 have names, matching the check1..check4 cases in
	 * onCheckboxClicked.
	 */
	public static Map<Integer,String> problemNames = new HashMap<>();
	public int problemCount;

	public TextWatcher feedbackTextWatcher = new FeedbackTextWatcher(this);

	/**
	 * True for null, empty or whitespace-only text (commons-lang3 StringUtils.isBlank, which the
	 * code called under an obfuscated name).
	 */
	public static boolean isBlank(CharSequence text) {
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				if (!Character.isWhitespace(text.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	public static EditText getFeedbackEditText(ReportProblemActivity activity) {
		return activity.feedbackEditText;
	}

	public static boolean[] getCheckedStates(ReportProblemActivity activity) {
		return activity.checkedStates;
	}

	public static String buildReportJson(ReportProblemActivity activity) {
		return activity.buildReportJson();
	}

	static {
		problemNames.put(0, "no_hotspot_here");
		problemNames.put(1, "hotspot_not_working");
		problemNames.put(2, "wrong_address");
		problemNames.put(3, "wrong_network_name");
	}

	/**
	 * Builds a snapshot of the hotspot's details, sent when the hotspot has no UID.
	 * 
	 * @return the snapshot object
	 */
	public final JSONObject buildSnapshotJson() {
		JSONObject jObjectNoContent = new JSONObject();

		try {
			// org.json drops a key whose value is null, so fields missing from odetectItem are
			// left out rather than sent as null. A non-finite coordinate makes put throw, and
			// later fields are skipped.
			jObjectNoContent.put("SSID", odetectItem.ssid);
			jObjectNoContent.put("Latitude", odetectItem.latitude);
			jObjectNoContent.put("Longitude", odetectItem.longitude);
			jObjectNoContent.put("Region", odetectItem.siteRegion);
			jObjectNoContent.put("Country", odetectItem.country);
			jObjectNoContent.put("State", odetectItem.state);
			jObjectNoContent.put("City", odetectItem.city);
			jObjectNoContent.put("SiteAddress", odetectItem.siteAddress);
			jObjectNoContent.put("SiteName", odetectItem.siteName);
			jObjectNoContent.put("SiteType", odetectItem.siteType);
			jObjectNoContent.put("MediaAccessType", odetectItem.mediaAccessType);
			jObjectNoContent.put("ProviderName", odetectItem.providerName);

		} catch (JSONException e) {
			// ignored; the object is returned as built so far
		}
		return jObjectNoContent;
	}

	/**
	 * Builds the problem report as a JSON array holding one report object.
	 * 
	 * @return the report as a string
	 */
	public final String buildReportJson() {
		JSONArray parentJArray = new JSONArray();
		JSONObject jObject = new JSONObject();
		JSONArray problems = new JSONArray();
		// Newlines become dots before trimming, so " hi\nthere\n" is sent as "hi.there.".
		String feedback = feedbackEditText.getText().toString().replace("\n", ".").trim();

		// Only indexes 0 to 3 can be set by onCheckboxClicked, so each checked index has an entry
		// in problemNames.
		for (int ii = 0; ii < checkedStates.length; ii++) {
			if (checkedStates[ii]) {
				problems.put(problemNames.get(ii));
			}
		}

		try {
			// When d_2.b accepts the uid, a single-space UID plus a snapshot is sent in place of
			// the real uid.
			if (isBlank(odetectItem.uid)) {
				jObject.put("UID", " ");
				jObject.put("Snapshot", buildSnapshotJson());
			} else {
				jObject.put("UID", odetectItem.uid);
			}

			jObject.put("ProblemType", problems);
			jObject.put("Feedback", feedback);
			jObject.put("Platform", "Android");
			jObject.put("Latitude", odetectItem.latitude);
			jObject.put("Longitude", odetectItem.longitude);
			jObject.put("InProcess", false);
			// A new random UUID is made on every call, so two builds of the same report never
			// share one.
			jObject.put("UUID", UUID.randomUUID().toString());
			// The report object is added last, so if any put above throws, the result is "[]".
			parentJArray.put(jObject);

		} catch (JSONException e) {
			// ignored; the report is returned as built so far
		}
		return parentJArray.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Without an intent there is no hotspot to report on, so the screen closes at once.
		if (intent == null) {
			finish();
			return;
		}
		/* sets the title */
		setTitle(StringRes.ls_report_problem);
		setTitleColor();
		setHomeAsUp(true);

		// hotspot handed over by the caller as JSON
		String jsonString = intent.getStringExtra("LSHOTSPOT");

		GsonBuilder builder = new GsonBuilder();
		Gson gson = builder.setPrettyPrinting().create();
		// Gson returns null when the extra is absent, which leaves odetectItem null.
		odetectItem = gson.fromJson(jsonString, Hotspot2.class);

		// get the string arrays with the titles
		Resources res = getResources();
		hotspotProblems = res.getStringArray(R.array.ls_hotspot_problems);

		// count of titles in resource string
		problemCount = hotspotProblems.length;

		// inflate the layout
		setContentView(R.layout.activity_hotspot_report_problem); /* R.layout.activity_hotspot_report_problem */
		
		/* initialize all arrays */
		labelViews = new TextView[problemCount];
		checkBoxes = new CheckBox[problemCount];
		checkedStates = new boolean[problemCount];
		for (int ii = 0; ii < problemCount; ii++) {
			labelViews[ii] = new TextView(this);
			checkBoxes[ii] = new CheckBox(this);
			checkedStates[ii] = false; // set all checked states to false
		}

		// later get checkbox and label views from array
		for (int ii = 0; ii < problemCount; ii++) {

			// View ids are 1-based while array indexes are 0-based: index 0 maps to "label1" and
			// "check1".
			String labelID = "label" + (ii + 1);
			String checkboxID = "check" + (ii + 1);

			/* get ids for each label and checkbox depending on number of titles */
			int tmpID_label = getResources().getIdentifier(labelID, "id", getPackageName());
			int tmpID_checkbox = getResources().getIdentifier(checkboxID, "id", getPackageName());
			/* get the views with these IDs */
			labelViews[ii] = (TextView) findViewById(tmpID_label);
			// getIdentifier returns 0 for a missing id, and findViewById then yields null for that
			// entry.
			checkBoxes[ii] = (CheckBox) findViewById(tmpID_checkbox);
		}

		/** set checkboxes images **/
		Resources resI = Resources.getSystem();
		String name = "btn_check_holo_light";
		String defType = "drawable";
		String defPackage = "android";
		// Resolves to 0 when the platform has no drawable with this name.
		int checkboxStyle = resI.getIdentifier(name, defType, defPackage);

		for (int i = 0; i < hotspotProblems.length; i++) {
			checkBoxes[i].setButtonDrawable(checkboxStyle);
		}

		feedbackEditText = (EditText) findViewById(R.id.feedback); /* R.id.feedback */
		descriptionView = (TextView) findViewById(R.id.description); /* R.id.description */
		// The format string takes the partner name as its single argument.
		descriptionView.setText(String.format(getString(StringRes.ls_message1), HotspotSdk.partnerName));

		feedbackEditText.addTextChangedListener(feedbackTextWatcher);
		// Must follow the feedbackEditText lookup, because initSubmitButton reads its text.
		initSubmitButton();
		// Set after initSubmitButton, so this listener replaces the one registered there.
		submitButton.setOnClickListener(new ReportProblemSubmitListener(this));
	}

	public void initSubmitButton() {
		submitButton = (Button) findViewById(R.id.submit); /* R.id.submit */
		// The button starts disabled only when d_2.b accepts the feedback text and no problem is
		// checked.
		if (isBlank(feedbackEditText.getText().toString()) && !hasCheckedProblem){
			submitButton.setEnabled(false);
		} else {
			submitButton.setEnabled(true);
		}
		
		submitButton.setOnClickListener(new ReportProblemSendListener(this));;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// checkbox views restore their own checked state, so copy it back into checkedStates
		hasCheckedProblem = false;
		for (int ii = 0; ii < problemCount; ii++) {
			checkedStates[ii] = checkBoxes[ii] != null && checkBoxes[ii].isChecked();
			if (checkedStates[ii]) {
				hasCheckedProblem = true;
			}
		}
		submitButton.setEnabled(hasCheckedProblem || !isBlank(feedbackEditText.getText().toString()));
	}

	/* Methods for checkboxes */
	public void onCheckboxClicked(View view) {
		boolean returnVal = ((CheckBox) view).isChecked();

		/* Check which checkbox was clicked */
		if (view.getId() == R.id.check1){ /* R.id.check1 */
			if (returnVal) {
				checkedStates[0] = true;
			} else {
				checkedStates[0] = false;
			}
		}
		else if (view.getId() == R.id.check2){  /* R.id.check2 */
			if (returnVal) {
				checkedStates[1] = true;
			} else {
				checkedStates[1] = false;
			}
		}
		else if (view.getId() == R.id.check3){ /* R.id.check3 */
			if (returnVal) {
				checkedStates[2] = true;
			} else {
				checkedStates[2] = false;
			}
		}
		else if (view.getId() == R.id.check4){  /* R.id.check4 */
			if (returnVal) {
				checkedStates[3] = true;
			} else {
				checkedStates[3] = false;
			}
		}

		/* check if a problem is checked to activate the submit button (hasCheckedProblem) */
		for (int i = 0; i < checkedStates.length; i++) {
			hasCheckedProblem = false;
			submitButton.setEnabled(!isBlank(feedbackEditText.getText().toString()));
			if (checkedStates[i]) {
				hasCheckedProblem = true;
				submitButton.setEnabled(true);
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
