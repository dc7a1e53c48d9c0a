package com.renberen.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.captcha.MathCaptchaGenerator;
import app.resources3.ResourceIds;
import auth.flt2.FLT2Authenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptchaActivityTest {

    /** Records the outcomes the captcha screen reports. */
    static final class Recorder implements OnCaptchaResultCallback {
        final List<CaptchaOutcome> outcomes = new ArrayList<>();

        @Override
        public void onCaptchaResult(CaptchaOutcome r) {
            outcomes.add(r);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    private final Recorder recorder = new Recorder();

    private CaptchaActivity start(int maxRetry) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptchaActivity.class)
                .putExtra(CaptchaActivity.networkNameExtra, "Hotel_Guest")
                .putExtra(CaptchaActivity.captchaResultExtra, recorder)
                .putExtra(CaptchaActivity.maxRetryExtra, maxRetry);
        return Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
    }

    private static void answer(CaptchaActivity a, String text) {
        a.inputField.setText(text);
        a.doneButton.performClick();
    }

    @Test
    public void showsAMathChallengeForTheNetworkAndAcceptsTheRightAnswer() {
        CaptchaActivity a = start(5);
        TextView description = a.findViewById(ResourceIds.text_description);
        assertTrue(description.getText().toString().contains("Hotel_Guest"));
        assertTrue(a.captcha.answer.matches("-?\\d+"));
        assertTrue(a.captcha.bitmap.getWidth() > 0);

        answer(a, a.captcha.answer);
        assertEquals(List.of(OnCaptchaResultCallback.CaptchaOutcome.SUCCESS), recorder.outcomes);
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongAnswersGetANewChallengeUntilTheLimitFails() {
        CaptchaActivity a = start(5);
        MathCaptchaGenerator first = a.captcha;
        answer(a, first.answer + "1");
        assertEquals(View.VISIBLE, a.errorText.getVisibility());
        assertNotSame(first, a.captcha);
        assertTrue(recorder.outcomes.isEmpty());
        assertFalse(a.isFinishing());

        // refresh draws another challenge
        MathCaptchaGenerator before = a.captcha;
        a.refreshButton.performClick();
        assertNotSame(before, a.captcha);

        for (int i = 0; i < 3; i++)
            answer(a, "x");
        assertEquals(List.of(OnCaptchaResultCallback.CaptchaOutcome.FAILED), recorder.outcomes);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aRetryLimitBelowFiveFailsOnceItIsReached() {
        CaptchaActivity a = start(3);
        answer(a, "x");
        answer(a, "x");
        assertEquals(List.of(OnCaptchaResultCallback.CaptchaOutcome.FAILED), recorder.outcomes);
        assertTrue(a.isFinishing());
    }

    @Test
    public void closingFailsAndWaitingFiveMinutesTimesOut() {
        CaptchaActivity closed = start(5);
        closed.closeButton.performClick();
        assertEquals(List.of(OnCaptchaResultCallback.CaptchaOutcome.FAILED), recorder.outcomes);
        assertTrue(closed.isFinishing());
        recorder.outcomes.clear();

        CaptchaActivity waiting = start(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(recorder.outcomes.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(1));
        assertEquals(List.of(OnCaptchaResultCallback.CaptchaOutcome.TIMEOUT), recorder.outcomes);
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void theEndOfTheFlt2AttemptClosesTheWindow() {
        CaptchaActivity a = start(5);
        FLT2Authenticator flt2 = new FLT2Authenticator(RuntimeEnvironment.getApplication());
        flt2.initialize();
        flt2.uninitialize();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
