/*
 * Runs under Robolectric and passes real platform values to each overload of the helper class: a
 * TextPaint, a clip with its source, status-bar insets, two Insets bounds, and an IME type with an
 * interpolator and a duration. It then reads each value back through the platform getters.
 * assertSame is used where the same instance is expected back, and assertEquals is used for values
 * such as insets, source codes and durations.
 */
package androidx.core.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ClipData;
import android.graphics.Insets;
import android.text.TextPaint;
import android.view.ContentInfo;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.LinearInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutlineTest {
    @Test
    public void eachOutlineBuildsThePlatformObjectFromItsArguments() {
        TextPaint paint = new TextPaint();
        // assertSame rather than assertEquals, so the built object has to return the very
        // TextPaint that went in.
        assertSame(paint, Profiling$$ExternalSyntheticApiModelOutline0.m(paint).build().getTextPaint());

        ClipData clip = ClipData.newPlainText("label", "text");
        ContentInfo info = Profiling$$ExternalSyntheticApiModelOutline0.m(clip, ContentInfo.SOURCE_CLIPBOARD).build();
        assertSame(clip, info.getClip());
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.getSource());
        // Passing the finished ContentInfo back in still has to keep its clipboard source.
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, Profiling$$ExternalSyntheticApiModelOutline0.m(info).build().getSource());

        Insets top = Insets.of(0, 24, 0, 0);
        // Only the status-bar type gets an inset, a top of 24. The rebuild from the finished
        // insets below has to report the same value for that type.
        WindowInsets insets = Profiling$$ExternalSyntheticApiModelOutline0.m()
                .setInsets(WindowInsets.Type.statusBars(), top).build();
        assertEquals(top, Profiling$$ExternalSyntheticApiModelOutline0.m(insets).build()
                .getInsets(WindowInsets.Type.statusBars()));

        Insets lower = Insets.of(1, 2, 3, 4);
        Insets upper = Insets.of(5, 6, 7, 8);
        // All eight sides differ, so swapping the lower and upper bounds would fail one of the two
        // checks below.
        WindowInsetsAnimation.Bounds bounds = Profiling$$ExternalSyntheticApiModelOutline0.m(lower, upper);
        assertEquals(lower, bounds.getLowerBound());
        assertEquals(upper, bounds.getUpperBound());

        LinearInterpolator interpolator = new LinearInterpolator();
        // The IME mask, the interpolator instance and 250 ms each have to come back unchanged from
        // the getters.
        WindowInsetsAnimation animation = Profiling$$ExternalSyntheticApiModelOutline0.m(
                WindowInsets.Type.ime(), interpolator, 250L);
        assertEquals(WindowInsets.Type.ime(), animation.getTypeMask());
        assertSame(interpolator, animation.getInterpolator());
        assertEquals(250L, animation.getDurationMillis());
    }
}
