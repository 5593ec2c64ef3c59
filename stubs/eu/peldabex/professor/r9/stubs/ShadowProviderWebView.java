// Stand-in for the WebView provider under Robolectric: a shadow of WebView, named in
// robolectric.properties, whose class loader androidx.webkit searches for the provider's glue
// (org.chromium.support_lib_glue.SupportLibReflectionUtil in stubs/).
package eu.peldabex.professor.r9.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Unlike WebView, yields the test loader, not the provider's.
 */
@Implements(WebView.class)
public class ShadowProviderWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowProviderWebView.class.getClassLoader();
    }
}
