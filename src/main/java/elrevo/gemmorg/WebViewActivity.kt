/*
 * Shows the page named by the "url" intent extra in a WebView, with JavaScript set by the
 * "javaScriptEnabled" extra. Each navigation passes through shouldOverrideUrlLoading: Google
 * search pages stay in the view, while any other link ends the activity and is returned as the
 * "imageUrl" result. Views come from a lazily built cache keyed by id.
 */
package elrevo.gemmorg

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import elrevo.gemmorg.lite.R
import app.html.SuggestHelper
import java.util.HashMap

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        SuggestHelper.logToCrashlytics("WebViewActivity", "onCreate:")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view_activity)

        // A missing extra becomes an empty string, which is still passed to loadUrl below.
        val url = intent.getStringExtra("url") ?: ""

        (findCachedView(R.id.webView) as WebView).settings.javaScriptEnabled = intent.getBooleanExtra("javaScriptEnabled", false)
        (findCachedView(R.id.webView) as WebView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                SuggestHelper.logToCrashlytics("WebViewActivity", "URL: $url")
                if (url == null) {
                    return false
                }
                val uri = Uri.parse(url)
                if (uri.host == url) {
                    view?.loadUrl(url)
                    return false
                }
                // matches needs the entire URL to fit the pattern, so the URL must begin with this
                // prefix.
                if (Regex("https://www.google.com/search.*").matches(url)) {
                    view?.loadUrl(url)
                } else {
                    // Any other link is treated as the chosen image and handed back to the caller
                    val resultIntent = Intent()
                    resultIntent.putExtra("imageUrl", url)
                    setResult(Activity.RESULT_OK, resultIntent)
                    this@WebViewActivity.finish()
                }
                return false
            }
        }
        (findCachedView(R.id.webView) as WebView).loadUrl(url)
    }

    private var viewCache: HashMap<Int, View?>? = null
    fun findCachedView(res_id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var v: View? = viewCache!![res_id]
        // A null lookup is stored too, but it still counts as a miss, so findViewById runs again
        // next time.
        if (v == null) {
            v = findViewById<View>(res_id)
            viewCache!![res_id] = v
        }
        return v
    }
}
