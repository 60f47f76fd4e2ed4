/*
 * A trampoline activity that launches the prepared custom tab intent and turns what comes back
 * into a result for the library's custom tab callback. State comes from the launch extras or the
 * saved bundle, under the keys that onSaveInstanceState writes. mAuthState records progress, so
 * the first onResume launches the tab. The next onResume, after the tab returns or a redirect
 * arrives through onNewIntent, reports the outcome and finishes. On errors, an invalid url goes
 * straight to the fallback. Other errors are logged and retried in the library's web view when a
 * url is known.
 */
package com.skt.tid.view.customtab

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.skt.tid.TidAuthLib
import com.skt.tid.exception.TidInvalidUrlException
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.utils.Utils
import com.skt.tid.utils.extension.encodeBase64SRFC
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.WebProcessType

internal class TidCustomTabActivity: AppCompatActivity() {
    private var authIntent: Intent? = null
    private var mLoadUrl: String? = null
    private var fallback: CustomTabFallback? = null
    /**
     * STARTED is set after the tab is launched, and FINISHED once a result has been handled, which
     * keeps onDestroy from sending a second close result.
     */
    private var mAuthState = AuthState.NOT_STARTED

    companion object {
        const val NO_REQUEST_CODE = 0
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        // With neither a saved bundle nor launch extras there is nothing to launch, so the
        // activity closes before onResume. onDestroy then sends a close result unless the intent
        // carries data.
        if (savedInstanceState == null) {
            Debug.d(javaClass.simpleName, "state is null")
            finish()
            return
        }

        // From API 33 the typed getters are used. The older untyped values are checked with is
        // before casting, so a value of another type becomes null instead of throwing, and a
        // missing state falls back to NOT_STARTED.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            authIntent = savedInstanceState.getParcelable("INTENT_AUTH", Intent::class.java)
            mAuthState = (savedInstanceState.getSerializable("INTENT_AUTH_STARTED", AuthState::class.java) ?: AuthState.NOT_STARTED)
            Debug.d(javaClass.simpleName, "fallback (${savedInstanceState.get("INTENT_CALLBACK")})")
            fallback = savedInstanceState.getSerializable("INTENT_CALLBACK", CustomTabFallback::class.java)
        }
        else {
            authIntent = savedInstanceState.getParcelable("INTENT_AUTH") as Intent?
            val auth = if (savedInstanceState.getSerializable("INTENT_AUTH_STARTED") is AuthState) savedInstanceState.getSerializable("INTENT_AUTH_STARTED") as AuthState else null
            mAuthState = auth ?: AuthState.NOT_STARTED
            fallback = if (savedInstanceState.getSerializable("INTENT_CALLBACK") is CustomTabFallback) savedInstanceState.getSerializable("INTENT_CALLBACK") as CustomTabFallback else null
        }
        mLoadUrl = savedInstanceState.getString("INTENT_LOAD_URL")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved bundle takes precedence over the launch extras, so after recreation the state
        // and fallback continue from the last save instead of starting over.
        restoreState(savedInstanceState ?: intent.extras)
    }

    override fun onDestroy() {
        super.onDestroy()
        Debug.d("onDestroy mAuthState:"+mAuthState)
        // Covers a finish with no redirect URI before onResume reached FINISHED. The caller then
        // gets a close result. A screen destroyed to be made again (configuration change, memory)
        // sends nothing: the new one reports the outcome.
        if(isFinishing && intent.data == null && mAuthState != AuthState.FINISHED) TidAuthLib.getInstance(this).customTabInterfaceResult?.onResult(WebProcessResult(WebProcessType.WEBVIEW_MAIN_CLOSE))
   }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent lets the next onResume read the redirect URI from intent.data.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        Debug.d(javaClass.simpleName, "onResume getIntent:${intent.data}, mAuthState:${mAuthState}")
        try {
            if (mAuthState == AuthState.NOT_STARTED) {
                val intent = authIntent
                // A null or invalid url throws here, before anything is launched, and the catch
                // hands the exception to the fallback.
                if(!Utils.isValidWebUrl(mLoadUrl)) throw TidInvalidUrlException(mLoadUrl ?: "")
                startActivity(intent)
                mAuthState = AuthState.STARTED
                // Returning skips finish, so the activity stays alive until the tab closes or a
                // redirect arrives.
                return
            }
            intent.data?.let {
                // Only an error parameter equal to the user-cancel code counts as a close, the
                // same as returning with no URI. Any other URI, including one carrying a different
                // error, is passed on as a login result.
                if (Uri.parse(it.toString()).getQueryParameter("error") == ErrorResponse.Code.USER_CANCEL.code.toString()) {
                    val result = WebProcessResult(WebProcessType.WEBVIEW_MAIN_CLOSE)
                    TidAuthLib.getInstance(this)
                        .customTabInterfaceResult?.onResult(result)
                } else {
                    handleResultUri()
                }
            } ?: run {
                val result = WebProcessResult(WebProcessType.WEBVIEW_MAIN_CLOSE)
                TidAuthLib.getInstance(this)
                    .customTabInterfaceResult?.onResult(result)
            }
        }
        catch (e:Exception) {
            when (e) {
                is TidInvalidUrlException -> fallback?.invoke(this, e)
                else -> {
                    // This whole branch does nothing when no fallback was supplied. Otherwise the
                    // failure is logged with memory info, and the callback runs only when there is
                    // no url to reload in the web view.
                    fallback?.let { callback ->
                        val request = AuthorizeRequestBuilder(TidAuthLib.getInstance(this)._clientId).also {
                            it.addedExceptionParams(Utils.getMemoryInfo(this))
                        }
                        TidAuthLib.getInstance(this).insertErrorLog(this,e,request, ErrorResponse.Code.ERROR_LOAD_CUSTOM_TAB.getErrorResponse(),mLoadUrl?:"")
                        if(mLoadUrl!=null) {
                            TidAuthLib.getInstance(this).loadTidWebView(this, mLoadUrl!!)
                        } else callback.invoke(this, e)
                    }
                }
            }
        }
        // Every path, errors included, ends here, so the state becomes FINISHED and onDestroy adds
        // no close result.
        mAuthState = AuthState.FINISHED
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("INTENT_AUTH", authIntent)
        outState.putString("INTENT_LOAD_URL", mLoadUrl)
        outState.putSerializable("INTENT_AUTH_STARTED", mAuthState)
        outState.putSerializable("INTENT_CALLBACK", fallback)
    }

    private fun handleResultUri() {
        val resultUri: Uri? = intent.data
        Debug.d(javaClass.simpleName, "resultUri:${resultUri}")

        if (resultUri != null) {
            Debug.d(javaClass.simpleName, "code:${resultUri.getQueryParameter("code")}")
            var params = resultUri.toString()
            if(Utils.countOccurrences(params,'?') > 1 )
                params = params.substring(params.indexOf("?")+1,params.length)

            val result = WebProcessResult(WebProcessType.APPVIEW_MAIN_LOGIN_RESULT, params.encodeBase64SRFC())
            TidAuthLib.getInstance(this).customTabInterfaceResult?.onResult(result)
        } else {
            fallback?.invoke(this, TidInvalidUrlException(""))
        }
    }
}
