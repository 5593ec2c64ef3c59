/*
 * Builds the activity's whole view tree in code: a header with a back button and title, the
 * supplied WebView filling the middle, and a bottom bar of four tabs. Tab clicks only hand a
 * screen name to the navigate callback, and the back button only runs the home callback. Neither
 * changes the UI itself, so the caller calls select with the shown screen to move the highlight
 * and title. Window insets are applied as padding on the root, so the header and tab bar stay
 * clear of the system bars and keyboard.
 */
package eu.peldabex.professor.r9;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.function.Consumer;

final class ProfessorShell {
    private final Activity activity;
    private final TextView title;
    /**
     * Parallel to screens and the labels array by index, so tab i navigates to screens[i].
     */
    private final Button[] tabs = new Button[4];
    private final String[] screens = {"home", "conversation", "web", "book"};
    private final int ink = Color.rgb(18, 39, 58);
    private final int accent = Color.rgb(14, 112, 119);

    ProfessorShell(Activity activity, WebView web, Consumer<String> navigate, Runnable home) {
        this.activity = activity;
        // Draws edge to edge, leaving the insets listener below to pad the content away from the
        // system bars.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ink);
        ViewCompat.setOnApplyWindowInsetsListener(root, (target, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes whichever is taller, so the tab bar rides above an open
            // keyboard: a 48 px navigation bar with a 900 px keyboard pads 900.
            target.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            // Insets are returned unconsumed, so child views can still see them.
            return insets;
        });
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(6), dp(16), dp(6));
        Button back = new Button(activity);
        back.setText("‹");
        back.setTextSize(30);
        back.setTextColor(Color.WHITE);
        back.setContentDescription("Voltar ao início");
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(ignored -> home.run());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        title = new TextView(activity);
        title.setText("PELDABEX Professor");
        title.setTextSize(18);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Zero width with weight 1 lets the title take whatever the back button and label leave.
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView privacy = new TextView(activity);
        privacy.setText("PRIVADO");
        privacy.setTextColor(Color.rgb(167, 219, 216));
        privacy.setTextSize(10);
        header.addView(privacy);
        root.addView(header);
        // Zero height with weight 1 makes the WebView fill the space between the header and the
        // tab bar.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(Color.WHITE);
        bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        String[] labels = {"Início", "Benji", "Web", "Estúdio"};
        for (int index = 0; index < tabs.length; index++) {
            // Copied into a per-iteration local so each click lambda captures its own screen name.
            String screen = screens[index];
            Button tab = tabs[index] = new Button(activity);
            tab.setText(labels[index]);
            tab.setAllCaps(false);
            tab.setTextSize(13);
            tab.setMinWidth(0);
            tab.setMinimumWidth(0);
            tab.setPadding(0, 0, 0, 0);
            tab.setOnClickListener(ignored -> navigate.accept(screen));
            bar.addView(tab, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        root.addView(bar);
        activity.setContentView(root);
        // Starts with the first tab highlighted and the plain app title.
        select("home");
        // Asks for an insets pass now that the listener and content view are in place, so the
        // padding is applied before the first layout.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * A name matching no screen leaves every tab unselected and the title at its default.
     */
    void select(String screenName) {
        String current = "PELDABEX Professor";
        for (int index = 0; index < tabs.length; index++) {
            boolean selected = screens[index].equals(screenName);
            // Each tab gets a fresh drawable on every call, so no background state is shared
            // between tabs.
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(14));
            shape.setColor(selected ? Color.rgb(222, 242, 239) : Color.WHITE);
            tabs[index].setBackground(shape);
            tabs[index].setTextColor(selected ? accent : ink);
            tabs[index].setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
            tabs[index].setSelected(selected);
            // The first tab keeps the app name, while others show their label, e.g. "web" gives
            // "Web · Professor".
            if (selected && index > 0) {
                current = tabs[index].getText().toString() + " · Professor";
            }
        }
        title.setText(current);
    }

    /**
     * Converts density-independent pixels to pixels, rounding: 14 at a density of 2.75 gives 38.5,
     * which rounds to 39.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
