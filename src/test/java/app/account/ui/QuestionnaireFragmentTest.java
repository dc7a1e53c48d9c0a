package app.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import org.robolectric.RuntimeEnvironment;

import com.dratetro.telekom.android.smartconnector.App;
import com.dratetro.telekom.android.smartconnector.TestWait;
import com.dratetro.telekom.android.smartconnector.activities.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telekom.premiumwifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.diagnostics.PrefKey;
import stubs.server.AppServices;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireFragmentTest {

    @org.junit.Before
    public void freshProcess() {
        TestWait.freshProcess();
    }

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void submitSendsTheAnswersAndTheLogThenGoesBack() throws Exception {
        StubServer.start();
        AppServices.lastFeedback = null;
        int logsBefore = AppServices.logsReceived.get();
        PrefKey.GTC_CONFIRMED.setValue(app, true);
        PrefKey.ACA_TOKEN.setValue(app, "feedback0001");
        // the zipped log the SDK leaves in the app's external files
        File zip = new File(ContextCompat.getExternalFilesDirs(app, null)[0], "Logs.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("netclient.txt"));
            out.write("log line\n".getBytes());
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("Fragment", MainActivity.Section.ACCOUNT_DATA.ordinal()))
                .setup().get();
        activity.showFragment(MainActivity.Section.FEEDBACK, true);
        shadowOf(Looper.getMainLooper()).idle();
        QuestionnaireFragment2 f = (QuestionnaireFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        String[] questions = app.getResources().getStringArray(R.array.questionnaire_feedback);
        assertTrue(TestWait.until(() -> f.questionList.getChildCount() == questions.length, 5000));
        assertFalse(f.submitButton.isEnabled());

        // answer the first question with its second choice, the others with their first
        for (int i = 0; i < questions.length; i++) {
            RadioGroup answers = f.questionList.getChildAt(i).findViewById(R.id.answers);
            ((RadioButton) answers.getChildAt(i == 0 ? 1 : 0)).setChecked(true);
        }
        assertTrue(f.submitButton.isEnabled());
        f.submitButton.performClick();
        assertFalse(f.submitButton.isEnabled());

        assertTrue(TestWait.until(() -> AppServices.lastFeedback != null, 10_000));
        JsonArray sent = AppServices.lastFeedback.getAsJsonArray("questions");
        assertEquals(questions.length, sent.size());
        JsonObject first = sent.get(0).getAsJsonObject();
        assertEquals(questions[0], first.get("question").getAsString());
        assertEquals(1, first.getAsJsonObject("answer").get("id").getAsInt());

        assertTrue(TestWait.until(() -> AppServices.logsReceived.get() > logsBefore, 10_000));
        assertTrue(TestWait.until(() -> com.dratetro.telekom.android.smartconnector.activities.MainActivityTest
                .findInWindows(activity, app.getString(R.string.msg_log_sent_success)) != null, 5000));
        // back to My data after the snackbars
        TestWait.until(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof QuestionnaireFragment2), 5000);
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof QuestionnaireFragment2);
    }
}
