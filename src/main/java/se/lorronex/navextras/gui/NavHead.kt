package se.lorronex.navextras.gui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.google.firebase.analytics.FirebaseAnalytics
import java.math.RoundingMode
import java.text.NumberFormat
import se.lorronex.navextras.R
import se.lorronex.navextras.service.NavHeadsService
import se.lorronex.navextras.util.SettingsManager

/**
 * Base overlay head. Its view is added to the window manager once at construction and then only
 * shown, hidden or moved.
 */
abstract class NavHead protected constructor(
    protected var service: NavHeadsService,
    private val settingsManager: SettingsManager,
    val sharedPreferences: SharedPreferences,
    val firebaseAnalytics: FirebaseAnalytics
) {
    private val mWindowManager: WindowManager
    private var mPrevDragX = 0
    private var mPrevDragY = 0
    protected val numberFormat: NumberFormat
    /**
     * Screen size is read from the display each time, so it follows rotation.
     */
    private val height: Int
        get() = DisplayMetrics().also { mWindowManager.defaultDisplay.getMetrics(it) }.heightPixels
    private val width: Int
        get() = DisplayMetrics().also { mWindowManager.defaultDisplay.getMetrics(it) }.widthPixels
    private var mStartDragX = 0
    private var mIsTrayOpen = false
    var isEnabled = false
        private set
    protected var navheadView: View
    private val layoutParams: WindowManager.LayoutParams
    /**
     * Set by enable(). savePosition() reads it, and the view stays GONE until enable(), so no drag
     * can end before it is set.
     */
    private lateinit var appInForeground: String

    /**
     * Gets the resource ID of the UI to be used.
     *
     * @return the view resource ID
     */
    protected abstract fun getLayout(): Int

    /**
     * Gets desired default x position of the UI.
     *
     * @return x position
     */
    protected abstract fun getDefaultXPos(): Int

    /**
     * Gets desired default y position of the UI.
     *
     * @return y position
     */
    protected abstract fun getDefaultYPos(): Int

    /**
     * Gets the nav head name.
     *
     * @return the head name
     */
    protected abstract fun getName(): String

    /**
     * Gets the shared preference key for x position of this head.
     *
     * @param appInForeground The current app in foreground.
     * @param orientation     The current device orientation.
     * @return the preference key
     */
    protected abstract fun getXPosProperty(appInForeground: String, orientation: Int): String

    /**
     * Gets the shared preference key for y position of this head.
     *
     * @param appInForeground The current app in foreground.
     * @param orientation     The current device orientation.
     * @return the preference key
     */
    protected abstract fun getYPosProperty(appInForeground: String, orientation: Int): String

    /**
     * Enable this head.
     *
     * @param appPackage The current app in foreground.
     */
    fun enable(appPackage: String) {
        appInForeground = appPackage
        // Reapplies the position saved for this app and the current orientation before showing.
        mWindowManager.updateViewLayout(navheadView, getLayoutParams(appPackage))
        navheadView.visibility = View.VISIBLE
        logEnabledEvent(true)
    }

    /**
     * Hides the nav head from screen.
     */
    fun hide() {
        navheadView.visibility = View.GONE
        // The view stays attached to the window manager. Only its visibility changes.
        logEnabledEvent(false)
    }

    private fun getLayoutParams(appInForeground: String): WindowManager.LayoutParams {
        val orientation = service.resources.configuration.orientation
        // Saved values are pixels. The dp defaults are converted so both are in the same unit.
        layoutParams.x =
            sharedPreferences.getInt(getXPosProperty(appInForeground, orientation), dpToPixels(getDefaultXPos(), service))
        layoutParams.y =
            sharedPreferences.getInt(getYPosProperty(appInForeground, orientation), dpToPixels(getDefaultYPos(), service))
        // With START|TOP, x and y are offsets from the top-left corner.
        layoutParams.gravity = Gravity.START or Gravity.TOP
        return layoutParams
    }

    private fun savePosition() {
        var x = layoutParams.x
        var y = layoutParams.y
        // Clamping affects only the stored value, not the on-screen layout. With width 1080, x
        // 1100 is saved as 1080 minus the head width in pixels. Values up to width are kept.
        x = if (x < 0) 0 else x
        y = if (y < 0) 0 else y
        x = if (x > width) width - layoutParams.width else x
        y = if (y > height) height - layoutParams.height else y
        settingsManager.saveSetting(getXPosProperty(appInForeground, service.resources.configuration.orientation), x)
        settingsManager.saveSetting(getYPosProperty(appInForeground, service.resources.configuration.orientation), y)
    }

    private fun logEnabledEvent(enabled: Boolean) {
        isEnabled = enabled
        if (enabled) {
            val bundle = Bundle()
            bundle.putString("navhead", this::class.java.simpleName)
            firebaseAnalytics.logEvent("navhead_enabled", bundle)
        }
    }

    /**
     * Dragging moves the window by finger deltas; release toggles the tray state and saves the
     * position.
     */
    private inner class TrayTouchListener : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            val action = event.actionMasked
            // Raw screen coordinates keep the deltas stable while the view itself moves.
            val curX = event.rawX.toInt()
            val curY = event.rawY.toInt()
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    mStartDragX = curX
                    mPrevDragX = mStartDragX
                    mPrevDragY = curY
                }
                MotionEvent.ACTION_MOVE -> {
                    layoutParams.x += curX - mPrevDragX
                    layoutParams.y += curY - mPrevDragY
                    mPrevDragX = curX
                    mPrevDragY = curY
                    mWindowManager.updateViewLayout(navheadView, layoutParams)
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // toggle the tray state depending on drag direction
                    if (mIsTrayOpen && curX - mStartDragX <= 0 || !mIsTrayOpen && curX - mStartDragX >= 0) {
                        mIsTrayOpen = !mIsTrayOpen
                    }
                    // Cancel saves too, so a position from an interrupted drag is kept.
                    savePosition()
                }
                else ->                 // do nothing
                    return false
            }
            return true
        }
    }

    companion object {
        /**
         * Convenience method to convert density independent pixels (dp) to pixels.
         *
         * @param dp      The number to be converted.
         * @param context Current context.
         * @return the value in pixels
         */
        fun dpToPixels(dp: Int, context: Context): Int {
            val scale = context.resources.displayMetrics.density
            // +0.5 rounds to nearest for positive values: 100 dp at density 2.625 is 262.5, giving
            // 263.
            return (dp * scale + 0.5f).toInt()
        }
    }

    /**
     * Creates a new nav head.
     *
     * @param service          The nav heads service.
     * @param settingsManager  The settings manager.
     * @param sharedPreferences The shared preferences.
     */
    init {
        numberFormat = NumberFormat.getInstance()
        // Subclasses share this default-locale format and its half-up rounding.
        numberFormat.setRoundingMode(RoundingMode.HALF_UP)

        mWindowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // A null root means the layout's own root params are dropped; the window params below are
        // used.
        navheadView = LayoutInflater.from(service).inflate(getLayout(), null)
        navheadView.setOnTouchListener(TrayTouchListener())

        // TYPE_PHONE is deprecated from Android O, where overlays must use
        // TYPE_APPLICATION_OVERLAY. Both need the overlay permission.
        val paramType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }

        // getLayout() is also called from this base init before subclass properties are
        // initialized, so overrides must not depend on subclass state.
        val w =
            if (this@NavHead is AddressHead) R.integer.navhead_w_address else R.integer.navhead_w
        val h = if (this@NavHead is AddressHead) R.integer.navhead_h_address else R.integer.navhead_h
        layoutParams = WindowManager.LayoutParams(
            dpToPixels(service.resources.getInteger(w), service),
            dpToPixels(service.resources.getInteger(h), service),
            paramType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        // Added before any app is known and hidden until enable() repositions it.
        mWindowManager.addView(navheadView, getLayoutParams(""))
        navheadView.visibility = View.GONE
    }
}
