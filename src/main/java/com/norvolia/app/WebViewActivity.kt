/*
 * Hosts one site section in a WebView, picked by the mode and path extras of the launching intent.
 * onCreate reads the extras and sets the toolbar title. In chat mode it may adopt a prewarmed
 * WebView. It then configures the view and, unless that view already shows the target URL, syncs
 * session cookies before loading base URL plus path. The installed WebViewClient keeps
 * same-scheme, same-host links inside and hands others to the system. After each page load it
 * injects or removes two page scripts, one for the forum navbar and one for a floating back
 * button. Companion functions build the launching intents.
 */
package com.norvolia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.norvolia.app.databinding.ActivityWebviewBinding

/**
 * Открывает секции сайта в WebView.
 * Cookie сессии передаём в WebView (SiteSession).
 */
class WebViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWebviewBinding
    /**
     * Assigned in onCreate and may be the prewarmed chat view rather than the layout's view;
     * onBackPressed and page scripts act on this instance.
     */
    private lateinit var webView: WebView
    /**
     * Read once in onCreate before setupWebView; the client's callbacks read it on every page
     * load, so it must not change afterwards.
     */
    private var mode: Int = MODE_FORUM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // An absent or unknown mode falls to the forum title through the else branch, but gets no
        // mode-specific image or script behavior.
        mode = intent.getIntExtra(EXTRA_MODE, MODE_FORUM)
        // A leading slash is ensured so concatenation with the base URL is well formed, e.g.
        // "chat" becomes "/chat"; a missing path becomes "/".
        val path = intent.getStringExtra(EXTRA_PATH)
            ?.let { if (it.startsWith("/")) it else "/$it" }
            ?: "/"

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        supportActionBar?.setTitle(
            when (mode) {
                MODE_CHAT -> R.string.chat
                MODE_SITE -> R.string.site
                MODE_NEWS -> R.string.news
                else -> R.string.forum
            }
        )

        // Прогретый в фоне WebView чата подключаем как контент (без повторной загрузки /chat, если он уже открыт).
        val wv = attachPrewarmedChatWebViewIfAny() ?: binding.webView
        // Must be set before setupWebView and any back press, since the lateinit field is read
        // there.
        webView = wv
        setupWebView(wv)

        val url = SiteSession.baseUrl() + path
        // setupWebView has just blocked images for chat, and no new load happens on this branch to
        // reach onPageFinished, so images are re-enabled here directly.
        if (mode == MODE_CHAT && wv.url == url) {
            wv.settings.blockNetworkImage = false
            wv.settings.loadsImagesAutomatically = true
        } else {
            // Loading waits for the cookie sync so the first request already carries the session
            // cookies.
            SiteSession.syncCookiesToWebViewAndThen {
                wv.loadUrl(url)
            }
        }
    }

    /**
     * Переносит WebView из [ChatWebViewPrewarm.takeIfReady] на место [binding.webView].
     * Сначала убираем его из старого parent — иначе addView упадёт.
     */
    private fun attachPrewarmedChatWebViewIfAny(): WebView? {
        if (mode != MODE_CHAT) return null
        // No ready prewarmed view means null, and onCreate falls back to the layout's WebView.
        val warm = ChatWebViewPrewarm.takeIfReady(this) ?: return null
        (warm.parent as? ViewGroup)?.removeView(warm)
        val parent = binding.webView.parent as? ViewGroup ?: return null
        val childIndex = parent.indexOfChild(binding.webView)
        // Reusing the layout view's params puts the warm view in the same slot; the fallback fills
        // width and takes the remaining height by weight 1.
        val lp = binding.webView.layoutParams ?: LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        )
        parent.removeView(binding.webView)
        // An index of -1 means the layout view was not found among the children, so the warm view
        // is appended at the end.
        parent.addView(warm, if (childIndex >= 0) childIndex else parent.childCount, lp)
        return warm
    }

    private fun setupWebView(wv: WebView) {
        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        CookieHelper.prepareWebViewCookies(wv)

        val baseUa = WebSettings.getDefaultUserAgent(this)
        // The marker is appended after a space to the platform default, giving "<default UA>
        // NorvoLiaApp/WebView".
        wv.settings.userAgentString = "$baseUa $USER_AGENT_MARKER"
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            databaseEnabled = true
            offscreenPreRaster = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // Fixed at 100 percent so system font scaling does not resize page text.
            textZoom = 100
            // Чат: картинки выключены до окончания загрузки страницы.
            if (mode == MODE_CHAT) {
                loadsImagesAutomatically = false
                blockNetworkImage = true
            }
        }

        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load same-site links itself. Anything else goes
                // to ACTION_VIEW. A failed launch, such as no handler, is swallowed. True is
                // returned either way, so the WebView never navigates off-site.
                if (isSiteUrl(request.url)) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (_: Exception) {
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Чат: после загрузки страницы включаем изображения.
                if (mode == MODE_CHAT) {
                    val s = view.settings
                    // The check makes the switch happen only on the first finished load; later
                    // loads leave the settings as they are.
                    if (s.blockNetworkImage || !s.loadsImagesAutomatically) {
                        s.blockNetworkImage = false
                        s.loadsImagesAutomatically = true
                    }
                }
                // Every load runs exactly one of each inject/remove pair, so the page state
                // follows the current URL; e.g. leaving /forums removes the hidden-navbar style.
                val forumHide = if (shouldInjectForumNavbarHide(url)) {
                    FORUM_INJECT_HIDE_SITE_NAVBAR
                } else {
                    FORUM_REMOVE_HIDE_SITE_NAVBAR
                }
                val inPageBackBtn =
                    if (shouldInjectInPageBackButton(url)) {
                        INPAGE_BACK_BTN_INJECT
                    } else {
                        INPAGE_BACK_BTN_REMOVE
                    }
                // Posting defers the scripts to the view's message queue; the navbar script is
                // evaluated before the back-button script.
                view.post {
                    view.evaluateJavascript(forumHide, null)
                    view.evaluateJavascript(inPageBackBtn, null)
                }
            }
        }
    }

    /**
     * На /forums прячем шапку сайта.
     */
    private fun shouldInjectForumNavbarHide(pageUrl: String?): Boolean {
        if (mode != MODE_FORUM) return false
        val u = pageUrl ?: ""
        // A plain substring test on the whole URL, so "/forums" in a query string also matches.
        return u.contains("/forums")
    }

    /** Floating-кнопка "назад" включается со второго уровня секции (не на корне секции). */
    private fun shouldInjectInPageBackButton(pageUrl: String?): Boolean {
        val u = pageUrl ?: ""
        return when (mode) {
            // Example: ".../forums" and ".../forums/" are roots and give false; ".../forums/12"
            // gives true. The root test compares only the parsed path.
            MODE_FORUM -> u.contains("/forums") && !isRootSectionPath(u, "/forums")
            MODE_NEWS -> u.contains("/articles") && !isRootSectionPath(u, "/articles")
            else -> false
        }
    }

    private fun isSiteUrl(uri: Uri): Boolean {
        val base = Uri.parse(SiteSession.baseUrl())
        // Only scheme and host are compared, ignoring case; port and path are not. A URI without a
        // host is never treated as a site URL.
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host != null &&
            uri.host.equals(base.host, ignoreCase = true)
    }

    private fun isRootSectionPath(url: String, rootPath: String): Boolean {
        return try {
            // A URL with no parseable path counts as not a root, and so does any parse exception.
            val p = Uri.parse(url).path ?: return false
            p == rootPath || p == "$rootPath/"
        } catch (_: Exception) {
            false
        }
    }

    override fun onBackPressed() {
        // The toolbar's up arrow also routes here, so both walk WebView history before closing the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * The newlines are removed to make one line, which relies on the explicit semicolons. The
         * id check keeps repeated injections from stacking style elements.
         */
        private val FORUM_INJECT_HIDE_SITE_NAVBAR =
            """
            (function(){
              var id='iw-app-forum-navbar-hide';
              if(document.getElementById(id)) return;
              var s=document.createElement('style');
              s.id=id;
              s.textContent=
                '.navbar-wrapper,nav#main-navbar,nav.main-navbar{' +
                'display:none!important;height:0!important;min-height:0!important;' +
                'max-height:0!important;overflow:hidden!important;visibility:hidden!important;' +
                'pointer-events:none!important;padding:0!important;margin:0!important;' +
                'border:none!important;opacity:0!important;' +
                '}';
              document.head.appendChild(s);
            })();
            """.trimIndent().replace("\n", "")

        /**
         * Must use the same element id as the inject script, or the style is never found and
         * removed.
         */
        private val FORUM_REMOVE_HIDE_SITE_NAVBAR =
            """
            (function(){
              var e=document.getElementById('iw-app-forum-navbar-hide');
              if(e) e.remove();
            })();
            """.trimIndent().replace("\n", "")

        /**
         * The style is added once, but the button is removed and recreated on every call, leaving
         * a single button. Its capturing click handler goes back in page history when there is
         * any, else navigates to the site root.
         */
        private val INPAGE_BACK_BTN_INJECT =
            """
            (function(){
              var styleId='iw-app-inpage-back-style';
              var btnId='iw-app-inpage-back-btn';
              if(!document.getElementById(styleId)){
                var s=document.createElement('style');
                s.id=styleId;
                s.textContent=
                  '#'+btnId+'{' +
                  'position:fixed;left:12px;top:12px;z-index:2147483647;' +
                  'width:40px;height:40px;border-radius:50%;' +
                  'display:flex;align-items:center;justify-content:center;' +
                  'background:rgba(18,18,18,.92);color:#d4af37;' +
                  'border:1px solid rgba(212,175,55,.55);' +
                  'box-shadow:0 6px 16px rgba(0,0,0,.35);' +
                  'font-size:22px;line-height:1;text-decoration:none;' +
                  'cursor:pointer;user-select:none;-webkit-user-select:none;' +
                  'font-family:-apple-system,BlinkMacSystemFont,Segoe UI,Roboto,sans-serif;' +
                  '}' +
                  '#'+btnId+':active{transform:scale(.96);}' +
                  '@supports(padding:max(0px)){#'+btnId+'{left:max(12px,env(safe-area-inset-left));top:max(12px,env(safe-area-inset-top));}}';
                document.head.appendChild(s);
              }
              var old=document.getElementById(btnId);
              if(old){ old.remove(); }
              var b=document.createElement('button');
              b.id=btnId;
              b.type='button';
              b.setAttribute('aria-label','Назад');
              b.textContent='‹';
              b.addEventListener('click', function(ev){
                ev.preventDefault();
                ev.stopPropagation();
                if(history.length>1){ history.back(); return; }
                try{ location.assign('/'); }catch(e){}
              }, true);
              document.body.appendChild(b);
            })();
            """.trimIndent().replace("\n", "")

        /**
         * Removes both the button and its style by the ids the inject script uses; missing
         * elements are skipped.
         */
        private val INPAGE_BACK_BTN_REMOVE =
            """
            (function(){
              var b=document.getElementById('iw-app-inpage-back-btn');
              if(b) b.remove();
              var s=document.getElementById('iw-app-inpage-back-style');
              if(s) s.remove();
            })();
            """.trimIndent().replace("\n", "")

        /** Подстрока, добавляемая к User-Agent WebView приложения. */
        const val USER_AGENT_MARKER = "NorvoLiaApp/WebView"

        /**
         * Intent extra keys read in onCreate.
         */
        const val EXTRA_MODE = "mode"
        const val EXTRA_PATH = "path"
        private const val MODE_FORUM = 1
        private const val MODE_CHAT = 2
        private const val MODE_SITE = 3
        private const val MODE_NEWS = 4

        /**
         * Starts a new activity instance each call; the path is normalized again in onCreate.
         */
        fun openForum(ctx: Context) {
            ctx.startActivity(Intent(ctx, WebViewActivity::class.java).apply {
                putExtra(EXTRA_MODE, MODE_FORUM)
                putExtra(EXTRA_PATH, "/forums")
            })
        }

        fun openChat(ctx: Context) {
            ctx.startActivity(Intent(ctx, WebViewActivity::class.java).apply {
                putExtra(EXTRA_MODE, MODE_CHAT)
                putExtra(EXTRA_PATH, "/chat")
            })
        }

        fun openNews(ctx: Context) {
            ctx.startActivity(Intent(ctx, WebViewActivity::class.java).apply {
                putExtra(EXTRA_MODE, MODE_NEWS)
                putExtra(EXTRA_PATH, "/articles")
            })
        }

        fun openFromPush(ctx: Context, relativePath: String) {
            val p = PushDeepLink.normalizePath(relativePath)
            // Check order decides overlaps: a path with both "/forums" and "thread=" opens as
            // forum, while "/chat?thread=5" opens as chat. Anything unmatched opens in site mode
            // with the generic title.
            val mode = when {
                p.contains("/forums") -> MODE_FORUM
                p.contains("/articles") -> MODE_NEWS
                p.contains("/chat") || p.contains("thread=") -> MODE_CHAT
                else -> MODE_SITE
            }
            ctx.startActivity(Intent(ctx, WebViewActivity::class.java).apply {
                putExtra(EXTRA_MODE, mode)
                putExtra(EXTRA_PATH, p)
            })
        }
    }
}
