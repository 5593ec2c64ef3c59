/*
 * Starts MainActivity under Robolectric and checks the shell around the WebView: the start URL and
 * user agent suffix, the header and tab texts, and tab clicks that load their pages and retitle
 * the header. It also checks that onPageStarted selects the tab matching a URL, back handling, the
 * sign-in return link at launch and as a new intent, state restore, and WebView destruction. Text
 * views are read by index through Screen: 0 is the back arrow, 1 the title, 2 the badge and 3 to 6
 * the tabs. selectedTab also asserts that at most one tab is selected.
 */
package eu.peldabex.professor.r9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The home page URL. Tab URLs append &screen= to it, or &view= to STUDIO.
     */
    static final String APP = "https://professor.example/professor-app.html?v=peldabex-public-20260910-r132-professor-userflow";
    static final String STUDIO = "https://professor.example/professor-studio-app.html?v=peldabex-public-20260910-r132-professor-userflow";
    /**
     * Opened as a VIEW intent, this return link brings the shell back to APP with
     * oauth=google-resume.
     */
    static final String RETURN = "https://professor.example/professor-return.html";

    @Test
    public void startShowsHeaderWebViewAndHomeTab() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = Screen.webView(activity);
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" PELDABEXProfessor/1.0.0-rc4"));
        assertEquals("‹", Screen.text(activity, 0));
        assertEquals("PELDABEX Professor", Screen.text(activity, 1));
        assertEquals("PRIVADO", Screen.text(activity, 2));
        assertEquals("Início Benji Web Estúdio", Screen.text(activity, 3) + " " + Screen.text(activity, 4)
                + " " + Screen.text(activity, 5) + " " + Screen.text(activity, 6));
        assertEquals(3, selectedTab(activity));
    }

    @Test
    public void tabsLoadTheirPagesAndBackGoesHome() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = Screen.webView(activity);
        String[] urls = {APP + "&screen=home", APP + "&screen=conversation", STUDIO + "&view=conversation", STUDIO + "&view=book"};
        String[] titles = {"PELDABEX Professor", "Benji · Professor", "Web · Professor", "Estúdio · Professor"};
        // Going from tab 6 down to tab 3 means every click changes the selected tab. urls and
        // titles are indexed by tab minus 3.
        for (int tab = 6; tab >= 3; tab--) {
            Screen.textView(activity, tab).performClick();
            assertEquals(urls[tab - 3], web.getUrl());
            assertEquals(tab, selectedTab(activity));
            assertEquals(titles[tab - 3], Screen.text(activity, 1));
        }
        // From the Web tab, the back arrow loads the home tab's URL (&screen=home) directly.
        Screen.textView(activity, 5).performClick();
        Screen.textView(activity, 0).performClick();
        assertEquals(APP + "&screen=home", web.getUrl());
        assertEquals(3, selectedTab(activity));
    }

    @Test
    public void pageStartSelectsTheTabItsUrlNames() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = Screen.webView(activity);
        // The plain APP URL selects home. A studio URL whose view is not book, here view=other,
        // selects the Web tab, and view=book selects the studio tab.
        String[] urls = {APP, APP + "&screen=conversation", STUDIO + "&view=other", STUDIO + "&view=book"};
        for (int tab = 3; tab <= 6; tab++) {
            shadowOf(web).getWebViewClient().onPageStarted(web, urls[tab - 3], null);
            assertEquals(tab, selectedTab(activity));
        }
    }

    @Test
    public void systemBackWalksHistoryThenLeaves() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = Screen.webView(activity);
        // History is pushed by hand, first the start URL and then the Benji tab's URL, which gives
        // two entries.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        Screen.textView(activity, 4).performClick();
        shadowOf(web).pushEntryToHistory(web.getUrl());
        // The first back press returns to APP in history and the activity stays open. The second
        // has nothing left to go back to, so the activity finishes.
        activity.onBackPressed();
        assertEquals(APP, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInReturnLinkLoadsResumeAtLaunchAndAsNewIntent() {
        String resume = APP + "&oauth=google-resume";
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, link(RETURN)).setup();
        assertEquals(resume, Screen.webView(launched.get()).getUrl());

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = Screen.webView(running.get());
        Screen.textView(running.get(), 6).performClick();
        // Return links that carry a query or a fragment are ignored, and the studio page stays
        // loaded.
        running.newIntent(link(RETURN + "?next=x"));
        running.newIntent(link(RETURN + "#x"));
        assertEquals(STUDIO + "&view=book", web.getUrl());
        // Only the exact return URL loads the resume page and selects home.
        running.newIntent(link(RETURN));
        assertEquals(resume, web.getUrl());
        assertEquals(3, selectedTab(running.get()));
    }

    @Test
    public void recreatedActivityRestoresWebViewStateElseLoadsHome() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = Screen.webView(controller.get());
        Screen.textView(controller.get(), 4).performClick();
        // The pushed entry is part of the saved WebView state, so the recreated activity restores
        // that URL instead of loading home.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals(APP + "&screen=conversation", Screen.webView(recreated).getUrl());

        // An empty Bundle holds no WebView state, so the home page loads.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertEquals(APP, Screen.webView(empty).getUrl());
    }

    @Test
    public void destroyDestroysTheWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = Screen.webView(controller.get());
        // A full teardown has to call destroy on the WebView.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The index of the one selected tab among the text views, 3 to 6. */
    static int selectedTab(MainActivity activity) {
        int selected = -1;
        for (int index = 3; index <= 6; index++) {
            if (Screen.textView(activity, index).isSelected()) {
                // Fails as soon as a second selected tab is found.
                assertEquals("only one tab is selected", -1, selected);
                selected = index;
            }
        }
        // Returns -1 when no tab is selected.
        return selected;
    }
}
