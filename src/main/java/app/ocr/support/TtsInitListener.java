package app.ocr.support;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.galletix.obd.MainActivity;

/**
 * On a successful engine start: applies the Korean voice, marks TTS ready and speaks the phrase
 * kept while the engine was starting.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TtsInitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Log.w("ECO_OBD", "TTS init failed: " + status);
            return;
        }
        MainActivity.applyKoreanFemaleVoice(activity.tts);
        activity.ttsReady = true;
        String pending;
        synchronized (activity.ttsLock) {
            pending = activity.pendingSpeech;
            activity.pendingSpeech = null;
        }
        if (pending != null) activity.speakEcoTts(pending);
    }
}
