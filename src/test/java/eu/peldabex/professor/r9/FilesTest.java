/*
 * Calls the WebChromeClient that MainActivity installs on its WebView directly, with a hand-built
 * FileChooserParams. Each Uri[] the client returns through the page callback is appended to
 * answers, in order. The upload test covers the document picker: MIME filtering, multiple
 * selection, cancelling, a second chooser opened while one is still waiting, and no activity to
 * handle it. The camera test covers the capture intent, its cache file under camera/, and an empty
 * file. The last test calls ProfessorFileTypes.normalize directly. Robolectric shadows supply the
 * started intents, the results and the toasts.
 */
package eu.peldabex.professor.r9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private MainActivity activity;
    private WebView web;
    /**
     * Each callback call appends one element here, so answers.get(n) is the n-th reply in a test.
     * A null element means the page was told nothing was chosen.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * The callback the page would own. It is passed as the file path callback on every open.
     */
    private final ValueCallback<Uri[]> page = answers::add;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = Screen.webView(activity);
    }

    @Test
    public void fileUploadOpensThePickerForThePagesTypes() {
        // ".PDF" maps to application/pdf and ".doc" is dropped, so the picker should receive
        // exactly two MIME types.
        open(new Params(true, false, ".PDF, image/png", ".doc"));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("Selecionar ficheiro", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"application/pdf", "image/png"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent picked = new Intent();
        // A multiple selection arrives as ClipData rather than as the intent data, and both items
        // have to reach the callback in their original order.
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://docs/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1"), Uri.parse("content://docs/2")}, answers.get(0));

        open(new Params(false, false, "image/png"));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", picker.getType());
        assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // The image/png chooser above is never answered, so opening another chooser first answers
        // that pending callback with null (answers.get(1)) and then starts the new chooser.
        open(new Params(false, false));
        assertNull("a second chooser answers the open one first", answers.get(1));
        // Cancelling answers the page with null, which becomes answers.get(2).
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));

        // checkActivities(true) makes starting an unresolved activity fail. The chooser then
        // cannot start, but the callback still receives null and a toast explains the failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        open(new Params(false, false));
        assertNull(answers.get(3));
        assertEquals("Não foi possível abrir o seletor de ficheiros.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraCaptureSharesATempFileAndReturnsThePhoto() throws IOException {
        // No camera app is registered yet, so a capture request falls back to the normal chooser
        // with a toast, and no file is left in the camera cache folder.
        open(new Params(false, true, "image/*"));
        assertEquals("Nenhuma aplicação de câmara está disponível.", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(0, new File(activity.getCacheDir(), "camera").list().length);

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a handler for ACTION_IMAGE_CAPTURE makes the next capture-enabled open go
        // straight to the camera intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        open(new Params(false, true, "image/*"));
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The output Uri comes from the app's FileProvider authority. It is also placed in
        // ClipData, and the intent carries both read and write grant flags, because the camera app
        // writes its photo through this Uri.
        assertEquals("eu.peldabex.professor.r9.fileprovider", photo.getAuthority());
        assertEquals(photo, capture.getClipData().getItemAt(0).getUri());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                capture.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The Uri's last path segment names the file under cacheDir/camera, and that file already
        // exists before the camera writes to it.
        File file = new File(new File(activity.getCacheDir(), "camera"), photo.getLastPathSegment());
        assertTrue(file.isFile());
        // Three bytes make the file non-empty, which is what lets the result count as a photo.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The result is RESULT_OK with null data, so the photo is taken from the output file
        // rather than from the result intent. The file is kept after it is delivered.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(1));
        assertTrue(file.isFile());

        open(new Params(false, true, "image/*"));
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Nothing is written this time, so the file stays at zero length.
        File empty = new File(activity.getCacheDir(), "camera/" + capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getLastPathSegment());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // An empty file is answered with null and deleted.
        assertNull("an empty file is no photo", answers.get(2));
        assertFalse(empty.exists());
    }

    @Test
    public void fileTypeRules() {
        // Entries are trimmed, case-folded and split on commas. .jpeg and .jpg both map to
        // image/jpeg, null entries are skipped, and the repeated .pdf appears once, with
        // first-seen order kept.
        assertEquals(List.of("application/pdf", "text/plain", "image/jpeg", "image/png"),
                new ArrayList<>(ProfessorFileTypes.normalize(new String[]{" .PDF,.txt", null, ".jpeg, .jpg", "IMAGE/PNG", ".pdf"})));
        // The unknown .doc and the bare word pdf are both dropped, while video/mp4 passes through.
        assertEquals(List.of("video/mp4"), new ArrayList<>(ProfessorFileTypes.normalize(new String[]{".doc, video/mp4, pdf"})));
        assertEquals(List.of("*/*"), new ArrayList<>(ProfessorFileTypes.normalize(new String[]{"image/png", "*/*", ".webm"})));
        // A null array gives an empty result rather than an exception.
        assertTrue(ProfessorFileTypes.normalize(null).isEmpty());
    }

    private void open(Params params) {
        // Calls the client the way the WebView would when the page's file input is used.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, params);
    }

    /** The page's file input, as the WebView hands it to the chrome client. */
    static final class Params extends WebChromeClient.FileChooserParams {
        private final boolean multiple, capture;
        private final String[] accepted;

        Params(boolean multiple, boolean capture, String... accepted) {
            this.multiple = multiple;
            this.capture = capture;
            this.accepted = accepted;
        }

        /**
         * multiple selects MODE_OPEN_MULTIPLE, which is what turns on EXTRA_ALLOW_MULTIPLE in the
         * picker above.
         */
        public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
        public String[] getAcceptTypes() { return accepted; }
        public boolean isCaptureEnabled() { return capture; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        /**
         * Returns null, so every picker intent asserted above is built by the shell from the
         * accept types.
         */
        public Intent createIntent() { return null; }
    }
}
