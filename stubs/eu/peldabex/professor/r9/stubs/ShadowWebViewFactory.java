// Stand-in for the WebView provider's statics under Robolectric: a shadow of WebViewFactory, named
// in robolectric.properties, that serves only WebChromeClient.FileChooserParams.parseResult.
package eu.peldabex.professor.r9.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.webkit.WebViewFactory", isInAndroidSdk = false)
public class ShadowWebViewFactory {
    @Implementation
    protected static WebViewFactoryProvider getProvider() {
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                ShadowWebViewFactory.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> {
                    // Every Statics method except parseFileChooserResult throws
                    // UnsupportedOperationException in this stub, unlike the real provider's
                    // statics, which implement them.
                    if (!"parseFileChooserResult".equals(method.getName())) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return parseFileChooserResult((Integer) args[0], (Intent) args[1]);
                });
        return (WebViewFactoryProvider) Proxy.newProxyInstance(ShadowWebViewFactory.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> {
                    // Likewise, every provider method but getStatics throws here, whereas the real
                    // WebView provider implements them, including createWebView.
                    if (!"getStatics".equals(method.getName())) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return statics;
                });
    }

    /** The picked documents: each of the result's clip items, else its data, else null. */
    private static Uri[] parseFileChooserResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip == null) return data.getData() == null ? null : new Uri[]{data.getData()};
        Uri[] picked = new Uri[clip.getItemCount()];
        for (int index = 0; index < picked.length; index++) picked[index] = clip.getItemAt(index).getUri();
        return picked;
    }
}
