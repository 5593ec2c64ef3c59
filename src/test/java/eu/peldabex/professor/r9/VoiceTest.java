/*
 * Drives the native message bridge through SupportLibReflectionUtil.post. post delivers a JSON
 * message as if it came from a given origin and frame, and returns a list that collects the
 * replies as JSON strings. That list keeps growing as later replies arrive, so it is read again
 * after idling. Setup registers a speech recognition service and grants RECORD_AUDIO. The tests
 * then fire recognizer callbacks through the Robolectric shadow and use idle to advance the main
 * looper's clock to delayed steps. said flattens replies into short words such as listening,
 * partial:text or error/CODE. Each start or speak is preceded by a tap, because the bridge
 * requires a fresh user gesture.
 */
package eu.peldabex.professor.r9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private ActivityController<MainActivity> controller;
    private WebView web;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = Screen.webView(controller.get());
        // A resolvable RecognitionService makes speech recognition available. Removing it later
        // produces RECOGNIZER_UNAVAILABLE.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "Recognizer";
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void speechRecognitionPostsListeningPartialFinalAndStopped() {
        List<String> replies = startVoice("pt-BR");
        // A language the shell accepts, such as pt-BR, goes into EXTRA_LANGUAGE unchanged.
        assertEquals("pt-BR", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(heard("olá"));
        recognizer().triggerOnResults(heard("olá mundo"));
        // stopVoice does not report stopped at once. Nothing has arrived after 1.7 s, and the
        // stopped reply appears 100 ms later.
        send("{\"op\":\"stopVoice\"}");
        idle(1_700);
        assertEquals("listening partial:olá final:olá mundo", said(replies));
        idle(100);
        assertEquals("listening partial:olá final:olá mundo stopped", said(replies));
    }

    @Test
    public void speechRecognitionRules() {
        startVoice("fr-FR");
        // fr-FR is not accepted and falls back to pt-PT.
        assertEquals("pt-PT", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        List<String> empty = startVoice("en-US");
        // A no-match error, then two empty results with a 250 ms pause between rounds. After these
        // three empty rounds the session ends, and its only reply is stopped.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle(250);
        recognizer().triggerOnResults(heard(""));
        idle(250);
        recognizer().triggerOnResults(heard(""));
        assertEquals("more than two empty rounds stop", "stopped", said(empty));

        List<String> capped = startVoice("es-ES");
        // Without any speech the session runs until a 180 s cap, and stopped is posted 1.8 s after
        // that.
        idle(180_000);
        idle(1_800);
        assertEquals("stopped", said(capped));

        shadowOf(controller.get().getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        List<String> asked = startVoice("pt-PT");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The activity is paused while the permission is being asked for. The denial still comes
        // back to this request as an error rather than as stopped.
        controller.pause();
        Screen.answerMicrophone(controller.get(), false);
        assertEquals("error/MICROPHONE_PERMISSION_DENIED", said(asked));
        // After a grant through the dialog, the start goes ahead and reports listening.
        List<String> granted = startVoice("pt-PT");
        Screen.answerMicrophone(controller.get(), true);
        recognizer().triggerOnReadyForSpeech(new Bundle());
        assertEquals("listening", said(granted));

        shadowOf(controller.get().getPackageManager()).removeResolveInfosForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), "com.example.speech");
        assertEquals("error/RECOGNIZER_UNAVAILABLE", said(startVoice("pt-PT")));
    }

    @Test
    public void textToSpeechSpeaksInChunksAndStops() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pt-PT"));
        // The text is 10 characters longer than the engine limit. The expected split leaves 11
        // characters in the second chunk, so the first chunk is one character below
        // getMaxSpeechInputLength.
        String text = "a".repeat(TextToSpeech.getMaxSpeechInputLength() + 10);
        List<String> replies = speak(text);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech waits for onInit, and chunks are queued only after SUCCESS.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of(text.substring(0, text.length() - 11), text.substring(text.length() - 11)), engine.getSpokenTextList());
        // The queue mode reflects the last call, so later chunks are added to the queue rather
        // than flushing it.
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        assertEquals("speaking", said(replies));
        List<String> again = speak("Olá");
        // The same engine instance, read once above, receives the new text. Its single chunk
        // flushes whatever was still queued.
        assertEquals("the first chunk flushes the queue", TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        assertEquals("speaking", said(again));
        send("{\"op\":\"stopSpeech\"}");
        assertTrue(engine.isStopped());
    }

    @Test
    public void textToSpeechRules() {
        // Empty text and 12,001 characters of text are both rejected with SPEECH_TEXT_INVALID.
        assertEquals("error/SPEECH_TEXT_INVALID", said(speak("")));
        assertEquals("error/SPEECH_TEXT_INVALID", said(speak("a".repeat(12_001))));
        List<String> failed = speak("Olá");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("error/TTS_UNAVAILABLE", said(failed));

        // A new activity gets its own engine. pt-PT is never marked available in this test, so
        // SUCCESS still ends in TTS_LANGUAGE_NOT_INSTALLED.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = Screen.webView(controller.get());
        List<String> missing = speak("Olá");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("error/TTS_LANGUAGE_NOT_INSTALLED", said(missing));
    }

    @Test
    public void bridgeRules() {
        // Without a preceding tap, startVoice is refused.
        assertEquals("error/USER_GESTURE_REQUIRED", said(send("{\"op\":\"startVoice\",\"id\":\"r1\"}")));
        tap();
        send("{\"op\":\"startVoice\",\"id\":\"r1\"}");
        // The first start used up the tap, so a second start needs another one.
        assertEquals("one tap allows one start", "error/USER_GESTURE_REQUIRED", said(send("{\"op\":\"startVoice\",\"id\":\"r1\"}")));
        tap();
        // An id containing a space gets no reply at all.
        assertEquals("a bad id gets no reply", "", said(send("{\"op\":\"speak\",\"id\":\"bad id\",\"text\":\"x\"}")));

        String start = "{\"op\":\"startVoice\",\"id\":\"r1\"}";
        tap();
        // A message from another origin, or from a subframe of the own origin, gets no reply.
        assertEquals("", said(SupportLibReflectionUtil.post(web, "PeldabexProfessorNative", "https://other.example", true, start)));
        assertEquals("", said(SupportLibReflectionUtil.post(web, "PeldabexProfessorNative", "https://professor.example", false, start)));
        // A message sent while the WebView shows a page other than the app pages gets no reply
        // either. APP is loaded again afterwards.
        web.loadUrl("https://professor.example/other.html");
        assertEquals("", said(send(start)));
        web.loadUrl(ShellTest.APP);

        List<String> paused = startVoice("pt-PT");
        // Pausing the activity stops a running session.
        controller.pause();
        assertEquals("stopped", said(paused));
        controller.resume();

        // A session is dropped silently when the tab changes, or when a page starts loading.
        // Neither session replies at all, not even stopped after the 180 s cap.
        List<String> tabbed = startVoice("pt-PT");
        Screen.textView(controller.get(), 4).performClick();
        List<String> paged = startVoice("pt-PT");
        shadowOf(web).getWebViewClient().onPageStarted(web, ShellTest.APP, null);
        recognizer().triggerOnReadyForSpeech(new Bundle());
        idle(180_000);
        assertEquals("", said(tabbed) + said(paged));

        controller.pause().stop().destroy();
        // After destroy, the bridge answers nothing, whether the message is stopVoice or a new
        // start.
        assertEquals("", said(send("{\"op\":\"stopVoice\"}")) + said(startVoice("pt-PT")));
    }

    private void tap() {
        // An ACTION_UP touch on the WebView counts as the user gesture.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private List<String> send(String message) {
        return SupportLibReflectionUtil.post(web, "PeldabexProfessorNative", "https://professor.example", true, message);
    }

    private List<String> startVoice(String language) {
        tap();
        List<String> replies = send("{\"op\":\"startVoice\",\"id\":\"r-7\",\"language\":\"" + language + "\"}");
        // Runs the work already posted for the start without moving the clock, so the recognizer
        // exists before the test drives it.
        idle(0);
        return replies;
    }

    private List<String> speak(String text) {
        tap();
        return send("{\"op\":\"speak\",\"id\":\"s-1\",\"language\":\"pt-PT\",\"text\":\"" + text + "\"}");
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Always returns the most recently created recognizer.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return results;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The replies, each as type, type/code or type:text, after checking that each carries the request's id. */
    private static String said(List<String> replies) {
        List<String> parts = new ArrayList<>();
        try {
            for (String reply : replies) {
                JSONObject body = new JSONObject(reply);
                // Replies without an id are allowed. An id that is present has to be one of the
                // two that these helpers send.
                if (body.has("id")) assertTrue(body.getString("id").matches("r-7|s-1"));
                String code = body.optString("code"), text = body.optString("text");
                // For example, type error with code TTS_UNAVAILABLE becomes error/TTS_UNAVAILABLE,
                // and type partial with text olá becomes partial:olá.
                parts.add(body.getString("type") + (code.isEmpty() ? "" : "/" + code) + (text.isEmpty() ? "" : ":" + text));
            }
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
        // An empty list gives an empty string, which the tests use to mean no reply.
        return String.join(" ", parts);
    }
}
