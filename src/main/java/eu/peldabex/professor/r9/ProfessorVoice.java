/*
 * Exposes speech recognition and text-to-speech to pages in the WebView through a web message
 * listener named PeldabexProfessorNative. The page posts JSON operations, and starting voice or
 * speech needs a user gesture. Each accepted request cancels the one before, then keeps the reply
 * proxy and request id, which emit uses to send back JSON events with id, type, code and text. A
 * generation counter, bumped by cancel and captured by each session, makes callbacks and delayed
 * tasks from older sessions do nothing. The host activity must forward permission results to
 * onPermissionResult and call pause and close from its lifecycle.
 */
package eu.peldabex.professor.r9;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class ProfessorVoice {
    /**
     * Request code that onPermissionResult matches against.
     */
    private static final int REQUEST_VOICE = 1101;
    private final Activity activity;
    private final WebView web;
    private final BooleanSupplier consumeGesture;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    private TextToSpeech speaker;
    /**
     * Proxy for the current request; while null, emit sends nothing.
     */
    private JavaScriptReplyProxy reply;
    private String requestId = "", language = "pt-PT";
    private boolean listening, closed, speakerReady, permissionPending;
    /**
     * emptyResults counts consecutive rounds without text, shared by empty results and no-match or
     * timeout errors.
     */
    private int emptyResults, generation;

    ProfessorVoice(Activity activity, WebView web, BooleanSupplier consumeGesture) {
        this.activity = activity;
        this.web = web;
        this.consumeGesture = consumeGesture;
    }

    /**
     * Only the path is compared, so a query or fragment does not change the outcome.
     */
    static boolean trustedPage(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return trustedOrigin(uri) && ("/professor-companion.html".equals(uri.getPath())
                || "/professor-studio.html".equals(uri.getPath())
                || "/professor-app.html".equals(uri.getPath())
                || "/professor-studio-app.html".equals(uri.getPath()));
    }

    /**
     * A port of -1 means the URL names no port; any user-info part is refused.
     */
    static boolean trustedOrigin(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "professor.example".equals(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    void attach() {
        // On WebViews without this feature no listener is added, and the page gets no bridge.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(web, "PeldabexProfessorNative",
                Collections.singleton("https://professor.example"), (view, message, origin, main, proxy) -> {
            // Messages from subframes, other origins or pages outside the four allowed paths are
            // ignored.
            if (closed || !main || !trustedOrigin(origin) || !trustedPage(view.getUrl())) return;
            String data = message.getData();
            if (data == null || data.length() > 14000) return;
            try {
                JSONObject body = new JSONObject(data);
                String operation = body.optString("op");
                // Stop operations need no gesture and leave the current reply and request id in
                // place.
                if ("stopVoice".equals(operation)) {
                    stop();
                    return;
                }
                if ("stopSpeech".equals(operation)) {
                    if (speaker != null) speaker.stop();
                    return;
                }
                if (!"startVoice".equals(operation) && !"speak".equals(operation)) return;
                if (!consumeGesture.getAsBoolean()) {
                    // Posted straight through the proxy without an id, since this message never
                    // becomes the current request.
                    proxy.postMessage(new JSONObject().put("type", "error")
                            .put("code", "USER_GESTURE_REQUIRED").toString());
                    return;
                }
                // The previous session is cancelled before its reply is replaced, so its late
                // events cannot reach the new request.
                cancel();
                reply = proxy;
                requestId = body.optString("id");
                // An invalid id drops the request silently, because the reply is cleared before
                // any emit.
                if (!requestId.matches("[a-zA-Z0-9-]{1,80}")) { reply = null; return; }
                language = body.optString("language", "pt-PT");
                if (!language.matches("pt-PT|pt-BR|es-ES|en-US")) language = "pt-PT";
                if ("speak".equals(operation)) speak(body.optString("text"));
                else {
                    if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
                        emit("error", "RECOGNIZER_UNAVAILABLE", "");
                        return;
                    }
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Marks the permission dialog as pending, so that pause, which the dialog
                        // triggers, keeps this request alive.
                        permissionPending = true;
                        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_VOICE);
                    } else start();
                }
            } catch (Exception e) {
                // emit only reaches the page if the reply was already set when the failure
                // happened.
                emit("error", "NATIVE_VOICE_FAILED", "");
            }
        });
    }

    void onPermissionResult(int request) {
        if (request == REQUEST_VOICE) permissionPending = false;
        // Continues only if the request survived, that is, no cancel cleared the reply, and the
        // same page is still shown.
        if (request != REQUEST_VOICE || reply == null || !trustedPage(web.getUrl())) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) start();
        else emit("error", "MICROPHONE_PERMISSION_DENIED", "");
    }

    private void start() {
        if (closed || !trustedPage(web.getUrl())) return;
        // Each session captures the new generation; every listener callback and delayed task below
        // compares against it.
        listening = true; emptyResults = 0; int session = ++generation;
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        recognizer.setRecognitionListener(new RecognitionListener() {
            public void onReadyForSpeech(Bundle b) { if (session == generation) emit("listening", "", ""); }
            public void onBeginningOfSpeech() {}
            public void onRmsChanged(float v) {}
            public void onBufferReceived(byte[] b) {}
            public void onEndOfSpeech() {}
            public void onPartialResults(Bundle results) {
                if (session == generation) emit("partial", "", text(results));
            }
            public void onResults(Bundle results) {
                if (session != generation) return;
                String value = text(results);
                // Empty results are counted, and next decides whether to listen again or stop.
                if (!value.isEmpty()) { emptyResults = 0; emit("final", "", value); }
                else emptyResults++;
                next(session);
            }
            public void onError(int code) {
                if (session != generation) return;
                // Up to two no-match or timeout errors restart listening: the counter goes 0→1 and
                // 1→2 with a restart each time, while 2→3 falls through to the error.
                if (listening && (code == SpeechRecognizer.ERROR_NO_MATCH
                        || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) && ++emptyResults <= 2) {
                    next(session); return;
                }
                listening = false;
                emit("error", "ANDROID_SPEECH_" + code, "");
                destroyRecognizer();
            }
            public void onEvent(int code, Bundle b) {}
        });
        listen(); 
        // Caps a session at 180000 ms, three minutes, then stops it.
        handler.postDelayed(() -> { if (session == generation && listening) stop(); }, 180000);
    }

    private static String text(Bundle results) {
        ArrayList<String> values = results.getStringArrayList(
                SpeechRecognizer.RESULTS_RECOGNITION);
        // Takes the top hypothesis, since only one result is requested.
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private void listen() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            recognizer.startListening(intent);
        } catch (Exception e) {
            listening = false;
            emit("error", "RECOGNIZER_START_FAILED", "");
            destroyRecognizer();
        }
    }

    /**
     * Stops after a stop request cleared listening or after three empty rounds; otherwise it
     * restarts after 250 ms, if the session and page still hold.
     */
    private void next(int session) {
        if (!listening || emptyResults > 2) {
            listening = false; emit("stopped", "", ""); destroyRecognizer(); return;
        }
        handler.postDelayed(() -> {
            if (listening && session == generation && trustedPage(web.getUrl())) listen();
        }, 250);
    }

    private void stop() {
        listening = false;
        // With no recognizer, the page still gets a stopped event.
        if (recognizer == null) { emit("stopped", "", ""); return; }
        int session = generation;
        recognizer.stopListening();
        // Gives the recognizer 1.8 seconds to deliver final results before it is destroyed; a
        // recognizer that ends first has already reported its end.
        handler.postDelayed(() -> {
            if (session == generation && recognizer != null) { emit("stopped", "", ""); destroyRecognizer(); }
        }, 1800);
    }

    /**
     * Text must be 1 to 12000 characters.
     */
    private void speak(String text) {
        if (text.isEmpty() || text.length() > 12000) {
            emit("error", "SPEECH_TEXT_INVALID", ""); return;
        }
        int session = generation;
        // Creating the engine is asynchronous, so the first speak waits for the init callback,
        // which drops the text if a cancel bumped the generation meanwhile.
        if (speaker == null) {
            speaker = new TextToSpeech(activity, status -> {
                speakerReady = status == TextToSpeech.SUCCESS;
                if (session != generation || closed) return;
                if (speakerReady) speakReady(text); else emit("error", "TTS_UNAVAILABLE", "");
            });
            return;
        }
        // Requests that arrive while the engine is still starting are refused rather than queued.
        if (!speakerReady) {
            emit("error", "TTS_NOT_READY", ""); return;
        }
        speakReady(text);
    }

    private void speakReady(String text) {
        if (!trustedPage(web.getUrl()) || closed) return;
        int availability = speaker.setLanguage(Locale.forLanguageTag(language));
        if (availability == TextToSpeech.LANG_MISSING_DATA
                || availability == TextToSpeech.LANG_NOT_SUPPORTED) {
            emit("error", "TTS_LANGUAGE_NOT_INSTALLED", ""); return;
        }
        speaker.setSpeechRate(0.94f);
        // Splits the text into chunks one below the engine limit: if the limit were 4000, 12000
        // characters would give chunks starting at 0, 3999, 7998 and 11997. The first chunk
        // flushes the queue, the rest are appended, and each utterance id is the request id plus
        // the start offset.
        int limit = TextToSpeech.getMaxSpeechInputLength() - 1;
        for (int start = 0; start < text.length(); start += limit)
            if (speaker.speak(text.substring(start, Math.min(start + limit, text.length())),
                    start == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    null, requestId + "-" + start) == TextToSpeech.ERROR) {
                emit("error", "TTS_PLAYBACK_FAILED", ""); return;
            }
        emit("speaking", "", "");
    }

    /**
     * Drops the event when there is no reply, after close, or once the page has left the allowed
     * paths; posting failures are swallowed.
     */
    private void emit(String type, String code, String text) {
        if (reply == null || closed || !trustedPage(web.getUrl())) return;
        try {
            reply.postMessage(new JSONObject().put("id", requestId).put("type", type)
                    .put("code", code).put("text", text).toString());
        } catch (Exception ignored) {}
    }

    private void destroyRecognizer() {
        if (recognizer != null) { recognizer.destroy(); recognizer = null; }
    }

    /**
     * Bumping the generation and clearing the handler disables every callback and delayed task of
     * the old session; clearing the reply silences it towards the page.
     */
    void cancel() {
        permissionPending = false;
        listening = false; generation++; handler.removeCallbacksAndMessages(null);
        if (recognizer != null) recognizer.cancel();
        destroyRecognizer(); if (speaker != null) speaker.stop(); reply = null;
    }

    void close() {
        // The closed flag blocks all later messages and emits for good; the engine is shut down
        // after its speech is stopped.
        cancel(); closed = true;
        if (speaker != null) speaker.shutdown();
    }

    void pause() {
        // The permission dialog pauses the activity; keep the pending request alive.
        if (permissionPending) return;
        // Reported before cancel, because cancel clears the reply that emit needs.
        if (listening) emit("stopped", "", "");
        cancel();
    }
}
