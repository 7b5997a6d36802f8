/*
 * Ties a WebView to a listener: scripts are evaluated in the view, and each result comes back to
 * the listener with its interface name. The listener supplies the names at construction, and
 * release removes them as JavaScript interfaces and drops both references.
 */
package com.lanmetra.thechurchapp.api;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanmetra.util.FormatUtil;

public class WebViewScriptBridge {
    public interface Listener {
        String[] getInterfaceNames();

        void onScriptResult(String result, String interfaceName);
    }

    private Listener listener = null;
    private String[] interfaceNames = null;
    private WebView webView = null;

    public WebViewScriptBridge(WebView webView, Listener listener) {
        this.webView = webView;
        this.listener = listener;

        // With a null view or listener, no names are kept, so no script gets JSON.parse wrapping.
        if (webView == null || listener == null) return;

        interfaceNames = listener.getInterfaceNames();
    }

    /**
     * Linear search with null-safe equality; returns -1 if nothing matches or no names were set.
     */
    private int indexOfInterfaceName(String interfaceName) {
        int index = -1;

        if (interfaceNames == null) {
            return index;
        }

        for (int i = 0; i < interfaceNames.length; i++) {
            if (FormatUtil.equalsNullSafe(interfaceNames[i], interfaceName)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * After the first call the listener is null, so repeat calls skip interface removal.
     */
    public void release() {
        if (listener != null && webView != null) {
            for (int i = 0; i < interfaceNames.length; i++) {
                webView.removeJavascriptInterface(interfaceNames[i]);
            }
        }

        listener = null;
        webView = null;
    }

    public void evaluateScript(String script, String interfaceName) {
        if (webView == null || script == null) return;

        // Scripts for a known interface are wrapped, so "x" runs as "JSON.parse(x)"; others run as
        // given.
        script = indexOfInterfaceName(interfaceName) != -1 ? String.format("JSON.parse(%s)", script) : script;
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Results that arrive after release are dropped.
                if (listener != null) {
                    listener.onScriptResult(value, interfaceName);
                }
            }
        });
    }
}
