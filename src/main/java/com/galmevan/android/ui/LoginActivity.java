/*
 * Runs a provider sign-in inside a WebView and returns the service's session cookies to the
 * calling activity as its result. onCreate reads boolean intent extras ("facebook", "google",
 * "live") and loads that provider's start page on the service. Unless the "auto_login" preference
 * is true, it first wipes the stored WebView credentials, form data and cookies, so the sign-in
 * does not reuse them. LoginWebViewClient checks each finished page. When a URL containing
 * "?code=" loads, it parses the service's cookie header into a map, sets that map as the result
 * and finishes.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.galmevan.android.R;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class LoginActivity extends Activity {
	private WebView webView;
	private Events events;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        // requestWindowFeature must run before setContentView below, because the framework rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,  
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (!Utils.isTablet(this)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.evernote);
        events = new Events(this);
        webView = (WebView) findViewById(R.id.webView);
        try {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        	}
	        CookieSyncManager.createInstance(this);    
	        boolean auto = Preferences.getBooleanSharedPreference(this, "auto_login", false);
	        if (!auto) {
	        	WebViewDatabase db = WebViewDatabase.getInstance(this);
	        	db.clearHttpAuthUsernamePassword();
	        	db.clearUsernamePassword();
	        	db.clearFormData();
	        	CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
	        }
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new LoginWebViewClient());
			// The three flags are checked independently. With none set, no page is loaded and the
			// WebView stays blank.
			final boolean facebook = getIntent().getBooleanExtra("facebook", false);
			if (facebook) {
				webView.loadUrl("https://www.service.example/facebook_oauth2?auth");
			}
			final boolean google = getIntent().getBooleanExtra("google", false);
			if (google) {
				// The Firebase instance ID token is sent URL-encoded as the gcm query value.
				// Without a token the user is told and the activity closes before any page loads,
				// leaving the default canceled result.
				String googleToken = FirebaseInstanceId.getInstance().getToken();
				if (googleToken == null) {
					UI.showLongToast(this, R.string.invalid_google_account);
					finish();
					return;
				}
					
				final String url = "https://www.service.example/google_oauth2?auth&gcm=" + URLEncoder.encode(googleToken, "UTF-8");
				webView.loadUrl(url);
			}
			final boolean live = getIntent().getBooleanExtra("live", false);
			if (live) {
				webView.loadUrl("https://www.service.example/live_oauth2?auth");
			}
		} catch (Exception e) {
			Log.e("Login", "Login error", e);
			events.logError("Webview Login Error", e);
		}
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
		}
	}

    private final class LoginWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Only a URL holding "?code=" past its first character ends the flow. Every other
			// page, such as the provider's own forms, passes through untouched.
			int index = url.indexOf("?code=");
			if (index > 0) {
				try {
					CookieManager cookieManager = CookieManager.getInstance();
					String cookies = cookieManager.getCookie("https://www.service.example");
					// With no cookies for the service, no result is set, so finish below leaves
					// the default canceled result.
					if (cookies != null) {
						Log.d("Login", "cookies found");
						HashMap<String, String> map = new HashMap<>();
						// Example: the header "a=1; b=x%3D" splits into "a=1" and " b=x%3D". The
						// keys are trimmed and the values URL-decoded, giving {a:"1", b:"x="}.
						String[] pairs = cookies.split(";");
						for (String pair : pairs) {
							// Each pair is split at its first "=" only, so a value may contain "=";
							// pairs with no value are skipped.
							String[] keys = pair.split("=", 2);
							if (keys.length >= 2) {
								map.put(keys[0].trim(), URLDecoder.decode(keys[1].trim(), "UTF-8"));
							}
						}

						Intent retIntent = new Intent();
						retIntent.putExtra("cookies", map);
						setResult(RESULT_OK, retIntent);
					}
				} catch (Exception e) {
					Log.e("Login", "Login error", e);
					events.logError("Webview Page Finish Error", e);
					setResult(RESULT_CANCELED);
				} finally {
					finish();
				}
			}
		}
	}
}
