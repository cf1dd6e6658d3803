/*
 * Opens Sign in with Apple in a full-screen dialog and hands one result to the caller. initialize
 * posts show to the main looper, so it may be called from any thread. show finds the activity
 * behind the context, closes any dialog still open, builds the WebView and the dialog, and loads
 * the authorize URL. The web client and the dismiss listener both report through a wrapper that
 * posts to the main thread and lets only the first result through.
 */
package com.drataza.applelogin

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Runs the web "Sign in with Apple" flow: a full-screen dialog with a WebView opens the
 * configuration's authorize URL; MyWebViewClient catches the redirect carrying the id_token and
 * reports it. The callback gets exactly one result, on the main thread, and the dialog closes with
 * it; closing the dialog (back) reports Cancel.
 */
object AppleLoginUtils {

    /**
     * Holds only the most recent dialog and is cleared when that dialog's result is delivered.
     */
    private var dialog: Dialog? = null

    @JvmStatic
    fun initialize(context: Context, configuration: AppleLoginRequestConfiguration, callback: AppleLoginResultCallback) {
        val main = Handler(Looper.getMainLooper())
        main.post { show(context, configuration, callback) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun show(context: Context, configuration: AppleLoginRequestConfiguration, callback: AppleLoginResultCallback) {
        val activity = findActivity(context)
        if (activity == null || activity.isFinishing) {
            // This runs inside the posted block, so the failure still reaches the callback on the
            // main thread.
            callback.onResult(AppleLoginResult.Failure(IllegalStateException("Apple sign-in needs a visible activity")))
            return
        }
        // Dismissing an earlier dialog fires that dialog's own listener, which reports Cancel to
        // the earlier callback, not to this one.
        dialog?.let { if (it.isShowing) it.dismiss() }

        var delivered = false
        lateinit var newDialog: Dialog
        val once = object : AppleLoginResultCallback {
            override fun onResult(result: AppleLoginResult) {
                Handler(Looper.getMainLooper()).post {
                    // A success dismisses the dialog, and its listener then reports Cancel. That
                    // second post finds delivered already true and is dropped.
                    if (delivered) return@post
                    delivered = true
                    if (newDialog.isShowing) {
                        try {
                            newDialog.dismiss()
                        } catch (ignored: IllegalArgumentException) {
                        }
                    }
                    // Leaves the field alone when a newer dialog has replaced this one in the
                    // meantime.
                    if (dialog === newDialog) dialog = null
                    callback.onResult(result)
                }
            }
        }

        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.WHITE)
        val progressBar = ProgressBar(activity)
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        try {
            // Apple's page keeps its session in cookies; a new sign-in starts clean.
            CookieManager.getInstance().removeAllCookies(null)
        } catch (ignored: RuntimeException) {
        }
        webView.webViewClient = MyWebViewClient(configuration, once, progressBar)
        root.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(progressBar, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        newDialog = Dialog(activity)
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        newDialog.setContentView(root)
        newDialog.setCancelable(true)
        newDialog.setOnDismissListener {
            // The WebView is destroyed with its dialog, so each sign-in builds a new one.
            webView.stopLoading()
            webView.destroy()
            once.onResult(AppleLoginResult.Cancel)
        }
        dialog = newDialog
        newDialog.show()
        newDialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        webView.loadUrl(configuration.buildAuthorizationUri().toString())
    }

    private fun findActivity(context: Context?): Activity? {
        var current = context
        // Walks the wrapper chain. An application or service context has no activity in it and
        // yields null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
