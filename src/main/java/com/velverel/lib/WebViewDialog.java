/*
 * Shows a web page full-screen in a dialog and reports back through a delegate when it closes or
 * when a redirect is caught. onCreate sets up a loading spinner and the back-key handling, then
 * setUpWebView inflates the layout, wires the buttons or blocks scrolling, and starts loading. The
 * inner WebViewClient shows the spinner while a page loads and hides it when the load ends. It
 * dismisses the dialog when the delegate claims a redirect URL, and on load or SSL errors. The
 * dialog, the spinner and the client all share mWebView and mSpinner, so mSpinner must exist
 * before any page loads.
 */
package com.velverel.lib;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class WebViewDialog extends Dialog {
	private String requestUrl;

	private WebView mWebView;
	private ProgressDialog mSpinner;
	private WebViewDialogDelegate delegate;
	/**
	 * When true, the back and close buttons and the back key work; when false, the button bar is
	 * hidden and scrolling is blocked.
	 */
	private boolean closable;

	public WebViewDialog(Context context, String requestUrl,
			WebViewDialogDelegate delegate, boolean closable) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.requestUrl = requestUrl;
		this.delegate = delegate;
		this.closable = closable;
	}

	public interface WebViewDialogDelegate {
		void closeWebView();
		boolean checkRedirectUrl(String url);
	}

	/**
	 * Tears down the spinner and the WebView, and swallows any exception so that the dialog is
	 * still dismissed and the delegate is still notified.
	 */
	private void onClose() {
		try {
			mSpinner.dismiss();
			if (mWebView != null) {
				mWebView.stopLoading();
				mWebView.destroy();
				// Cleared so that onBack becomes a no-op after closing.
				mWebView = null;
			}
		} catch (Exception e) {

		}

		dismiss();
		if (delegate != null) {
			delegate.closeWebView();
		}
	}
	
	/**
	 * Steps back in the WebView history while there is any, and closes the dialog once the first
	 * page is reached.
	 */
	private void onBack(){
		if(mWebView == null){
			return;
		}
		
		if(mWebView.canGoBack()){																	
			mWebView.goBack();
		}else{
			onClose();
		}
	}

	private void setUpWebView() {

		setContentView(R.layout.webview_fullscreen);
		mWebView = findViewById(R.id.webview);
		Button backButton = findViewById(R.id.back);
		Button closeButton = findViewById(R.id.close);

		mWebView.setScrollContainer(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

	
		mWebView.getSettings().setJavaScriptEnabled(true);

		String tempUrl = requestUrl;

		// Strip path segments until only the scheme and host remain
		while (true) {
			int slashIndex = tempUrl.lastIndexOf('/');
			if (slashIndex <= 10) {
				break;
			}
			tempUrl = tempUrl.substring(0, slashIndex);
		}

		mWebView.setWebViewClient(new CSWebViewClient(delegate, tempUrl));
		mWebView.loadUrl(requestUrl);

		if (closable) {
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBack();
				}
			});

			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClose();
				}
			});
		} else {
			// Without the button bar there is no way to close the page from here, so it closes
			// only through the client callbacks.
			findViewById(R.id.relayout).setVisibility(View.GONE);
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.performClick();
					}
					// Returns true only for moves, which consumes them so the page cannot be
					// scrolled, while taps still reach the WebView.
					return event.getAction() == MotionEvent.ACTION_MOVE;
				}
			});
		}

		mWebView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before setUpWebView because the client's onPageStarted shows this spinner as
		// soon as loading begins.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		if (closable) {
			// One listener is shared by the spinner and the dialog, so the back key still
			// navigates while the spinner window has focus.
			DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
							onBack();
						return true;
					} else {
						return false;
					}
				}
			};

			mSpinner.setOnKeyListener(keyListener);
			setOnKeyListener(keyListener);

		} else {
			mSpinner.setCancelable(false);
			setCancelable(false);
		}

		// Must come before setContentView, which is called inside setUpWebView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setUpWebView();
	}

	/**
	 * Valid only after onCreate has set the layout, since the title view comes from it.
	 */
	public void setTitle(String title) {
		((TextView) findViewById(R.id.title)).setText(title);
	}

	private class CSWebViewClient extends WebViewClient {
		private String domainUrl;
		private WebViewDialogDelegate clientDelegate;

		private CSWebViewClient(WebViewDialogDelegate clientDelegate,
				String domainUrl) {
			this.domainUrl = domainUrl;
			this.clientDelegate = clientDelegate;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only this path and the SSL path call closeWebView; a caught redirect only dismisses.
			if (clientDelegate != null) {
				clientDelegate.closeWebView();
			}
			dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			if (clientDelegate != null) {
				// A URL claimed by the delegate is not loaded; the spinner of a page still loading
				// goes, the WebView is destroyed and the dialog closes without calling closeWebView.
				if (clientDelegate.checkRedirectUrl(url)) {
					view.stopLoading();
					mSpinner.dismiss();
					view.destroy();
					dismiss();
					return;
				}
			}

			super.onPageStarted(view, url, favicon);
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mSpinner.isShowing()) {
				mSpinner.dismiss();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The page with the certificate error is never shown; the load is cancelled and the
			// dialog closes.
			handler.cancel();
			if (clientDelegate != null) {
				clientDelegate.closeWebView();
			}
			dismiss();
		}
	}
}
