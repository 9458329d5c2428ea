/*
 * Shows a location-permission rationale screen and asks for fine and coarse location when the user
 * continues. On a grant, a cancel, the OK button or back press, it posts
 * ContinueUploadingCapturedImageEvent with the intent's file path to the default EventBus when the
 * path is non-empty, then finishes. A refusal with no rationale left for either permission
 * switches to the denied layout. That flag survives recreation through the saved-state bundle. The
 * theme is built once with the branded style, and resuming while in picture-in-picture relaunches
 * the activity to the front.
 */
package com.renvevex.lime.hlsdk.location

import android.Manifest
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.gss.events.ContinueUploadingCapturedImageEvent

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Simple activity which asks for location permissions
 */
class LocationPermissionActivity : AppCompatActivity() {

    companion object {
        /**
         * Bundle key under which showPermissionsDenied is saved and restored.
         */
        private const val PERMISSIONS_DENIED_KEY = "PERMISSIONS_DENIED_KEY"

        /**
         * Intent extra with the captured file path. An absent or empty value means no event is
         * posted on exit.
         */
        const val EXTRA_FILE_PATH = "EXTRA_FILE_PATH"
    }

    /**
     * Caches the styled theme so the branded style is applied only on the first getTheme call.
     */
    private var brandedTheme: Resources.Theme? = null

    /**
     * False shows the rationale container, true the denied container. invalidateVisibility always
     * makes exactly one of them visible.
     */
    private var showPermissionsDenied = false


    /**
     * Back press returns to the service
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            returnBackToService()
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the Activity Result API requires. A grant of either permission is enough to return to the
     * service.
     */
    private val locationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            when {
                permissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false) -> {
                    returnBackToService()
                }

                permissions.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false) -> {
                    returnBackToService()
                }

                else -> {
                    // Reached when neither permission was granted. If the system would still show
                    // a rationale for either one, nothing changes, and the rationale screen stays
                    // up for another try.
                    val shouldShowAccessCoursePermissionRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    val shouldShowAccessFinePermissionRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    // No rationale for either permission, so show the denied state
                    if (!shouldShowAccessCoursePermissionRationale && !shouldShowAccessFinePermissionRationale) {
                        showPermissionsDenied = true
                        invalidateVisibility()
                    }
                }
            }
        }

    private lateinit var rationaleContainer: View
    private lateinit var deniedContainer: View
    private lateinit var continueButton: Button
    private lateinit var cancelButton: Button
    private lateinit var okButton: Button

    override fun getTheme(): Resources.Theme {
        // A style id of 0 means there is no branded style, so the unmodified base theme is cached
        // as is.
        return brandedTheme ?: super.getTheme().also {
            if (ThemeManager.getInstance().getMainStyleResourceId(this) != 0) {
                it.applyStyle(ThemeManager.getInstance().getMainStyleResourceId(this), true)
            }
            brandedTheme = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_permission)
        // Restores the denied state after recreation, for example rotation, so the denied
        // container is not replaced by the rationale again.
        savedInstanceState?.let {
            showPermissionsDenied = it.getBoolean(PERMISSIONS_DENIED_KEY, false)
        }
        initUi()
        onBackPressedDispatcher.addCallback(backPressCallback)

    }

    private fun initUi() {
        rationaleContainer = findViewById(R.id.rationale_container)
        deniedContainer = findViewById(R.id.denied_container)
        continueButton = findViewById(R.id.continue_button)
        cancelButton = findViewById(R.id.cancel_button)
        okButton = findViewById(R.id.ok_button)
        // This must follow the findViewById calls, since invalidateVisibility touches the lateinit
        // containers.
        invalidateVisibility()

        cancelButton.setOnClickListener { returnBackToService() }

        okButton.setOnClickListener { returnBackToService() }

        continueButton.setOnClickListener {
            // The system request is launched only when neither location permission is held.
            // Holding either one returns immediately.
            if (!PermissionsUtil.checkGPSAccuratePermission(this) && !PermissionsUtil.checkGPSCoursePermission(
                    this
                )
            ) {
                this.locationPermissionRequest.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            } else {
                Timber.d("We have permissions")
                returnBackToService()
            }
        }
    }

    private fun invalidateVisibility() {
        deniedContainer.visibility = if (showPermissionsDenied) View.VISIBLE else View.GONE
        rationaleContainer.visibility = if (showPermissionsDenied) View.GONE else View.VISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(PERMISSIONS_DENIED_KEY, showPermissionsDenied)
    }

    private fun returnBackToService() {
        Timber.d("Returning back to service")
        // A missing extra is turned into an empty string, which skips the event post.
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH) ?: ""
        if (filePath.isNotEmpty()) {
            EventBus.getDefault().post(ContinueUploadingCapturedImageEvent(filePath))
        }
        // Finishes in every case, whether or not a permission was granted.
        finish()
    }

    override fun onResume() {
        super.onResume()
        exitPipMode()
    }

    /**
     * Checks if the current Activity is in PiP mode. If it is, starts this activity again,
     * reordered to the front, with the same file path.
     */
    private fun exitPipMode() {
        if (isInPictureInPictureMode) {
            Timber.d("Exiting PiP mode")
            val filePath = intent.getStringExtra(EXTRA_FILE_PATH)
            // This local intent shadows the activity's intent. REORDER_TO_FRONT brings the running
            // instance forward instead of stacking a new one, and the same file path is passed
            // along.
            val intent = Intent(this, LocationPermissionActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra(EXTRA_FILE_PATH, filePath)
            startActivity(intent)
        }
    }
}
