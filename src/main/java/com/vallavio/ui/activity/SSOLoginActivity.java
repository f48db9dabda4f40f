package com.vallavio.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.vallavio.ValidateSSOTokenOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.L;

import java.net.MalformedURLException;
import java.net.URL;

public class SSOLoginActivity extends BaseDataDroidActivity {

	private static final String KEY_STATE_WEB_VIEW_VISIBILITY = "KEY_STATE_WEB_VIEW_VISIBILITY";
	private static final String KEY_STATE_WEB_VIEW_DATA = "KEY_STATE_WEB_VIEW_DATA";

	public static final String TAG = SSOLoginActivity.class.getSimpleName();

	public static final String EXTRA_EMAIL = "EXTRA_EMAIL";

	private static final int REQUEST_CODE_SSO_PASSWORD = 1;

	private WebView mWebView;
	private String mHTMLString;

	private String mCookiesToRemove;
	private boolean needReplace = true;

	public static void launch(Context context, String email) {
		Intent intent = new Intent(context, SSOLoginActivity.class);
		intent.putExtra(EXTRA_EMAIL, email);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sso_login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		needReplace = true;

		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.setVisibility(View.GONE);
		if (savedInstanceState != null) {
			mWebView.setVisibility(savedInstanceState.getInt(KEY_STATE_WEB_VIEW_VISIBILITY));
			mHTMLString = savedInstanceState.getString(KEY_STATE_WEB_VIEW_DATA);
			mWebView.loadData(mHTMLString, "text/html", "utf-8");
		}

		mWebView.addJavascriptInterface(new JavaScriptInterface(), "vallaVioSSOLogin");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					URL hostURL = new URL(url);
					mCookiesToRemove = hostURL.getHost();
				} catch (MalformedURLException e) {
					L.e(TAG, e);
				}
				L.d(TAG, "shouldOverrideUrlLoading: " + url);
				mWebView.loadUrl(url);
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Outside the production backend, hand the loaded page's HTML to the JS bridge
				if(!WSConfig.BASE.startsWith("https://www.vendor.example")) {
					Log.e(TAG, url);
					if(!url.startsWith("data")) {
						String html = "javascript:window.vallaVioSSOLogin.print(document.getElementsByTagName('html')[0].innerHTML);";
						view.loadUrl(html);
					}
				}
			}
		});
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
	}

	// Reloads the page with production links pointed at the local server
	public void reloadData(String data) {
		String replaced =  data.replace("https://www.vendor.example/", "http://192.168.0.10:8080/");
		mWebView.loadData(replaced, "text/html", "utf-8");
	}

	@Override
	protected void onResume() {
		super.onResume();

		String email = getIntent().getStringExtra(EXTRA_EMAIL);
		L.d(TAG, "onResume: " + email);

		if (!isRequestRunning(CloudProviderRequestFactory.REQUEST_TYPE_REQUEST_SSO_TOKEN)
				&& mWebView.getVisibility() == View.GONE && TextUtils.isEmpty(mHTMLString)) {
			L.d(TAG, "!isRequestRunning, start new request...");
			Request requestSSOToken = CloudProviderRequestFactory.requestSSOToken(email);
			mRequestList.add(requestSSOToken);
			mRequestManager.execute(requestSSOToken, this);
			dialogShowContactingServer("SSO Login");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_STATE_WEB_VIEW_VISIBILITY, mWebView.getVisibility());
		outState.putString(KEY_STATE_WEB_VIEW_DATA, mHTMLString == null ? "" : mHTMLString);
	}

	private void validateSSOToken() {
		boolean isAssociate = !getIntent().hasExtra("param bundle");
		Request validateSSOToken = CloudProviderRequestFactory.validateSSOToken(isAssociate);
		mRequestList.add(validateSSOToken);
		mRequestManager.execute(validateSSOToken, this);
		dialogShowContactingServer("SSO Login", false, null);

		CookieManager cookieManager;
		try
		{
			cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
		} catch (Exception e){
			L.e(TAG, e);
		}

		mWebView.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestDataError(Request request) {
		super.onRequestDataError(request);
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		super.onRequestFinished(request, resultData);

		L.d(TAG, "finished: " + resultData);

		switch (request.getRequestType()) {
			case CloudProviderRequestFactory.REQUEST_TYPE_REQUEST_SSO_TOKEN:
				mWebView.setVisibility(View.VISIBLE);
				mHTMLString = resultData.getString("RESULT_HTML");
				mWebView.loadData(mHTMLString, "text/html", "utf-8");
				break;
			case CloudProviderRequestFactory.REQUEST_TYPE_VALIDATE_SSO_TOKEN:
				int result = resultData.getInt("RESULT");
				switch (result) {
					case ValidateSSOTokenOperation.RESULT_REQUIRE_PASSWORD:
						L.d(TAG, "RESULT_REQUIRE_PASSWORD");
						Intent intent = new Intent(this, SSOPasswordActivity.class);
						intent.putExtra(SSOPasswordActivity.EXTRA_EMAIL, resultData.getString("RESULT_EMAIL"));
						startActivityForResult(intent, REQUEST_CODE_SSO_PASSWORD);
						break;
					case ValidateSSOTokenOperation.RESULT_LOGINED:
						getLocalStorage().setAuthToken(resultData.getString("AssociateOperation.KEY_AUTH_TOKEN"));
						startActivity(new Intent(this, MainActivity.class));
						finish();
						break;
					case ValidateSSOTokenOperation.RESULT_RE_AUTHENTICATE:
						setResult(RESULT_OK, getIntent());
						finish();
						break;
				}
				break;
			case CloudProviderRequestFactory.REQUEST_TYPE_VALIDATE_TOKEN:
				onValidateFinished(request);
				break;
			case CloudProviderRequestFactory.REQUEST_TYPE_LOGIN:
				getLocalStorage().setAuthToken(resultData.getString("AssociateOperation.KEY_AUTH_TOKEN"));
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
		}
	}

	private void onValidateFinished(Request request) {
		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_SSO_PASSWORD:
				if (resultCode == RESULT_OK) {
					String resultPassword = data.getStringExtra(SSOPasswordActivity.RESULT_PASSWORD);
					L.d(TAG, "password received");
					String resultEmail = data.getStringExtra(SSOPasswordActivity.RESULT_EMAIL);
					Request loginRequest = CloudProviderRequestFactory.login(resultEmail, resultPassword);
					mRequestList.add(loginRequest);
					mRequestManager.execute(loginRequest, this);
					dialogShowContactingServer("SSO Login");
				} else {
					finish();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}



	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		super.onRequestConnectionError(request, statusCode);

		dialogShowMessage(getString(R.string.error), getString(R.string.error_connecting_server),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						SSOLoginActivity.this.setResult(RESULT_CANCELED);
						SSOLoginActivity.this.finish();
					}
				});
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		int errorNumber = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");

		mWebView.setVisibility(View.GONE);
		switch (errorNumber)
		{
			case 38:
				showErrorMessage("Sorry we do not support SSO for your organization. Please create an account and login with your email and password.");
				break;
			case NccRequestException.SSO_INFO_NOTFOUND:
				showErrorMessage("SSO info not found");
				break;
			case NccRequestException.SSO_AUTHORIZATION_FAILED:
				showErrorMessage("AUTHORIZATION FAILED");
				break;
		}
		if(resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE") != 38)
			super.onRequestCustomError(request, resultData);
	}

	private void showErrorMessage(String message) {
		final String error = getString(R.string.error);

		MessageDialogFragment newFragment = new MessageDialogFragment(
				error, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SSOLoginActivity.this.finish();
			}
		});
		newFragment.show(getSupportFragmentManager(), error);
	}

	public class JavaScriptInterface {
		JavaScriptInterface() {}

		@JavascriptInterface
		public void submit(int stub) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					validateSSOToken();
				}
			});
		}

		@JavascriptInterface
		public void print(final String data) {
			if(needReplace) {
				Log.e(TAG + " HTML", data);
				if(data.contains("https://www.vendor.example/")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reloadData(data);
						}
					});
					needReplace = false;
				}
			}
		}
	}

	@Override
	public void finish() {
		if (null!= mCookiesToRemove){
			CookieCleaner cookieCleaner = CookieCleaner.from(this);
			cookieCleaner.clearCookieByUrl(mCookiesToRemove);
		}
		super.finish();
	}
}
