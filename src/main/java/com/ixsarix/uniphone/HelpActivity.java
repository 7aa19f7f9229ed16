/*
 * Chooses a help, FAQ, feedback, terms or get-code page from the "internalwebpage" intent extra
 * and shows it in a WebView. When the device has a connected WIFI or MOBILE network, it loads a
 * remote URL. Otherwise it renders a local HTML page built from string resources. getOnlineLink
 * and getDisplayLink pick the URL and the footer link text from the FeatureManager customization
 * flags and the Csettings home country. getRedirectLang supplies the language suffix that most
 * URLs end with. onStart and onStop report this screen's visibility to VisibilityHandler.
 */
package com.ixsarix.uniphone;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;

import java.util.Locale;

/**
 * HelpActivity supports offline web view of Help HTML content.
 *
 */
public class HelpActivity extends Activity {
	private static final String HTTP_SCHEME = "http://";
	/**
	 * MIME type and encoding passed to every loadDataWithBaseURL call for locally built pages;
	 * they match the UTF-8 meta tag written by formatOfflineHtmlContent.
	 */
	private static final String HTTP_MIME_TYPE = "text/html";
	private static final String HTTP_ENCODING = "UTF-8";
	private static final String DEFAULT_TERMS_CONDITIONS_PATH = "http://www.vendor.example/terms";
	private static final String DEFAULT_FAQ_PATH = "http://www.vendor.example/faq";
	private static final String DEFAULT_FEEDBACK_PATH = "http://www.vendor.example/feedback";
	private static final String DEFAULT_HELP_PATH = "http://www.vendor.example/help";
	/**
	 * The *_DISPLAY_PATH values carry no scheme because they are only used as visible anchor text
	 * in offline footers, while the matching *_PATH values with a scheme form the anchor's href.
	 */
	private static final String DEFAULT_DISPLAY_PATH = "www.vendor.example";
	private static final String DEFAULT_SERVICE_PATH = "www.vendor.example/";
	private static final String DEFAULT_GET_CODE_PATH = "www.vendor.example/";

	private static final String ZON_PHONE_TERMS_CONDITIONS_PATH = "http://www.carrier-pt.example/appphone/condicoesgerais";
	private static final String ZON_PHONE_HELP_PATH = "http://www.carrier-pt.example/appphone/manual";
	private static final String ZON_PHONE_GET_CODE_PATH = "http://www.carrier-pt.example/appphone"; 
	private static final String ZON_PHONE_DISPLAY_PATH = "www.carrier-pt.example/appphone/manual";
	private static final String ZON_PHONE_SERVICE_PATH = "www.carrier-pt.example/";
	
	// Tele2 Phone : Help, Service, FAQ. Feedback and Terms & Conditions are different
	// per country
	private static final String TELE2_PHONE_EE_HELP_PATH = "http://www.carrier-ee.example/redirect/carrierphone/help/";
	private static final String TELE2_PHONE_EE_SERVICE_PATH = "www.carrier-ee.example/redirect/carrierphone/";
	private static final String TELE2_PHONE_EE_FAQ_PATH = "http://www.carrier-ee.example/redirect/carrierphone/faq/";
	private static final String TELE2_PHONE_EE_FEEDBACK_PATH = "http://www.carrier-ee.example/redirect/carrierphone/fb/";
	private static final String TELE2_PHONE_EE_DISPLAY_PATH = "www.carrier-ee.example";
	private static final String TELE2_PHONE_EE_TERMS_CONDITIONS_PATH = "http://www.carrier-ee.example/redirect/carrierphone/tac/";
	private static final String TELE2_PHONE_LV_HELP_PATH = "http://www.carrier-lv.example/redirect/carrierphone/help/";
	private static final String TELE2_PHONE_LV_SERVICE_PATH = "www.carrier-lv.example/redirect/carrierphone/";
	private static final String TELE2_PHONE_LV_FAQ_PATH = "http://www.carrier-lv.example/redirect/carrierphone/faq/";
	private static final String TELE2_PHONE_LV_FEEDBACK_PATH = "http://www.carrier-lv.example/redirect/carrierphone/fb/";
	private static final String TELE2_PHONE_LV_DISPLAY_PATH = "www.carrier-lv.example";
	private static final String TELE2_PHONE_LV_TERMS_CONDITIONS_PATH = "http://www.carrier-lv.example/redirect/carrierphone/tac/";
	private static final String TELE2_PHONE_LT_HELP_PATH = "http://www.carrier-lt.example/redirect/carrierphone/help/";
	private static final String TELE2_PHONE_LT_SERVICE_PATH = "www.carrier-lt.example/redirect/carrierphone/";
	private static final String TELE2_PHONE_LT_FAQ_PATH = "http://www.carrier-lt.example/redirect/carrierphone/faq/";
	private static final String TELE2_PHONE_LT_FEEDBACK_PATH = "http://www.carrier-lt.example/redirect/carrierphone/fb/";
	private static final String TELE2_PHONE_LT_DISPLAY_PATH = "www.carrier-lt.example";
	private static final String TELE2_PHONE_LT_TERMS_CONDITIONS_PATH = "http://www.carrier-lt.example/redirect/carrierphone/tac/";
	
	private static final String PILDYK_CALL_HELP_PATH = "http://www.prepaid-lt.example/redirect/prepaidcall/help/";
	private static final String PILDYK_CALL_SERVICE_PATH = "www.prepaid-lt.example/redirect/prepaidcall/";
	private static final String PILDYK_CALL_FAQ_PATH = "http://www.prepaid-lt.example/redirect/prepaidcall/faq/";
	private static final String PILDYK_CALL_FEEDBACK_PATH = "http://www.prepaid-lt.example/redirect/prepaidcall/fb/";	
	private static final String PILDYK_CALL_DISPLAY_PATH = "www.prepaid-lt.example";
	private static final String PILDYK_CALL_TERMS_CONDITIONS_PATH = "http://www.prepaid-lt.example/redirect/prepaidcall/tac/";

	// Tele2 Plus46
	private static final String TELE2_PLUS46_HELP_PATH = "http://www.carrier-se.example/redirect/intl/help/";
	private static final String TELE2_PLUS46_SERVICE_PATH = "www.carrier-se.example/redirect/intl/";
	private static final String TELE2_PLUS46_FAQ_PATH = "http://www.carrier-se.example/redirect/intl/faq/";
	private static final String TELE2_PLUS46_FEEDBACK_PATH = "http://www.carrier-se.example/redirect/intl/fb/";
	private static final String TELE2_PLUS46_DISPLAY_PATH = "www.carrier-se.example/intl";
	private static final String TELE2_PLUS46_TERMS_CONDITIONS_PATH = "http://www.carrier-se.example/redirect/intl/tac/";
	
    /**
     * Each code equals the constant's declaration position. Callers pass it as an int extra, and
     * getInternalWebPageFromCode maps it back.
     */
    public enum InternalWebPage {
		HELP(0),
		HELP_OFFLINE(1),
		GET_CODE(2),
		TERMS(3),
		FAQ(4),
		FEEDBACK(5);

		private int code;
		
		private InternalWebPage(int c) {
		    code = c;
		}

		public int getCode() {
		    return code;
		}

		/**
		 * Any code outside 0..5, for example -1 or 6, falls through the switch and returns HELP.
		 */
		public static InternalWebPage getInternalWebPageFromCode(int pageCode) {
		    InternalWebPage ret = HELP;
		    switch(pageCode) {
		    case 0:
		    	ret = HELP;
		    	break;
		    case 1:
		    	ret = HELP_OFFLINE;
		    	break;
		    case 2:
		    	ret = GET_CODE;
		    	break;
		    case 3:
		    	ret = TERMS;
		    	break;
		    case 4:
		    	ret = FAQ;
		    	break;
		    case 5:
		    	ret = FEEDBACK;
		    	break;
		    	
		    }
		    return ret;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_view);
		
		WebView webview = (WebView) findViewById(R.id.webview);
		
		// Enable JavaScript for WebView.
		webview.getSettings().setJavaScriptEnabled(true);
		
		// A missing extra reads as 0, so an intent without it opens HELP.
		InternalWebPage page = InternalWebPage.getInternalWebPageFromCode(getIntent().getIntExtra("internalwebpage", 0));
		// Name and code are joined with no separator, so code 1 logs "Load
		// internalpage:HELP_OFFLINE1".
		UniPhoneLog.i("HelpActivity", "Load internalpage:"+page.name() + getIntent().getIntExtra("internalwebpage", 0));
		
		switch(page) {
		// Always rendered locally, with no connectivity check. Null links drop the footer and use
		// the generic home-country text.
		case HELP_OFFLINE: {
			String offlineHelpHtml = formatOfflineHtmlContent(R.string.offline_help_content,
						R.string.offline_help_footer,
						null,
						null);
				webview.loadDataWithBaseURL(null, offlineHelpHtml, HTTP_MIME_TYPE, HTTP_ENCODING, null);
			break;
		}
		case TERMS:
			// Connectivity is checked once, at creation. If the network changes later, the page
			// already chosen is not reloaded.
			if (hasInternetConnection()) {
				String termsUrl = getOnlineLink(page);
				webview.loadUrl(termsUrl);
			} else {
				String offlineTermsHtml;
				// For this customization, the offline terms page gets null links, so it has no
				// footer and the home-country text is the generic one.
				if (FeatureManager.isZonPhoneCustomized()) {
					offlineTermsHtml = formatOfflineHtmlContent(R.string.offline_terms_content,
							R.string.offline_terms_footer,
							null,
							null);
				} else {
					offlineTermsHtml = formatOfflineHtmlContent(R.string.offline_terms_content,
							R.string.offline_terms_footer,
							getOnlineLink(page),
							getDisplayLink());
				}
				webview.loadDataWithBaseURL(null, offlineTermsHtml, HTTP_MIME_TYPE, HTTP_ENCODING, null);
			}
			break;

			
		// Unlike the other online pages, this one loads its URL without checking connectivity, so
		// no local fallback page is built.
		case GET_CODE:
			webview.getSettings().setJavaScriptEnabled(true);
			webview.loadUrl(getOnlineLink(page));
			break;
		case FAQ:
			if (hasInternetConnection()) {
				webview.loadUrl(getOnlineLink(page));
			} else {
				String offlineHelpHtml = formatOfflineHtmlContent(R.string.offline_help_content,
						R.string.offline_help_footer,
						getOnlineLink(page),
						getDisplayLink());
				webview.loadDataWithBaseURL(null, offlineHelpHtml, HTTP_MIME_TYPE, HTTP_ENCODING, null);
			}
			break;

		case FEEDBACK:
			if (hasInternetConnection()) {
				webview.loadUrl(getOnlineLink(page));
			} else {
				String offlineFeedbackHtml = formatOfflineHtmlContent(R.string.offline_feedback_content,
						R.string.offline_feedback_footer,
						getOnlineLink(page),
						getDisplayLink());
				webview.loadDataWithBaseURL(null, offlineFeedbackHtml, HTTP_MIME_TYPE, HTTP_ENCODING, null);
			}
			break;

		case HELP:
		default:			
			if (hasInternetConnection()) {
				webview.loadUrl(getOnlineLink(page));
			} else {
				String offlineHelpHtml = formatOfflineHtmlContent(R.string.offline_help_content,
						R.string.offline_help_footer,
						getOnlineLink(page),
						getDisplayLink());
				webview.loadDataWithBaseURL(null, offlineHelpHtml, HTTP_MIME_TYPE, HTTP_ENCODING, null);
			}
			 break;
		}
		
		// Enable built-in zoom controls.
		webview.getSettings().setBuiltInZoomControls(true);
		
		// Setting any WebViewClient keeps link navigation inside this WebView rather than handing
		// it to another app. The override just returns the base result.
		webview.setWebViewClient(new WebViewClient(){
		
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
				
			}
		});
	}
	
	@Override
	protected void onStart() {
		// The flag is true between onStart and onStop, so VisibilityHandler sees this screen as
		// foreground only while it is started.
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.HELP_ACTIVITY, true);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.HELP_ACTIVITY, false);
		super.onStop();
	}

	/**
	 * Returns true if any reported network of type name WIFI or MOBILE is connected. Other types
	 * are ignored, and a null array gives false.
	 */
	protected boolean hasInternetConnection() {
		boolean ret = false;
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		if (netInfo != null) {
			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						haveConnectedWifi = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if (ni.isConnected())
						haveConnectedMobile = true;
			}
		}

		ret = haveConnectedWifi || haveConnectedMobile;
		return ret;
	}
	
    /**
     * Builds a standalone UTF-8 HTML page: the app name as heading, the content string, and an
     * optional footer link. The footer appears only when both link arguments are non-null. If
     * either is null, or no home country has been selected yet, the generic home-country text is
     * used.
     */
    private String formatOfflineHtmlContent(int contentId,
    										int footerId,
    										String linkFooter,
    										String displayLinkFooter) {
    	
    	// The generic text is used whenever the footer is dropped, and also when the selection is
    	// negative, which the code treats as not chosen yet.
    	String homeCountry;
    	
    	if (linkFooter == null || 
    			displayLinkFooter == null || Csettings.getHomeCountrySelection() < 0) {
    		homeCountry = getString(R.string.in_your_home_country_when_not_yet_selected);
    	} else {
			String[] countries = this.getResources().getStringArray(R.array.in_set_home_country);
			// The home-country selection is used directly as an index into the in_set_home_country
			// array, so the two must stay in the same order.
			homeCountry = countries[Csettings.getHomeCountrySelection()];
    	}
		
    	// The app name is written twice: once here as the page heading, and again as the first
    	// format argument of the content string.
    	StringBuilder formatContent = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body><header><h1>");
    	formatContent.append(getString(R.string.app_name) +	"</h1></header>" +	"<section>");
    	// The content resource is formatted with three arguments in this order: app name, vendor
    	// name, home country. The resource's placeholders must match that order.
    	formatContent.append(getString(contentId,
				getString(R.string.app_name),
				getString(R.string.vendor_name),
				homeCountry));
	    formatContent.append("</section>");
	    if (linkFooter != null &&
	    	displayLinkFooter != null) {														    	
	    	// The footer resource receives a single argument, a ready-made anchor whose href is
	    	// linkFooter and whose text is displayLinkFooter. The link therefore shows the short
	    	// host text but opens the full URL.
	    	formatContent.append("<hr><footer>" +
      			getString(footerId, 				    		
   	    			"<a href=\"" + linkFooter + "\">" + displayLinkFooter +
   				"</a>") + "</footer>");
	    }
	    formatContent.append("</body></html>");

	    return formatContent.toString();
    }

    /**
     * The flags are tested in a fixed order and the first true one wins. The same order is used in
     * getOnlineLink, so the footer's text and href come from the same branch.
     */
    public static String getDisplayLink() {
		String displayLink;
		
		if (FeatureManager.isTele2Plus46Customized()) {
	   		displayLink = TELE2_PLUS46_DISPLAY_PATH;
		} else if (FeatureManager.isTele2PhoneCustomized()) {
			// A home country other than "EE", "LT" or "LV" falls back to the EE constant.
			// getOnlineLink does the same for every page type.
			if (Csettings.getHomeCountry().compareToIgnoreCase("EE") == 0) {
		   		displayLink = TELE2_PHONE_EE_DISPLAY_PATH;
			} else if (Csettings.getHomeCountry().compareToIgnoreCase("LT") == 0) {
				displayLink = TELE2_PHONE_LT_DISPLAY_PATH;
			} else if (Csettings.getHomeCountry().compareToIgnoreCase("LV") == 0) {
				displayLink = TELE2_PHONE_LV_DISPLAY_PATH;
			} else {
				displayLink = TELE2_PHONE_EE_DISPLAY_PATH;
			}
		} else if (FeatureManager.isZzPhoneCustomized()) {
	   		// This flag reuses the LV constants here and in every getOnlineLink case, whatever the
	   		// home country is.
	   		displayLink = TELE2_PHONE_LV_DISPLAY_PATH;
		} else if (FeatureManager.isPildykPhoneCustomized()) {
	   		displayLink = PILDYK_CALL_DISPLAY_PATH;
		} else if (FeatureManager.isZonPhoneCustomized()) {
			displayLink = ZON_PHONE_DISPLAY_PATH;
		} else {
			displayLink = DEFAULT_DISPLAY_PATH;
		}
		return displayLink;
    }
    
    /**
     * Picks the URL by page type, then by customization flag and home country. Most branches
     * append getRedirectLang(), so a help URL becomes the help path followed by, for example,
     * "et". Pages with no case of their own, such as HELP_OFFLINE, take the HELP branch.
     */
    private String getOnlineLink(InternalWebPage page) {
		String onlineLink;
		
		switch(page) {
		case TERMS:
	    	if (FeatureManager.isTele2Plus46Customized()) {
	    		onlineLink = TELE2_PLUS46_TERMS_CONDITIONS_PATH + getRedirectLang();
	    	} else if (FeatureManager.isTele2PhoneCustomized()) {
		    	if (Csettings.getHomeCountry().compareToIgnoreCase("EE") == 0) {
		    		onlineLink = TELE2_PHONE_EE_TERMS_CONDITIONS_PATH + getRedirectLang();
		    	} else if (Csettings.getHomeCountry().compareToIgnoreCase("LT") == 0) {
		    		onlineLink = TELE2_PHONE_LT_TERMS_CONDITIONS_PATH + getRedirectLang();
		    	} else if (Csettings.getHomeCountry().compareToIgnoreCase("LV") == 0) {
		    		onlineLink = TELE2_PHONE_LV_TERMS_CONDITIONS_PATH + getRedirectLang();
		    	} else {
		    		onlineLink = TELE2_PHONE_EE_TERMS_CONDITIONS_PATH + getRedirectLang();
		    	}
	    	} else if (FeatureManager.isZzPhoneCustomized()) {
	    		onlineLink = TELE2_PHONE_LV_TERMS_CONDITIONS_PATH + getRedirectLang();
	    	} else if (FeatureManager.isPildykPhoneCustomized()) {
	    		onlineLink = PILDYK_CALL_TERMS_CONDITIONS_PATH + getRedirectLang();
	    	} else if (FeatureManager.isZonPhoneCustomized()) {
	    		// This customization's URLs never get a language suffix, and it has no FAQ or
	    		// feedback entry. Those pages fall through to the default paths.
	    		onlineLink = ZON_PHONE_TERMS_CONDITIONS_PATH;
			} else {
	    		onlineLink = DEFAULT_TERMS_CONDITIONS_PATH;
			}
			break;
			
		case FAQ:
	    	if (FeatureManager.isTele2Plus46Customized()) {
	    		onlineLink = TELE2_PLUS46_FAQ_PATH + getRedirectLang();
	    	} else if (FeatureManager.isTele2PhoneCustomized()) {
		    	if (Csettings.getHomeCountry().compareToIgnoreCase("EE") == 0) {
		    		onlineLink = TELE2_PHONE_EE_FAQ_PATH + getRedirectLang();
		    	} else if (Csettings.getHomeCountry().compareToIgnoreCase("LT") == 0) {
		    		onlineLink = TELE2_PHONE_LT_FAQ_PATH + getRedirectLang();
		    	} else if (Csettings.getHomeCountry().compareToIgnoreCase("LV") == 0) {
		    		onlineLink = TELE2_PHONE_LV_FAQ_PATH + getRedirectLang();
		    	} else {
		    		onlineLink = TELE2_PHONE_EE_FAQ_PATH + getRedirectLang();
		    	}
	    	} else if (FeatureManager.isZzPhoneCustomized()) {
	    		onlineLink = TELE2_PHONE_LV_FAQ_PATH + getRedirectLang();
	    	} else if (FeatureManager.isPildykPhoneCustomized()) {
	    		onlineLink = PILDYK_CALL_FAQ_PATH + getRedirectLang();
			} else {
	    		onlineLink = DEFAULT_FAQ_PATH;
			}
			break;
			
		case FEEDBACK:
	    	if (FeatureManager.isTele2Plus46Customized()) {
	    		onlineLink = TELE2_PLUS46_FEEDBACK_PATH + getRedirectLang();
	    	} else if (FeatureManager.isTele2PhoneCustomized()) {
		    	if (Csettings.getHomeCountry().compareToIgnoreCase("EE") == 0) {
		    		onlineLink = TELE2_PHONE_EE_FEEDBACK_PATH + getRedirectLang();
		    	} else if (Csettings.getHomeCountry().compareToIgnoreCase("LT") == 0) {
		    		onlineLink = TELE2_PHONE_LT_FEEDBACK_PATH + getRedirectLang();
		    	} else if (Csettings.getHomeCountry().compareToIgnoreCase("LV") == 0) {
		    		onlineLink = TELE2_PHONE_LV_FEEDBACK_PATH + getRedirectLang();
		    	} else {
		    		onlineLink = TELE2_PHONE_EE_FEEDBACK_PATH + getRedirectLang();
		    	}
	    	} else if (FeatureManager.isZzPhoneCustomized()) {
	    		onlineLink = TELE2_PHONE_LV_FEEDBACK_PATH + getRedirectLang();
	    	} else if (FeatureManager.isPildykPhoneCustomized()) {
	    		onlineLink = PILDYK_CALL_FEEDBACK_PATH + getRedirectLang();
			} else {
	    		onlineLink = DEFAULT_FEEDBACK_PATH;
			}
			break;
			
		// Only two outcomes are possible here, and neither depends on language or home country.
		case GET_CODE:
			if (FeatureManager.isZonPhoneCustomized()) {
				onlineLink = ZON_PHONE_GET_CODE_PATH;
			} else {
				onlineLink = DEFAULT_GET_CODE_PATH;
			}
			break;
			
		case HELP:
		default:
	    	if (FeatureManager.isTele2Plus46Customized()) {
	    		onlineLink = TELE2_PLUS46_HELP_PATH + getRedirectLang();
	    	} else if (FeatureManager.isTele2PhoneCustomized()) {
		    	if (Csettings.getHomeCountry().compareToIgnoreCase("EE") == 0) {
		    		onlineLink = TELE2_PHONE_EE_HELP_PATH + getRedirectLang();
		    	} else if (Csettings.getHomeCountry().compareToIgnoreCase("LT") == 0) {
		    		onlineLink = TELE2_PHONE_LT_HELP_PATH + getRedirectLang();
		    	} else if (Csettings.getHomeCountry().compareToIgnoreCase("LV") == 0) {
		    		onlineLink = TELE2_PHONE_LV_HELP_PATH + getRedirectLang();
		    	} else {
		    		onlineLink = TELE2_PHONE_EE_HELP_PATH + getRedirectLang();
		    	}
	    	} else if (FeatureManager.isZzPhoneCustomized()) {
	    		onlineLink = TELE2_PHONE_LV_HELP_PATH + getRedirectLang();
	    	} else if (FeatureManager.isPildykPhoneCustomized()) {
	    		onlineLink = PILDYK_CALL_HELP_PATH + getRedirectLang();
	    	} else if (FeatureManager.isZonPhoneCustomized()) {
	    		onlineLink = ZON_PHONE_HELP_PATH;
			} else {
	    		onlineLink = DEFAULT_HELP_PATH;
			}
			break;
		}
		
		return onlineLink;
    }
    
    /**
     * Starts from "en" and keeps the device language only when the active customization accepts
     * it. For example, device "de" with any flag gives "en". With no customization flag set, the
     * result is always "en".
     */
    private String getRedirectLang() {
    	String lang = "en";
    	String curLang = Locale.getDefault().getLanguage();
   	
    	if (FeatureManager.isTele2Plus46Customized()) {
        	if (curLang.equals("sv")) {
        		lang = curLang;
    		}
    	} else if (FeatureManager.isTele2PhoneCustomized()) {
        	// "ru" is accepted for any home country. A local language is accepted only when it
        	// matches the home country: device "et" with home country "LV" gives "en".
        	if ((curLang.equals("ru")) ||
        		(Csettings.getHomeCountry().compareToIgnoreCase("EE") == 0 && curLang.equals("et")) ||
        		(Csettings.getHomeCountry().compareToIgnoreCase("LV") == 0 && curLang.equals("lv")) ||
        		(Csettings.getHomeCountry().compareToIgnoreCase("LT") == 0 && curLang.equals("lt"))) {
        		lang = curLang;
        	}
    	} else if (FeatureManager.isPildykPhoneCustomized()) {
        	if (curLang.equals("lt")) {
        		lang = curLang;
        	}
    	} else if (FeatureManager.isZzPhoneCustomized()) {
        	if (curLang.equals("lv") || curLang.equals("ru")) {
        		lang = curLang;
        	}
    	}
    	
    	return lang;
    }
}
