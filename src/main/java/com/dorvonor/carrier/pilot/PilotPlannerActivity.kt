/*
 * Hosts a web route planner in a WebView under a close button and hands the chosen plan back to
 * the caller. The caller's "config" JSON is passed to the page once it loads. The page calls back
 * through the PilotBridge object with a raw plan. The plan is checked against the stored run
 * status and validatePilotPlan, then returned as the "plan" extra with RESULT_OK.
 */
package com.dorvonor.carrier.pilot

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
class PilotPlannerActivity : Activity() {
    @Suppress("DEPRECATION")
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent extra becomes an empty object, and the korea_v6 flag is added before the
        // config reaches the page.
        val config = JSONObject(intent.getStringExtra("config") ?: "{}").put("korea_v6", true)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Pads the column by the system bar insets so the button and page are not drawn under
            // the status or navigation bar; the insets are returned unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                val top = if (Build.VERSION.SDK_INT >= 30) {
                    insets.getInsets(WindowInsets.Type.systemBars()).top
                } else {
                    @Suppress("DEPRECATION")
                    insets.systemWindowInsetTop
                }
                val bottom = if (Build.VERSION.SDK_INT >= 30) {
                    insets.getInsets(WindowInsets.Type.systemBars()).bottom
                } else {
                    @Suppress("DEPRECATION")
                    insets.systemWindowInsetBottom
                }
                view.setPadding(0, top, 0, bottom)
                insets
            }
        }
        // Finishing here sets no result, so the caller receives the Activity default,
        // RESULT_CANCELED.
        root.addView(Button(this).apply {
            text = "경로 계획 닫기 · 기존 운행은 그대로 유지"
            setOnClickListener { finish() }
        })
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Only the planner page's own content loads: no local files, no content providers and
            // no insecure subresources.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            addJavascriptInterface(object {
                @JavascriptInterface
                fun choose(raw: String) {
                    // JavascriptInterface methods are called on a WebView background thread, so
                    // the checks, setResult and finish are moved to the UI thread.
                    runOnUiThread {
                        try {
                            // A cheap size check before storage is opened; validatePilotPlan
                            // repeats it with a user message.
                            require(raw.length <= 200_000)
                            // A plan cannot be replaced while a trip is running.
                            PilotStore(this@PilotPlannerActivity).use { store ->
                                require(store.run()?.optString("status") !in listOf("ACTIVE", "FINISHING")) {
                                    "운행 중에는 경로 계획을 바꿀 수 없습니다."
                                }
                            }
                            // Any failed require or JSON error thrown from here on is shown as a
                            // toast, and the planner stays open.
                            val validated = validatePilotPlan(raw, pilotRegion(this@PilotPlannerActivity))
                            // The validated object includes the added radius_m fields, so the
                            // caller gets that object, not the raw string.
                            setResult(RESULT_OK, Intent().putExtra("plan", validated.toString()))
                            finish()
                        } catch (error: Exception) {
                            Toast.makeText(this@PilotPlannerActivity, error.message ?: "경로 선택을 확인해 주세요.",
                                Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }, "PilotBridge")
            webViewClient = object : WebViewClient() {
                // Only planner pages may load inside this WebView.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val uri = request.url
                    // Returning true cancels the navigation, so only https URLs on the planner
                    // host with a path under /plan/ load in this WebView; any other link is
                    // dropped.
                    return !(uri.scheme == "https" && uri.host == "route-planner.example" &&
                        uri.path.orEmpty().startsWith("/plan/"))
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // The match is exact, so configure runs only for the entry page, not deeper
                    // /plan/ paths. The window.PilotPlanner guard avoids a script error when the
                    // page does not define it.
                    if (url == "https://route-planner.example/plan/") {
                        view.evaluateJavascript("window.PilotPlanner && window.PilotPlanner.configure($config);", null)
                    }
                }
            }
        }
        // MATCH_PARENT width with zero height and weight 1 lets the WebView fill all space below
        // the button.
        root.addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        web.loadUrl("https://route-planner.example/plan/")
    }

    override fun onDestroy() {
        // Removes the bridge before destroying so no page can still reach choose.
        web.removeJavascriptInterface("PilotBridge")
        web.destroy()
        super.onDestroy()
    }
    /**
     * Assigned in onCreate; onDestroy relies on it being initialized.
     */
    private lateinit var web: WebView
}
