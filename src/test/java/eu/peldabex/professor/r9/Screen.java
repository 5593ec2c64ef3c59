/*
 * Walks the activity's content view depth first, parent before children, and numbers the TextViews
 * in that order. An index such as 1 for the title therefore depends on the layout's child order.
 * The WebView itself is collected, but its children are not. answerMicrophone sets RECORD_AUDIO on
 * the application shadow and then delivers the permission result to the request the activity
 * started, which completes any pending microphone request.
 */
package eu.peldabex.professor.r9;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

/** Reads what the shell shows: its WebView and the texts of its header and tab bar. */
final class Screen {
    private static List<View> views(Activity activity) {
        List<View> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        found.add(view);
        // WebView is itself a ViewGroup, so skipping its children keeps its internals out of the
        // text view numbering.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), found);
        }
    }

    static WebView webView(Activity activity) {
        for (View view : views(activity)) if (view instanceof WebView) return (WebView) view;
        // Fails the test if the layout has no WebView.
        throw new AssertionError("no WebView");
    }

    /** The n-th text view on screen: 0 ‹, 1 the title, 2 PRIVADO, 3 to 6 the tabs. */
    static String text(Activity activity, int index) {
        return textView(activity, index).getText().toString();
    }

    static TextView textView(Activity activity, int index) {
        List<TextView> texts = new ArrayList<>();
        for (View view : views(activity)) if (view instanceof TextView) texts.add((TextView) view);
        // Throws IndexOutOfBoundsException if there are no more than index TextViews.
        return texts.get(index);
    }

    /** Answers the activity's open microphone request as Android's permission dialog would. */
    static void answerMicrophone(Activity activity, boolean grant) {
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        // The shadow's permission is changed first, so any permission check made while the result
        // is handled agrees with the answer delivered.
        if (grant) Shadows.shadowOf(activity.getApplication()).grantPermissions(asked);
        else Shadows.shadowOf(activity.getApplication()).denyPermissions(asked);
        // The next intent started for a result is taken as the permission request. If none is
        // pending this throws.
        Intent dialog = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // In the results array, 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        Shadows.shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? 0 : -1}));
    }
}
