package app.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dratetro.telekom.android.smartconnector.App;
import com.dratetro.telekom.android.smartconnector.TestWait;
import com.dratetro.telekom.android.smartconnector.activities.MainActivity;
import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;
import com.telekom.premiumwifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.diagnostics.PrefKey;
import app.validation.ValidatedField;
import app.validation.Validator;
import app.validation.custom.CustomValidation;
import app.validation.rule.regex.EmailRule;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountDataFragmentTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // a fresh process: no SDK singletons from earlier tests
        SdkTestState.reset();
        TestWait.freshProcess();
        StubServer.start();
        PrefKey.GTC_CONFIRMED.setValue(app, true);
    }

    @After
    public void tearDown() {
        // the SDK keeps its state in static fields: leave it not activated for the next tests
        if (SolleVel.sApplicationPref != null)
            SolleVel.sApplicationPref.activatedState = 0;
    }

    private AccountDataFragment openMyData() {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("Fragment", MainActivity.Section.ACCOUNT_DATA.ordinal());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AccountDataFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void notActivatedTheEmailFormRefusesBadAddressesAndRequestsTheMail() throws Exception {
        AccountDataFragment f = openMyData();
        assertEquals(View.VISIBLE, f.emailLayout.getVisibility());
        assertEquals(View.GONE, f.usernameField.getVisibility());

        for (String bad : new String[] {"", "user.example.org", "user@", "a b@example.org"}) {
            f.emailLayout.getEditText().setText(bad);
            f.sendButton.performClick();
            assertEquals(bad, app.getString(R.string.accdata_email_invalid), String.valueOf(f.emailLayout.getError()));
            assertTrue(f.sendButton.isEnabled());
        }

        f.emailLayout.getEditText().setText("user@example.org");
        f.sendButton.performClick();
        assertNull(f.emailLayout.getError());
        assertTrue(TestWait.until(() -> f.emailLayout.getHelperText() != null, 10_000));
        assertEquals(app.getString(R.string.accdata_email_sent), f.emailLayout.getHelperText().toString());
        assertTrue(f.sendButton.isEnabled());
    }

    @Test
    public void aFailedCustomRuleShowsItsMessageOnTheField() throws Exception {
        AccountDataFragment f = openMyData();
        f.emailLayout.getEditText().setText("user@example.org");
        ValidatedField field = new ValidatedField(f.emailLayout);
        field.rules.add(new EmailRule(R.string.accdata_email_invalid));
        CustomValidation companyOnly = new CustomValidation() {
            @Override
            public boolean validate(Object data) {
                return String.valueOf(data).endsWith("@example.com");
            }
        };
        companyOnly.errorMessage = "Use your company address";
        field.customRules.add(companyOnly);

        Validator.create(app).validate(field);
        assertEquals("Use your company address", String.valueOf(f.emailLayout.getError()));
    }

    @Test
    public void activatedShowsTheInflightAccountFromTheServerAndCopiesOnTap() throws Exception {
        // an activated SDK, as a finished activation leaves it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("activated_state", 2).commit();
        SolleVel.initialize("smc-test-key", app);
        PrefKey.ACA_TOKEN.setValue(app, "mydata0001");

        AccountDataFragment f = openMyData();
        assertEquals(View.GONE, f.emailLayout.getVisibility());
        assertTrue(TestWait.until(() -> f.passwordField.getText().length() > 0, 10_000));
        String user = f.passwordField.getText().toString();
        assertTrue(user, user.startsWith("if-"));
        assertEquals(user, PrefKey.INFLIGHT_USER.getStringValue(app));

        f.passwordField.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(user, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
