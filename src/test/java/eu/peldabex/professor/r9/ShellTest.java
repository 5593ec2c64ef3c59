package eu.peldabex.professor.r9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    static final String HOME = "https://professor.example/professor-app.html?v=peldabex-public-20260910-r132-professor-userflow";

    @Test
    public void startShowsHeaderWebViewAndHomeTab() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = Screen.webView(activity);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" PELDABEXProfessor/1.0.0-rc4"));
        assertEquals("PELDABEX Professor", Screen.text(activity, 1));
    }
}
