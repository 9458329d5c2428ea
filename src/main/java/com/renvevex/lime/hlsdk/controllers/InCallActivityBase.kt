/*
 * Base activity for the in-call screen. It keeps the screen on and shows it over the lock screen,
 * inflates InCallBinding and hides the system bars for immersive use. It also pads the root layout
 * for bars, cutouts and the keyboard. Subclasses read inCallBinding and mWaitingForVideos after
 * super.onCreate; the inset listener looks the root up by id each time, so it follows whatever
 * layout is current.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.databinding.InCallBinding
import kotlin.math.max

open class InCallActivityBase : AppCompatActivity() {

    /**
     * Assigned at the end of onCreate; subclasses may replace it on configuration change.
     */
    lateinit var inCallBinding : InCallBinding
    /**
     * Looked up by id once in onCreate and used by subclass fades of the waiting-for-video
     * overlay.
     */
    var mWaitingForVideos: RelativeLayout? = null
    protected var showChatOnSide = true
    /**
     * Kept here so a subclass can attach it to the input frame again after resume or re-inflation.
     */
    var touchListener: View.OnTouchListener? = null

    /**
     * Picture-in-picture exists only from O, so older releases always report false.
     */
    protected fun isPiPOn(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) isInPictureInPictureMode else false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        )

        val bind = InCallBinding.inflate(layoutInflater)
        setContentView(bind.root)

        mWaitingForVideos = findViewById<RelativeLayout>(R.id.waitingForVideos)
        bind.main.barButtonMainMenu.requestFocus()
        inCallBinding = bind

        hideSystemWindows()
        setupInsetsListener()
        showChatOnSide = resources.getBoolean(R.bool.in_call_chat_by_side)
    }

    private fun setupInsetsListener() {
            // Padding is applied only on VANILLA_ICE_CREAM and later; on older releases the
            // listener only forwards the insets.
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->

                val screenOrientation = resources.configuration.orientation
                val navigationInsets = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
                val cutouts = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                val isStatusBarVisible = insets.isVisible(WindowInsetsCompat.Type.statusBars())
//              1 ==  ORIENTATION_PORTRAIT
//              2 ==  ORIENTATION_LANDSCAPE

                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    // Portrait pads only top and bottom, and each edge takes the largest inset. A
                    // 48 px nav bar, no cutout and a 300 px keyboard give 300 px of bottom
                    // padding.
                    when (screenOrientation) {
                        Configuration.ORIENTATION_PORTRAIT -> {
                            val mainContainerInCallActivity: View = findViewById(R.id.in_call_root_layout)
                            mainContainerInCallActivity.setPadding(0, max(navigationInsets.top, cutouts.top), 0, max(max(navigationInsets.bottom, ime.bottom), cutouts.bottom))
                        }

                        else -> {
                            val mainContainerInCallActivity: View = findViewById(R.id.in_call_root_layout)
                            // Landscape also pads left and right, and adds no top padding while
                            // the status bar is hidden.
                            mainContainerInCallActivity.setPadding(max(navigationInsets.left, cutouts.left),
                                if (isStatusBarVisible) max(navigationInsets.top, cutouts.top) else 0,
                                max(navigationInsets.right, cutouts.right), max(max(navigationInsets.bottom, ime.bottom), cutouts.bottom)
                            )
                        }
                    }
                }
                return@setOnApplyWindowInsetsListener ViewCompat.onApplyWindowInsets(v, insets)
            }
    }

    /**
     * Sets both the legacy systemUiVisibility flags and the controller's hide call; a swipe shows
     * the bars only briefly. Without a controller nothing changes.
     */
    fun hideSystemWindows() {
        ViewCompat.getWindowInsetsController(this.window.decorView)?.let {
            it.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

            this.window.decorView.systemUiVisibility =
                (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE
                        )

            it.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun showSystemWindows() {
        this.window.decorView.systemUiVisibility = 0
        ViewCompat.getWindowInsetsController(this.window.decorView)?.let {
            it.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Sets the inset listener again after the change; a view holds only one such listener, so the
     * old one is replaced.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupInsetsListener()
    }
}
