/*
 * The game's web page: a WebViewDialog for url with title shown in its bar. It can be closed
 * (back and close buttons, back key) unless v2 is "0". No redirect URL is claimed and nothing
 * more happens on close.
 */
package com.velverel.lib;

import android.content.Context;
import android.os.Bundle;

public class CSWebView extends WebViewDialog {
    private final String title;

    public CSWebView(Context context, String title, String url, String v2) {
        super(context, url, new WebViewDialogDelegate() {
            @Override
            public void closeWebView() {
            }

            @Override
            public boolean checkRedirectUrl(String url) {
                return false;
            }
        }, !"0".equals(v2));
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);
    }
}
