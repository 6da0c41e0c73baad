/*
 * Checks voice input and text-to-speech through the bridge under Robolectric. Input tests install
 * a recognition service and call startVoiceInput. They then drive the latest SpeechRecognizer
 * through its shadow and wait for ON_VOICE_END, ON_VOICE_ERROR or VOICE_INPUT_ERR, with the
 * matching toast. Speech tests read activity.tts, which stays null until non-blank text arrives,
 * and fire the engine's init listener by hand to show that text is held until init succeeds.
 */
package com.galletix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Voice input through the speech recognizer, and speech through TTS. */
public class VoiceTest extends AppTestBase {

    /** A speech recognition service on the device. */
    private void recognizerInstalled() {
        // Registers a service that answers RecognitionService.SERVICE_INTERFACE; without one, the
        // app reports voice input as unsupported, as a later test shows.
        ComponentName cn = new ComponentName("com.google.android.tts", "com.google.android.tts.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        // There are two candidates, and the tests expect only the first to reach the page.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text, "안녕")));
        return results;
    }

    @Test
    public void voiceInputSendsWhatTheRecognizerHeard() {
        recognizerInstalled();
        bridge.startVoiceInput();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer intent must ask for Korean.
        assertEquals("ko-KR", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(recognizer).triggerOnResults(heard("안녕하세요"));
        awaitMessage("ON_VOICE_END:안녕하세요", 2000);
    }

    @Test
    public void recognizerErrorIsNamedToThePage() {
        recognizerInstalled();
        bridge.startVoiceInput();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // ERROR_NO_MATCH reaches the page as a Korean sentence rather than as its number.
        awaitMessage("ON_VOICE_ERROR:말소리를 인식하지 못했어요", 2000);
    }

    @Test
    public void microphoneIsAskedWithCode1002AndADenialIsReported() {
        recognizerInstalled();
        // With RECORD_AUDIO denied, startVoiceInput asks for the permission instead of listening.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startVoiceInput();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, asked.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Robolectric does not deliver a permission answer itself, so the test passes the denial
        // in with the same request code.
        activity.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        awaitMessage("VOICE_INPUT_ERR:denied", 2000);
        assertEquals("마이크 권한이 필요합니다", ShadowToast.getTextOfLatestToast());

        // A second start asks again; this time a grant under code 1002 starts the recognizer, and
        // its result reaches the page as before.
        bridge.startVoiceInput();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("경로 안내"));
        awaitMessage("ON_VOICE_END:경로 안내", 2000);
    }

    @Test
    public void withoutARecognizerVoiceInputIsUnsupported() {
        // No recognition service is installed in this test.
        bridge.startVoiceInput();
        awaitMessage("VOICE_INPUT_ERR:unsupported", 2000);
        assertEquals("음성 입력을 지원하지 않습니다", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speechWaitsForTheEngineThenSpeaksAtOnceAndStops() {
        // The surrounding spaces are trimmed, as the assertion after init shows.
        bridge.speakTts("  안녕하세요 ");
        ShadowTextToSpeech engine = shadowOf(activity.tts);
        // Before onInit nothing is spoken; the text is held.
        assertNull("engine not ready yet", engine.getLastSpokenText());
        // A SUCCESS init releases the held text at once.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("안녕하세요", engine.getLastSpokenText());

        bridge.speakTts("연결되었습니다");
        assertEquals("연결되었습니다", engine.getLastSpokenText());
        // QUEUE_FLUSH makes a new utterance cut off the one playing.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        bridge.stopTts();
        assertTrue(engine.isStopped());
    }

    @Test
    public void engineTakesTheKoreanFemaleVoice() {
        Voice male = new Voice("ko-kr-x-kom-network", Locale.KOREA, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, true, Collections.emptySet());
        Voice female = new Voice("ko-KR-Standard-A female", Locale.KOREA, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        Voice english = new Voice("en-us-x-neural-female", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, true, Collections.emptySet());
        // The male voice has higher quality and the English voice is also female, and the female
        // one is added last. So getting it shows that locale and the voice name decide, not
        // quality or list order.
        ShadowTextToSpeech.addVoice(male);
        ShadowTextToSpeech.addVoice(english);
        ShadowTextToSpeech.addVoice(female);
        bridge.speakTts("안녕하세요");
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(female, shadowOf(activity.tts).getCurrentVoice());
    }

    @Test
    public void blankTextOrAFailedEngineSpeaksNothing() {
        // Blank text returns before the engine is even created.
        bridge.speakTts("   ");
        assertNull(activity.tts);
        bridge.speakTts("안녕하세요");
        // An ERROR init leaves the held text unspoken.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertNull(shadowOf(activity.tts).getLastSpokenText());
    }
}
