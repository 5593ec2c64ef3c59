/*
 * Hosts the web app in one WebView and connects it to Android features: switching between its
 * views, resuming after Google sign-in, microphone permission, file picking, camera capture and
 * downloads. onCreate builds the WebView, the tab shell and the voice helper, then either resumes
 * a sign-in return or restores or loads the home page. Pages stay in the WebView only when they
 * are HTTPS on the app's own hosts; every other link goes through confirmExternalOpen. Web
 * permission requests, file chooser callbacks and the camera temp file and its URI are held in
 * fields from the request until the matching result callback, which answers them and clears the
 * fields.
 */
package eu.peldabex.professor.r9;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * Appended as the v query parameter to every page URL this class builds, so all of them share
     * one release tag.
     */
    private static final String PROFESSOR_RELEASE_QUERY = "peldabex-public-20260910-r132-professor-userflow";
    private static final String PROFESSOR_BASE_URL = "https://professor.example/professor-app.html";
    /**
     * Request codes must stay distinct, because onRequestPermissionsResult and onActivityResult
     * tell the flows apart only by these values.
     */
    private static final int REQUEST_CAPTURE_PERMISSIONS = 1001;
    private static final int REQUEST_FILE_CHOOSER = 1002;
    private static final int REQUEST_CAMERA_CAPTURE = 1003;

    private WebView webView;
    private ProfessorShell shell;
    private ProfessorVoice voice;
    /**
     * At most one file chooser callback is outstanding; it must be answered exactly once, with
     * null on cancel, before it is replaced or dropped.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Web permission request waiting for the Android runtime permission dialog; set before
     * requestPermissions so that the result callback can find it.
     */
    private PermissionRequest pendingWebPermissionRequest;
    /**
     * URI and file of the photo the camera app is writing; both are set together and cleared
     * together by clearPendingCameraCapture.
     */
    private Uri pendingCameraCaptureUri;
    private File pendingCameraCaptureFile;
    /**
     * Elapsed-realtime timestamp of the last touch or key release, with 0 meaning none or already
     * consumed.
     */
    private long lastInteractionAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remote debugging follows the build's DEBUG flag, so release builds keep it off.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        webView = new WebView(this);
        shell = new ProfessorShell(this, webView, this::navigateProfessor, () -> navigateProfessor("home"));
        configureWebView();
        // A sign-in return link is checked before state restore, so the resume page replaces
        // whatever page was saved.
        if (isGoogleReturn(getIntent().getData())) {
            resumeGoogleReturn();
            return;
        }
        // restoreState returns null when nothing could be restored; in that case and on a fresh
        // start the home page loads with no extra parameters.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(professorUrl(""));
        }
    }

    private void navigateProfessor(String view) {
        // Speech is stopped before the shell and page change, so audio from the old view does not
        // carry over.
        if (voice != null) voice.cancel();
        shell.select(view);
        String url;
        if ("web".equals(view)) {
            url = professorStudioUrl("conversation");
        } else if ("book".equals(view)) {
            url = professorStudioUrl("book");
        } else {
            // Any view name other than web, book or conversation falls back to the home screen.
            String screen = "conversation".equals(view) ? "conversation" : "home";
            url = professorUrl("screen=" + screen);
        }
        webView.loadUrl(url);
    }

    private static String professorUrl(String fragment) {
        // An empty or null fragment adds nothing; professorUrl("screen=home") gives the base URL,
        // then "?v=" and the release tag, then "&screen=home".
        return PROFESSOR_BASE_URL + "?v=" + PROFESSOR_RELEASE_QUERY
                + (fragment == null || fragment.isEmpty() ? "" : "&" + fragment);
    }

    private static String professorStudioUrl(String view) {
        return "https://professor.example/professor-studio-app.html?v=" + PROFESSOR_RELEASE_QUERY + "&view=" + view;
    }

    /**
     * Only the exact return path with no query and no fragment counts, so links that carry extra
     * parameters do not trigger the resume.
     */
    static boolean isGoogleReturn(Uri uri) {
        return ProfessorVoice.trustedOrigin(uri)
                && "/professor-return.html".equals(uri.getPath())
                && uri.getQuery() == null
                && uri.getFragment() == null;
    }

    private void resumeGoogleReturn() {
        shell.select("home");
        webView.loadUrl(professorUrl("oauth=google-resume"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this new intent and not the one that first
        // launched the activity.
        setIntent(intent);
        if (isGoogleReturn(intent.getData())) {
            resumeGoogleReturn();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Pages are always fetched from the network, so a new release tag or session state is
        // never served stale from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        // The app suffix in the user agent, here " PELDABEXProfessor/1.0.0-rc4", lets the site
        // recognise requests from this shell.
        settings.setUserAgentString(settings.getUserAgentString() + " PELDABEXProfessor/" + BuildConfig.VERSION_NAME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are accepted only from the page's own site, not from third parties embedded in
        // it.
        cookieManager.setAcceptThirdPartyCookies(webView, false);

        // Both listeners return false, so the WebView still gets every event; they only record
        // when the user last lifted a finger or released a key.
        webView.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                lastInteractionAt = SystemClock.elapsedRealtime();
            }
            return false;
        });
        webView.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                lastInteractionAt = SystemClock.elapsedRealtime();
            }
            return false;
        });
        // A recent user gesture counts once; it is consumed by the check.
        voice = new ProfessorVoice(this, webView, () -> {
            // A release at 10,000 ms checked at 11,500 ms is 1,500 ms old, so recent is true; a
            // second check right after sees 0 and gets false.
            boolean recent = SystemClock.elapsedRealtime() - lastInteractionAt < 2_000L && lastInteractionAt > 0L;
            lastInteractionAt = 0L;
            return recent;
        });
        voice.attach();

        webView.setWebViewClient(new ProfessorWebViewClient());
        webView.setWebChromeClient(new ProfessorChromeClient());
        webView.setDownloadListener(new AuthorizedDownloadListener());
    }

    /**
     * Keeps navigation on the app's own hosts and routes external main-frame links to the
     * confirmation flow.
     */
    private final class ProfessorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (isPeldabexProfessorUrl(uri)) {
                return false;
            }
            // External loads in subframes are blocked silently; only main-frame navigations offer
            // the user the option to open the link elsewhere.
            if (request.isForMainFrame()) {
                confirmExternalOpen(uri);
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (isPeldabexProfessorUrl(uri)) {
                return false;
            }
            confirmExternalOpen(uri);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (voice != null) {
                voice.cancel();
            }
            if (shell != null) {
                Uri uri = Uri.parse(url);
                String selectedView;
                if ("/professor-studio-app.html".equals(uri.getPath())) {
                    String area = uri.getQueryParameter("view");
                    // On the studio page a view of book selects book; any other value, or none,
                    // selects web.
                    selectedView = "book".equals(area) ? "book" : "web";
                } else {
                    String area = uri.getQueryParameter("screen");
                    selectedView = "conversation".equals(area) ? "conversation" : "home";
                }
                shell.select(selectedView);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load; no error is ever bypassed.
            handler.cancel();
            Toast.makeText(MainActivity.this, "A ligação segura foi recusada.", Toast.LENGTH_LONG).show();
        }
    }

    private final class ProfessorChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Work is posted to the UI thread, because requestPermissions and webView.getUrl are
            // called there.
            runOnUiThread(() -> requestAllowedCaptureResources(request));
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Clears the pending request only when the cancelled one is the request being held, so
            // a newer request is not dropped.
            if (pendingWebPermissionRequest == request) {
                pendingWebPermissionRequest = null;
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A callback that was never answered gets null first, so the earlier chooser on the
            // page ends instead of hanging.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
            }
            fileChooserCallback = callback;
            // Camera capture is tried only for image requests with capture enabled; if it cannot
            // start, the normal file picker opens.
            if (isImageCaptureRequest(params) && launchCameraCapture()) {
                return true;
            }
            return launchFilePicker(params);
        }
    }

    private boolean isOwnProfessorApk(Uri uri) {
        if (!isPeldabexProfessorUrl(uri) || uri.getPath() == null) return false;
        String path = uri.getPath();
        // Both the R9 name pattern and semantic-version names, such as
        // PELDABEX_Professor_1.0.0-rc4.apk, count as this app's own installer.
        return path.matches("/downloads/PELDABEX_Professor_R9_[0-9.]+[.]apk")
                || path.matches("/downloads/PELDABEX_Professor_[0-9]+[.][0-9]+[.][0-9]+(?:-[A-Za-z0-9.]+)?[.]apk");
    }

    private void requestAllowedCaptureResources(PermissionRequest request) {
        // The request's origin and the page currently shown must both pass the voice helper's
        // checks; otherwise the request is denied outright.
        if (!ProfessorVoice.trustedOrigin(request.getOrigin())
                || !ProfessorVoice.trustedPage(webView.getUrl())) {
            request.deny();
            return;
        }
        // A newer request replaces an older pending one, and the older one is denied so the page
        // gets an answer.
        if (pendingWebPermissionRequest != null && pendingWebPermissionRequest != request) {
            pendingWebPermissionRequest.deny();
        }
        List<String> missing = new ArrayList<>();
        // Only audio capture is considered; other resources such as video are never added here and
        // never granted later.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
                missing.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        pendingWebPermissionRequest = request;
        if (missing.isEmpty()) {
            grantAllowedCaptureResources();
        } else {
            // The grant waits for onRequestPermissionsResult, which calls
            // grantAllowedCaptureResources with the request stored above.
            requestPermissions(missing.toArray(new String[0]), REQUEST_CAPTURE_PERMISSIONS);
        }
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void grantAllowedCaptureResources() {
        // The field is read and cleared first, so a second call, for example from a later
        // permission result, does nothing.
        PermissionRequest request = pendingWebPermissionRequest;
        pendingWebPermissionRequest = null;
        if (request == null) return;
        List<String> allowed = new ArrayList<>();
        // Permission is checked again after the dialog; a request for audio and video with the
        // microphone allowed is granted audio only, and denied if the user refused.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && hasPermission(Manifest.permission.RECORD_AUDIO)) {
                allowed.add(resource);
            }
        }
        if (allowed.isEmpty()) {
            request.deny();
        } else {
            request.grant(allowed.toArray(new String[0]));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode == REQUEST_CAPTURE_PERMISSIONS) {
            grantAllowedCaptureResources();
        }
        if (voice != null) {
            // Every permission result is forwarded to the voice helper, whatever its request code.
            voice.onPermissionResult(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA_CAPTURE) {
            ValueCallback<Uri[]> callback = fileChooserCallback;
            // A photo counts only when the camera returned OK and the file exists and is not
            // empty; otherwise the callback gets null.
            Uri captured = resultCode == RESULT_OK && capturedPhotoExists() ? pendingCameraCaptureUri : null;
            // The temp file is deleted only when no photo is delivered; a delivered photo keeps
            // its file, while the URI grants are revoked in both cases.
            clearPendingCameraCapture(captured == null);
            fileChooserCallback = null;
            if (callback != null) {
                callback.onReceiveValue(captured == null ? null : new Uri[]{captured});
            }
            return;
        }
        if (requestCode != REQUEST_FILE_CHOOSER) return;
        if (fileChooserCallback != null) {
            // parseResult gives null on cancel and the chosen URIs on success, and null is a valid
            // answer for the page.
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            fileChooserCallback.onReceiveValue(result);
            fileChooserCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first, and leaves the activity only when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    private boolean isPeldabexProfessorUrl(Uri uri) {
        // Scheme and host are both required: an HTTP URL on the right host, or HTTPS on any other
        // host, is treated as external.
        if (!isHttps(uri)) return false;
        String host = uri.getHost();
        return "professor.example".equalsIgnoreCase(host) || "www.professor.example".equalsIgnoreCase(host);
    }

    private boolean isHttps(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme());
    }

    private String preferredMimeType(String[] accepted) {
        if (accepted != null) {
            for (String item : accepted) {
                if (item != null && item.contains("/")) return item;
            }
        }
        return "*/*";
    }

    private boolean isImageCaptureRequest(WebChromeClient.FileChooserParams params) {
        if (params == null || !params.isCaptureEnabled()) return false;
        String[] accepted = params.getAcceptTypes();
        if (accepted == null) return false;
        for (String item : accepted) {
            // Types are trimmed and lowercased first, so " Image/JPEG" also counts as an image
            // type.
            if (item != null && item.trim().toLowerCase().startsWith("image/")) return true;
        }
        return false;
    }

    private boolean launchFilePicker(WebChromeClient.FileChooserParams params) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Set<String> mimeTypes = ProfessorFileTypes.normalize(params == null ? null : params.getAcceptTypes());
        intent.setType(mimeTypes.size() == 1 ? mimeTypes.iterator().next() : "*/*");
        if (mimeTypes.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Selecionar ficheiro"), REQUEST_FILE_CHOOSER);
            return true;
        } catch (ActivityNotFoundException error) {
            // When no picker exists the callback is answered with null at once, and false is
            // returned to onShowFileChooser.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }
            Toast.makeText(this, "Não foi possível abrir o seletor de ficheiros.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private boolean launchCameraCapture() {
        // Any leftover capture from an earlier attempt is revoked and deleted before a new temp
        // file is made.
        clearPendingCameraCapture(true);
        File cameraDirectory = new File(getCacheDir(), "camera");
        if (!cameraDirectory.exists() && !cameraDirectory.mkdirs()) {
            Toast.makeText(this, "Não foi possível preparar a fotografia.", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            pendingCameraCaptureFile = File.createTempFile("professor-camera-", ".jpg", cameraDirectory);
            pendingCameraCaptureUri = FileProvider.getUriForFile(this,
                    "eu.peldabex.professor.r9.fileprovider",
                    pendingCameraCaptureFile);
        } catch (IOException | IllegalArgumentException error) {
            clearPendingCameraCapture(true);
            Toast.makeText(this, "Não foi possível preparar a câmara.", Toast.LENGTH_LONG).show();
            return false;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraCaptureUri);
        // The output URI is passed both as an extra and as ClipData with read and write flags, so
        // the flags apply to the URI.
        intent.setClipData(ClipData.newRawUri("PELDABEX Professor camera", pendingCameraCaptureUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> cameras = getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (cameras.isEmpty()) {
            clearPendingCameraCapture(true);
            Toast.makeText(this, "Nenhuma aplicação de câmara está disponível.", Toast.LENGTH_LONG).show();
            return false;
        }
        // Each matching camera package also gets an explicit URI grant; clearPendingCameraCapture
        // revokes these grants later.
        for (ResolveInfo camera : cameras) {
            grantUriPermission(camera.activityInfo.packageName, pendingCameraCaptureUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        try {
            startActivityForResult(intent, REQUEST_CAMERA_CAPTURE);
            return true;
        } catch (ActivityNotFoundException error) {
            clearPendingCameraCapture(true);
            Toast.makeText(this, "Não foi possível abrir a câmara.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private boolean capturedPhotoExists() {
        return pendingCameraCaptureUri != null
                && pendingCameraCaptureFile != null
                && pendingCameraCaptureFile.isFile()
                && pendingCameraCaptureFile.length() > 0L;
    }

    private void clearPendingCameraCapture(boolean deleteFile) {
        if (pendingCameraCaptureUri != null) {
            revokeUriPermission(pendingCameraCaptureUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (deleteFile && pendingCameraCaptureFile != null && pendingCameraCaptureFile.exists()) {
            pendingCameraCaptureFile.delete();
        }
        // Both fields are always nulled, even when the file is kept, because it then belongs to
        // the page that received its URI.
        pendingCameraCaptureUri = null;
        pendingCameraCaptureFile = null;
    }

    private void confirmExternalOpen(Uri uri) {
        if (!isHttps(uri)) {
            Toast.makeText(this, "Só são permitidas ligações HTTPS externas.", Toast.LENGTH_LONG).show();
            return;
        }
        // The Google sign-in host opens in the external browser without a dialog; cookies are
        // flushed first so the session survives until the return link brings the user back.
        if ("accounts.google.com".equalsIgnoreCase(uri.getHost())) {
            try {
                CookieManager.getInstance().flush();
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(this, "Instale ou ative um navegador para entrar com Google.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Any other HTTPS link needs confirmation; the dialog shows the host, or the whole URI
        // when it has no host.
        new AlertDialog.Builder(this)
                .setTitle("Abrir ligação externa?")
                .setMessage(uri.getHost() == null ? uri.toString() : uri.getHost())
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Abrir", (dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(this, "Não foi possível abrir a ligação.", Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    private final class AuthorizedDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimeType, long contentLength) {
            Uri uri = Uri.parse(url);
            // A download of this app's own installer is not started; the user only sees a short
            // notice.
            if (isOwnProfessorApk(uri)) {
                Toast.makeText(MainActivity.this, "Professor já está instalado.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!isHttps(uri)) {
                Toast.makeText(MainActivity.this, "Apenas descargas HTTPS são permitidas.", Toast.LENGTH_LONG).show();
                return;
            }
            confirmDownload(uri, mimeType, contentDisposition);
        }
    }

    private void confirmDownload(Uri uri, String mimeType, String contentDisposition) {
        new AlertDialog.Builder(this)
                .setTitle("Autorizar descarga?")
                .setMessage(uri.getHost() == null ? uri.toString() : uri.getHost())
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Descarregar", (dialog, which) -> startAuthorizedDownload(uri, mimeType, contentDisposition))
                .show();
    }

    private void startAuthorizedDownload(Uri uri, String mimeType, String contentDisposition) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Cookies and the WebView user agent are attached only for the app's own hosts, so other
        // sites never receive them.
        if (isPeldabexProfessorUrl(uri)) {
            String cookie = CookieManager.getInstance().getCookie(uri.toString());
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString());
        }
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // A blank MIME type is left unset, so DownloadManager uses the server's type.
        if (mimeType != null && !mimeType.trim().isEmpty()) {
            request.setMimeType(mimeType);
        }
        String filename = safeDownloadName(uri, contentDisposition);
        request.setTitle(filename);
        // Files go to the app-specific external Downloads folder under the cleaned file name.
        request.setDestinationInExternalFilesDir(this, android.os.Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (manager == null) {
            Toast.makeText(this, "Serviço de descargas indisponível.", Toast.LENGTH_LONG).show();
            return;
        }
        manager.enqueue(request);
        Toast.makeText(this, "Descarga autorizada.", Toast.LENGTH_SHORT).show();
    }

    private String safeDownloadName(Uri uri, String contentDisposition) {
        String candidate = uri.getLastPathSegment();
        if (candidate == null || candidate.trim().isEmpty()) {
            candidate = "peldabex-download";
        }
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore; "my file(1).pdf" becomes "my_file_1_.pdf".
        return candidate.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // WebView history is saved into the same bundle that onCreate passes to restoreState.
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        if (voice != null) voice.pause();
        // Cookies are written to storage on every pause, so the session survives if the process is
        // killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (voice != null) voice.close();
        // Grants are revoked but the file is kept, since a page may already hold its URI.
        clearPendingCameraCapture(false);
        if (webView != null) {
            webView.stopLoading();
            // The WebView is stopped and emptied before destroy, and destroy is the last call made
            // on it.
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }
}
