/*
 * Shows one of several fixed web pages in a WebView, picked by an integer the launching intent
 * passes under WEB_TYPE. onCreate reads the type, configures the WebView, sets the title and loads
 * the matching address. The call, SMS and voucher lists also append the logged-in account from
 * Login.username. PageWebViewClient shows a shared UiUtil progress dialog while a page loads and
 * closes it when loading ends. onKeyDown walks back through the WebView history before letting the
 * back key leave the activity.
 */
package org.obvelia.ui.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import org.obvelia.login.Login;
import org.obvelia.ui.UiUtil;
import org.miroro.sipua.R;

public class MoreWebInfoActivity extends Activity{
	public static final String WEB_TYPE = "web_type";
	
	/**
	 * Values that callers put under WEB_TYPE; each selects one case in the switch in onCreate, so
	 * adding a page needs a constant, an address and a case.
	 */
	public static final int TYPE_SYSTEM_HELP = 1;
	public static final int TYPE_ABOUT_US = 3;
	public static final int TYPE_NEW_BROADCAST = 2;
	public static final int TYPE_CALL_LIST = 6;
	public static final int TYPE_SMS_LIST = 5;
	public static final int TYPE_VOUCHER_LIST = 4;
	public static final int TYPE_WEB_PAY = 7;
	public static final int TYPE_FEE_INFO = 8;
	/**
	 * Base addresses loaded by onCreate; the call, SMS and voucher list addresses get an acct
	 * query added there, and the others are loaded exactly as written.
	 */
	public static final String WEB_HELP = "http://portal.example/wap/help.html";
	public static final String WEB_ABOUT_US = "http://portal.example/wap/about.html";
	public static final String WEB_NEW_BROADCAST = "http://portal.example/wap/news.html";
	public static final String WEB_CALL_LIST = "http://portal.example/wap/calllist.php";
	public static final String WEB_SMS_LIST = "http://portal.example/wap/smslist.php";
	public static final String WEB_VOUCHER_LIST = "http://portal.example/wap/voucherlist.php";
	public static final String WEB_WEB_PAY = "http://shop.example/?spm=0.0.0.0.yeRYiR";
	public static final String WEB_FEE_INFO = "http://portal.example/wap/feeinfo.php";
	
	final Activity activity = this;
	private WebView mWebView;
	private TextView infotoptitle;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_web_info);
		
		infotoptitle = (TextView) findViewById(R.id.infotoptitle);
		mWebView = (WebView) findViewById(R.id.more_webview_id);
		
		Intent intent = getIntent();
		// -1 marks a missing extra, and then nothing below runs: the WebView stays empty and the
		// back text gets no listener, though the back key still works through onKeyDown. A type
		// with no case, such as 9, gets the settings but no title or page.
		int type = intent.getIntExtra(WEB_TYPE, -1);
		if(type != -1) {
			mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			// LOAD_NO_CACHE makes each load go to the network instead of reusing cached copies.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// The client is set before any loadUrl call, so the first page already raises the
			// progress dialog and can produce the error toast.
			mWebView.setWebViewClient(new PageWebViewClient());
			switch (type) {
			case TYPE_SYSTEM_HELP:
				infotoptitle.setText(R.string.system_help);			
				mWebView.loadUrl(WEB_HELP);
				break;
			case TYPE_ABOUT_US:
				infotoptitle.setText(R.string.about_us);
				mWebView.loadUrl(WEB_ABOUT_US);
				break;
			case TYPE_NEW_BROADCAST:
				infotoptitle.setText(R.string.new_broadcast);
				mWebView.loadUrl(WEB_NEW_BROADCAST);
				break;
			case TYPE_VOUCHER_LIST:
				infotoptitle.setText(R.string.qv);
				// The logged-in user is passed as the acct parameter; for example, username 1001
				// gives voucherlist.php?acct=1001.
				mWebView.loadUrl(WEB_VOUCHER_LIST+"?acct="+Login.username);
				break;
			case TYPE_SMS_LIST:
				infotoptitle.setText(R.string.qs);
				mWebView.loadUrl(WEB_SMS_LIST+"?acct="+Login.username);
				break;
			case TYPE_CALL_LIST:
				infotoptitle.setText(R.string.qc);
				mWebView.loadUrl(WEB_CALL_LIST+"?acct="+Login.username);
				break;
			case TYPE_WEB_PAY:
				infotoptitle.setText(R.string.recharge_taobao_title);
				mWebView.loadUrl(WEB_WEB_PAY);
				break;
			case TYPE_FEE_INFO:
				infotoptitle.setText(R.string.qf);  
				mWebView.loadUrl(WEB_FEE_INFO);
				break;

			default:
				break;
			}
			
			TextView mTextViewBack = (TextView) findViewById(R.id.back);		
			mTextViewBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	/**
	 * Keeps link navigation inside this WebView and ties the shared UiUtil progress dialog to page
	 * load events.
	 */
	private class PageWebViewClient extends WebViewClient {
		private ProgressDialog progressBar;

		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        // Only a toast is shown here; closing the progress dialog is left to onPageFinished or
	        // onKeyDown.
	        Toast.makeText(MoreWebInfoActivity.this, getResources().getString(R.string.more_load_fail), Toast.LENGTH_LONG).show();
	    }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads the clicked link in this same view; the default WebViewClient returns false,
			// so the WebView handles the navigation itself rather than passing it to another app.
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			UiUtil.closeProgressDialog();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Every page start, including links followed inside the view, shows the dialog again;
			// onPageFinished and the back-key path close it.
			UiUtil.showProgressDialog(MoreWebInfoActivity.this, getResources().getString(R.string.more_loading_page), true);
			super.onPageStarted(view, url, favicon);
		}

	}
	
	@Override
	protected void onDestroy() {
		// The WebView belongs to this activity and is not reused, so loading is stopped and the
		// view released before the activity itself is torn down.
		mWebView.stopLoading();
		mWebView.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back first walks the WebView history. The dialog is closed here because the interrupted
		// load is stopped. Returning true consumes the key so the activity stays open, and with no
		// history the default handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			UiUtil.closeProgressDialog();
			mWebView.stopLoading();
			mWebView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
