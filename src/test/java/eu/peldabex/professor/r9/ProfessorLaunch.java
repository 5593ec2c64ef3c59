/*
 * Chooses the launcher intent or, when the professor.link property is set, a browsable VIEW
 * intent. It resolves that intent against the manifest through the package manager and starts
 * MainActivity only if some activity matched. It then prints the header title, the selected tab
 * among text views 3 to 6, and the WebView's URL and user agent. It asserts nothing.
 */
package eu.peldabex.professor.r9;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the launcher does, or with -Dprofessor.link=URL as that app
 * link would, and prints what the screen shows. Run with mvn -q test -Dtest=ProfessorLaunch.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfessorLaunch {
    @Test
    public void start() {
        String link = System.getProperty("professor.link", "");
        // An empty property selects the launcher path. CATEGORY_BROWSABLE limits matching to
        // activities whose filters accept browsable links.
        Intent intent = link.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // No match means no manifest filter accepts this link, so nothing is started.
        if (target == null) {
            System.out.println("No activity of the manifest opens " + intent);
            return;
        }
        // Pins the resolved component on the intent before the activity is built with it.
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = Screen.webView(activity);
        String selected = "none";
        // Stays "none" if none of the four tabs is selected.
        for (int index = 3; index <= 6; index++) {
            TextView tab = Screen.textView(activity, index);
            if (tab.isSelected()) selected = tab.getText().toString();
        }
        System.out.println("Title: " + Screen.text(activity, 1));
        System.out.println("Selected tab: " + selected);
        System.out.println("URL: " + web.getUrl());
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
    }
}
