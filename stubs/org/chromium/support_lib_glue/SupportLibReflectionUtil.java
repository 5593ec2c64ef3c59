// Stand-in for the WebView provider's glue (the browser side of androidx.webkit), which the
// Android host here does not have. It serves only the web-message side that the app calls:
// WebViewCompat.addWebMessageListener, and one call, post, that sends a message as a page would.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
    /** Each WebView's listeners by channel name: the allowed origin rules and the listener. */
    private static final Map<WebView, Map<String, Object[]>> LISTENERS = new WeakHashMap<>();

    /** Looked up and called by androidx.webkit through the WebView class loader. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            // Only web message listeners are reported, though a real provider reports many
            // features.
            case "getSupportedFeatures" -> new String[]{Features.WEB_MESSAGE_LISTENER};
            case "createWebView" -> provider((WebView) args[0]);
            default -> null;
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            // Other calls, removeWebMessageListener among them, do nothing here, unlike the real
            // provider.
            if ("addWebMessageListener".equals(method.getName())) {
                LISTENERS.computeIfAbsent(view, ignored -> new HashMap<>())
                        .put((String) args[0], new Object[]{args[1], args[2]});
            }
            return null;
        };
    }

    /**
     * Posts data on the channel as a page at origin in the main frame or a subframe would. It
     * reaches the listener only where the origin matches one of its rules, exactly or as "*".
     * Returns the list that the listener's replies are added to, now or later.
     */
    public static List<String> post(WebView view, String channel, String origin, boolean mainFrame, String data) {
        List<String> replies = new ArrayList<>();
        Object[] listener = LISTENERS.getOrDefault(view, Map.of()).get(channel);
        List<String> rules = listener == null ? List.of() : List.of((String[]) listener[0]);
        if (!rules.contains("*") && !rules.contains(origin)) return replies;
        InvocationHandler message = (proxy, method, args) ->
                "getData".equals(method.getName()) ? data : new InvocationHandler[0];
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            if ("getOrCreatePeer".equals(method.getName())) {
                if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                return peer[0];
            }
            if ("postMessage".equals(method.getName())) replies.add((String) args[0]);
            return null;
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class,
                (InvocationHandler) listener[1]).onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
        return replies;
    }
}
