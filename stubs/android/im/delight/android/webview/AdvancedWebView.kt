// Stand-in for im.delight.android.webview.AdvancedWebView (not served by any registry): the app
// uses it only as a plain WebView.
package im.delight.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
