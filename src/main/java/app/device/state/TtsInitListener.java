/*
 * Sets pitch and speech rate on the shared text-to-speech engine held by Logger2 once it reports
 * successful start-up.
 */
package app.device.state;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Logger2.textToSpeech.setPitch(1.2f);
            Logger2.textToSpeech.setSpeechRate(0.80f);
        }
    }
}
