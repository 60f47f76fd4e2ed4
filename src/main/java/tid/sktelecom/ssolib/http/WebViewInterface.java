/*
 * Bridge object whose annotated methods page script calls. Each method logs its argument and turns
 * the call into a WebViewProcessType event for the OnResultFromServer callback, and does nothing
 * when that callback is null. openBrowser instead starts an external view intent through the SDK's
 * global context. getGoogleAccount is the only call that returns a value to script. These methods
 * run on a thread other than the UI thread, so receivers that touch views must switch threads.
 */
package tid.sktelecom.ssolib.http;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.SSOLog;

/**
 * 웹뷰에서 메서드를 호출하는데 필요한 interface 입니다.
 */
public class WebViewInterface {

	/**
	 * Set once in the constructor; a null value silently drops every event.
	 */
	private OnResultFromServer callback;

	/**
	 * WebViewInterface를 생성하기 위해 호출되는 함수입니다.
	 * @param callback {@link OnResultFromServer} 타입의 callback
	 */
	public WebViewInterface(OnResultFromServer callback) {
		this.callback = callback;
	}


	/**
	 * 토큰 확인 결과를 전달하기 위해 호출되는 함수입니다.
	 * @param result String 타입의 result
     */
	@JavascriptInterface
	public void checkTokenResult(String result) {
		SSOLog.log(result);
		if (callback != null) {
			// checkTokenResult and sendResult both report WEBVIEW_MAIN_PROCSS, so the receiver
			// cannot tell them apart by type.
			callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_PROCSS, result);
		}
	}

	/**
	 * 팝업을 닫기 위해 호출되는 함수입니다.
	 */
	@JavascriptInterface
	public void closePopup() {
		SSOLog.log("closePopup");
		if (callback != null) {
			// Close events carry no message.
			callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_POPUP_CLOSE, null);
		}
	}

	/**
	 * 웹뷰를 닫기 위해 호출되는 함수입니다.
	 */
	@JavascriptInterface
	public void closeWebView() {
		SSOLog.log("closeWebView");
		if (callback != null) {
			callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CLOSE, null);
		}
	}

	/**
	 * Google Account를 불러오기 위해 호출되는 함수입니다.
	 * @return String 타입의 result
	 */
	@JavascriptInterface
	public String getGoogleAccount() {
		SSOLog.log("getGoogleAccount");
		if (callback != null) {
			return callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_GET_GOOGLE_ACCOUNT);
		}
		// Script receives an empty string when no callback is bound.
		return "";
	}

	/**
	 * 웹뷰에서 HTML 내용을 가져와 출력하기 위해 호출되는 함수입니다.
	 * @param html String 타입의 html
	 */
	@JavascriptInterface
	public void getHtml(String html) {
		// Only logs; nothing is forwarded.
		SSOLog.logWithTag(SSOLog.getTag(), html);
	}

	/**
	 * 로그인 결과를 반환하기 위해 호출되는 함수입니다.
	 * @param result String 타입의 result
	 */
	@JavascriptInterface
	public void loginResult(String result) {
		SSOLog.log(result);
		if (callback != null) {
			callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_LOGIN_RESULT, result);
		}
	}

	/**
	 * 웹뷰에서 브라우저를 오픈하기 위해 호출되는 함수입니다.
	 * @param url String 타입의 url
	 */
	@JavascriptInterface
	public void openBrowser(String url) {
		SSOLog.log("url=" + url);
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK is needed because the global context may not be an Activity; any failure,
			// such as an unparsable URL or no app to handle it, is only logged.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SSOInterface.getContext().startActivity(intent);
		} catch (Exception e) {
			SSOLog.logException(e.getMessage());
		}
	}

	/**
	 * Dialog 형식의 팝업창을 오픈하기 위해 호출되는 함수입니다.
	 * @param result String 타입의 result
	 */
	@JavascriptInterface
	public void openDialogPopup(String result) {
		SSOLog.log("openDialogPopup::result=" + result);
		if (callback != null) {
			callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_DIALOG_POPUP_OPEN, result);
		}
	}

	/**
	 * 팝업을 오픈하기 위해 호출되는 함수입니다.
	 * @param url String 타입의 URL
	 */
	@JavascriptInterface
	public void openPopup(String url) {
		SSOLog.log("url=" + url);
		if (callback != null) {
			callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_POPUP_OPEN, url);
		}
	}

	/**
	 * OpenTask 요청을 전달하기 위해 호출되는 함수입니다.
	 * @param webViewType  String 타입의 webViewType
	 * @param url          String 타입의 URL
	 */
	@JavascriptInterface
	public void openTask(String webViewType, String url) {
		SSOLog.log("openTask");
		if (callback != null) {
			// The only two-argument event, routed to the three-argument overload.
			callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_OPEN_TASK, webViewType, url);
		}
	}

	/**
	 * 팝업 결과를 반환하기 위해 호출되는 함수입니다.
	 * @param result String 타입의 result
	 */
	@JavascriptInterface
	public void popupResult(String result) {
		SSOLog.log("popup result = " + result);
		if (callback != null) {
			callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_POPUP_RESULT, result);
		}
	}

	/**
	 * 개인정보제공동의 내용을 가져올 때 호출되는 함수입니다.
	 * @param result String 타입의 result
	 */
	@JavascriptInterface
	public void requestPersonInfo(String result) {
		SSOLog.log("requestPersonInfo::result=" + result);
		if (callback != null) {
			callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_REQUEST_PERSON_INFO, result);
		}
	}

	/**
	 * 처리 결과를 반환기 위해 호출되는 함수입니다.
	 * @param result String 타입의 result
	 */
	@JavascriptInterface
	public void sendResult(String result) {
		SSOLog.log("result = " + result);
		if (callback != null) {
			callback.onResult(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_PROCSS, result);
		}
	}

	/**
	 * Same three methods as SSOWebView.OnResultCallback, without onError.
	 */
	public interface OnResultFromServer {
		void onResult(DefaultConstants.WebViewProcessType type, String message);
		String onResult(DefaultConstants.WebViewProcessType type);
		void onResult(DefaultConstants.WebViewProcessType type, String arg1, String arg2);
	}
}
