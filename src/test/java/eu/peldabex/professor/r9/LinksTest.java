/*
 * Exercises the WebViewClient, WebChromeClient and DownloadListener that MainActivity sets on its
 * WebView. The navigation tests check which hosts stay inside the WebView, which ones need a
 * confirmation dialog before an ACTION_VIEW intent starts, and which are refused with a toast.
 * Other tests cover TLS errors, microphone requests from pages, and downloads through
 * DownloadManager. Dialog buttons are pressed through press, which idles the main looper so that
 * posted work runs before the next assertion. Request stores the page's final answer as a string,
 * so grants and denials can be compared directly.
 */
package eu.peldabex.professor.r9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private Application application;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        application = activity.getApplication();
        web = Screen.webView(activity);
        client = shadowOf(web).getWebViewClient();
    }

    @Test
    public void ownHostsStayOtherHostsAskAndGoogleOpensAtOnce() {
        // false means the WebView loads the page itself. Both the bare own host and its www
        // subdomain count as own, through both shouldOverrideUrlLoading overloads.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://professor.example/a.html", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.professor.example/b.html"));

        // An HTTPS link to another host is held back (true) and a confirmation dialog appears.
        // Nothing starts until a button is pressed.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/page", true)));
        assertEquals("Abrir ligação externa?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // After the negative button, no intent has been started.
        assertNull(shadowOf(application).getNextStartedActivity());
        // The String overload has to follow the same rule as the request overload.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/page"));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/page", opened.getDataString());

        // Google account URLs skip the dialog and start ACTION_VIEW straight away.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://accounts.google.com/o/oauth2", true)));
        assertEquals("https://accounts.google.com/o/oauth2", shadowOf(application).getNextStartedActivity().getDataString());
        assertFalse(dialogShowing());
    }

    @Test
    public void httpSubframesAndMissingBrowserAreRefused() {
        // Plain HTTP to another host is refused outright with a toast, and no dialog is shown.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://other.example/", true)));
        assertEquals("Só são permitidas ligações HTTPS externas.", ShadowToast.getTextOfLatestToast());
        // A subframe request to another host is swallowed silently: it returns true and shows no
        // dialog.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", false)));
        assertFalse(dialogShowing());

        // With no activity resolvable, the Google URL cannot open, and a toast asks for a browser
        // instead.
        shadowOf(application).checkActivities(true);
        client.shouldOverrideUrlLoading(web, request("https://accounts.google.com/", true));
        assertEquals("Instale ou ative um navegador para entrar com Google.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tlsErrorsAreCancelled() {
        // The handler is built without a real WebView, and the error passed is null. Cancel is
        // expected whatever the error is.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(web, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals("A ligação segura foi recusada.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageMicrophoneAsksAndroidThenGrantsOrDenies() {
        Request yes = new Request("https://professor.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // The app does not hold RECORD_AUDIO yet, so the page request is held while Android's
        // runtime permission is requested.
        shadowOf(web).getWebChromeClient().onPermissionRequest(yes);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Only after the app-level grant does the page receive audio capture, which Request
        // records as "granted audio".
        Screen.answerMicrophone(activity, true);
        assertEquals("granted audio", yes.answer);

        // When the app-level permission is denied, the held page request is denied as well.
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Request no = new Request("https://professor.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(no);
        Screen.answerMicrophone(activity, false);
        assertEquals("denied", no.answer);
    }

    @Test
    public void pageMicrophoneRules() {
        Request older = new Request("https://professor.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // This first request is left pending. Once the app holds RECORD_AUDIO, the next request is
        // granted at once and the older pending one is denied.
        shadowOf(web).getWebChromeClient().onPermissionRequest(older);
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Request newer = new Request("https://professor.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(newer);
        assertEquals("an older request still waiting is denied", "denied", older.answer);
        assertEquals("granted at once", "granted audio", newer.answer);

        // Video capture is denied even for the own origin; only audio capture is granted.
        assertEquals("denied", ask("https://professor.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // Another origin is refused even for audio.
        assertEquals("denied", ask("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // After a different page on the own host is loaded, audio is denied too. The grant
        // therefore depends on the loaded page as well as on the origin.
        web.loadUrl("https://professor.example/other.html");
        assertEquals("denied", ask("https://professor.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    }

    @Test
    public void ownApkAndHttpDownloadsAreRefused() {
        DownloadListener downloads = shadowOf(web).getDownloadListener();
        // The app's own APK is refused with a toast and no dialog. The count of two shows that the
        // second, version-named file also got its own toast.
        downloads.onDownloadStart("https://professor.example/downloads/PELDABEX_Professor_R9_9.apk", "", "", "", 1);
        assertEquals("Professor já está instalado.", ShadowToast.getTextOfLatestToast());
        downloads.onDownloadStart("https://professor.example/downloads/PELDABEX_Professor_1.0.0-rc4.apk", "", "", "", 1);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(dialogShowing());
        // Plain HTTP downloads are refused, again without a dialog.
        downloads.onDownloadStart("http://professor.example/notes.pdf", "", "", "", 1);
        assertEquals("Apenas descargas HTTPS são permitidas.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialogShowing());
    }

    @Test
    public void httpsDownloadAsksThenEnqueuesWithOwnHostHeadersOnly() {
        // A session cookie on the own host, used below to check that it is attached only to that
        // host's download.
        CookieManager.getInstance().setCookie("https://professor.example/", "session=abc");
        DownloadListener downloads = shadowOf(web).getDownloadListener();
        // The space, ç and ã each become an underscore, which turns the file name into
        // Li__o_1.pdf.
        downloads.onDownloadStart("https://professor.example/files/Lição 1.pdf", "", "", "application/pdf", 1);
        assertEquals("Autorizar descarga?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Descarga autorizada.", ShadowToast.getTextOfLatestToast());
        // A download from another host also asks first and is enqueued once confirmed.
        downloads.onDownloadStart("https://cdn.example/book.epub", "", "", "", 1);
        press(DialogInterface.BUTTON_POSITIVE);

        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // There is one request per confirmed download, in the order they were confirmed.
        assertEquals(2, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest own = shadowOf(manager.getRequest(0));
        assertEquals("Li__o_1.pdf", own.getTitle().toString());
        // The file goes to the app's external Downloads directory under the cleaned name.
        assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Li__o_1.pdf")),
                own.getDestination());
        List<String> headers = new ArrayList<>();
        for (Pair<String, String> header : own.getRequestHeaders()) headers.add(header.first + ": " + header.second);
        // The own-host request carries exactly the cookie and then the WebView's user agent, in
        // that order.
        assertEquals(List.of("Cookie: session=abc", "User-Agent: " + web.getSettings().getUserAgentString()), headers);
        // The foreign-host request has no headers at all, so the own-host cookie is not sent
        // there.
        assertTrue(shadowOf(manager.getRequest(1)).getRequestHeaders().isEmpty());
    }

    private void press(int button) {
        // The click posts the dialog's work to the main looper. Idling the looper runs that work
        // before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean dialogShowing() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is null if no dialog has been shown in this test.
        return latest != null && latest.isShowing();
    }

    private String ask(String origin, String resource) {
        Request request = new Request(origin, resource);
        shadowOf(web).getWebChromeClient().onPermissionRequest(request);
        return request.answer;
    }

    /**
     * Always a GET with a gesture and never a redirect. Only the URL and the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A page's permission request, as the WebView hands it to the chrome client. */
    static final class Request extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Stays null until the chrome client grants or denies the request.
         */
        String answer;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        /**
         * Joins the granted resources and shortens the audio constant, so a single audio grant
         * reads "granted audio".
         */
        public void grant(String[] granted) { answer = "granted " + String.join(",", granted).replace(RESOURCE_AUDIO_CAPTURE, "audio"); }
        public void deny() { answer = "denied"; }
    }
}
