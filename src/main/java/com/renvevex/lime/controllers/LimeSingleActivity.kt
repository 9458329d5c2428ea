/*
 * Hosts Compose screens in a single activity. Dagger injects two view-model factories before
 * anything reads the activity's view model. A NavHost starts at the destination named in the
 * intent extra, or at the About screen when the extra is absent, and also holds two dialog routes.
 * Those dialogs open and close in response to state flows on the view model. A navigateOutside
 * flow drives actions outside the NavHost: opening the store, stopping the call service,
 * restarting at the welcome screen, or showing the disclaimer; each action is reported as
 * consumed. The top-level helpers build saved-state view-model factories from a lambda that takes
 * a SavedStateHandle.
 */
package com.renvevex.lime.controllers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.compose.rememberNavController
import androidx.savedstate.SavedStateRegistryOwner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.controllers.about.AboutScreen
import com.renvevex.lime.controllers.dialogs.AuthErrorDialog
import com.renvevex.lime.controllers.dialogs.UpgradeDialog
import com.renvevex.lime.controllers.image_resize.ImageResizeScreen
import com.renvevex.lime.controllers.image_resize.ImageResizeViewModel
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.models.CurrentActivity
import com.renvevex.lime.services.HLInCallService
import com.renvevex.lime.theme.LimeTheme
import javax.inject.Inject

// Lazily builds a view model scoped to this back stack entry, created through the given producer
inline fun <reified VM : ViewModel> NavBackStackEntry.assistedViewModel(
    bundle: Bundle?,
    noinline viewModelProducer: (SavedStateHandle) -> VM
): Lazy<VM> = lazy {
  // With the back-stack entry as owner, the provider caches the model, so the producer runs only
  // the first time for that entry.
  ViewModelProvider(this, createSavedStateViewModelFactory(bundle, viewModelProducer)).get(VM::class.java)
}

inline fun <VM : ViewModel> SavedStateRegistryOwner.createSavedStateViewModelFactory(
    bundle: Bundle?,
    crossinline creator: (SavedStateHandle) -> VM
): ViewModelProvider.Factory =
    object : AbstractSavedStateViewModelFactory(this, bundle) {
      @Suppress("UNCHECKED_CAST")
      override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // The cast depends on the caller asking for the same class the creator returns.
        return creator(handle) as T
      }
    }

class LimeSingleActivity: ComponentActivity() {
    companion object {
        private const val ARG_DESTINATION = "destination"
        const val ARG_RESIZE_IMAGE_URI = "resize_image_uri"

        /**
         * Builds an intent that starts directly on the image-resize destination and carries the
         * image URI for its view model.
         */
        fun createResizeImageIntent(context: Context, imageUri: Uri) =
            Intent(context, LimeSingleActivity::class.java).apply {
                putExtra(ARG_DESTINATION, NavigationDestination.ImageResize.destination)
                putExtra(ARG_RESIZE_IMAGE_URI, imageUri)
            }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var imageResizeViewModelFactory: ImageResizeViewModel.Factory
    /**
     * Resolved lazily, so viewModelFactory must be injected before the first access.
     */
    private val viewModel: LimeSingleViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate and before setContent, because both view-model
        // factories must be ready when composition first reads them.
        LimeApp.appComponent.limeActivityComponent().create().inject(this)

        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Without a destination extra, the start screen is About.
        val destination = intent.getStringExtra(ARG_DESTINATION) ?:
                NavigationDestination.AboutScreen.destination

        setContent {
            LimeTheme {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = destination) {
                    composable(NavigationDestination.AboutScreen.destination) { AboutScreen() }
                    composable(NavigationDestination.ImageResize.destination) { navBackStackEntry ->
                        val intentExtras = intent.extras
                        // Scoped to the back stack entry, built by the assisted factory from the saved state handle
                        val viewModel: ImageResizeViewModel by lazy {
                            ViewModelProvider(
                                navBackStackEntry,
                                object: AbstractSavedStateViewModelFactory(
                                    navBackStackEntry, intentExtras) {
                                    @Suppress("UNCHECKED_CAST")
                                    override fun <T : ViewModel> create(
                                        key: String,
                                        modelClass: Class<T>,
                                        handle: SavedStateHandle)
                                    : T {
                                        // Hands the handle to the injected assisted factory
                                        // instead of using a no-arg constructor.
                                        return imageResizeViewModelFactory.create(handle) as T
                                    }
                                },
                            ).get(ImageResizeViewModel::class.java)
                        }
                        ImageResizeScreen(
                            viewModel
                        )
                    }
                    // The dialog routes use the activity-scoped view model, not an entry-scoped
                    // one.
                    dialog(NavigationDestination.UpgradeDialog.destination) {
                        UpgradeDialog(viewModel.getAppName()) {
                            viewModel.onUpgradeConfirmed()
                        }
                    }
                    dialog(NavigationDestination.AuthErrorDialog.destination) {
                        AuthErrorDialog { viewModel.onAuthErrorDialogConfirmed() }
                    }
                }

                // LaunchedEffect reruns only when the collected value changes. A null value does
                // nothing, show true pushes the dialog route, and show false pops the top entry
                // and reports the dismissal.
                viewModel.showUpgradeDialog.collectAsStateWithLifecycle().value.let {
                  LaunchedEffect(it) {
                    if (it != null) {
                        if (it.show) {
                            navController.navigate(NavigationDestination.UpgradeDialog.destination)
                        } else {
                            // popBackStack removes whatever is on top, which is expected to be
                            // this dialog.
                            navController.popBackStack()
                            viewModel.onUpgradeDialogDismissed()
                        }
                    }
                  }
                }
                // Follows the same null, show and dismiss handling as the upgrade dialog above.
                viewModel.showAuthErrorDialog.collectAsStateWithLifecycle().value.let {
                  LaunchedEffect(it) {
                    if (it != null) {
                        if (it.show) {
                            navController.navigate(NavigationDestination.AuthErrorDialog.destination)
                        } else {
                            navController.popBackStack()
                            viewModel.onAuthErrorDialogDismissed()
                        }
                    }
                  }
                }
                // Unlike the dialogs, this runs directly during composition, and each non-null
                // value is followed by onNavigateOutsideConsumed.
                viewModel.navigateOutside.collectAsStateWithLifecycle().value.let {
                    if (it != null) {
                        // GooglePlayMarket is matched by type, while the other targets are
                        // compared with ==.
                        if (it is GooglePlayMarket) {
                            startActivity(Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=net.torvator.aristocrat")
                            ))
                        } else if (it == StopCallService) {
                            startService(
                                HLInCallService.createHangupIntent(
                                    this@LimeSingleActivity,
                                    false
                                )
                            )
                        } else if (it == WelcomeActivity) {
                            val intent = Intent(
                                this@LimeSingleActivity,
                                com.renvevex.lime.controllers.welcome.WelcomeActivity::class.java
                            ).apply {
                                // NEW_TASK together with CLEAR_TASK removes the current task, so
                                // the welcome screen starts a fresh one.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            }
                            startActivity(intent)
                        } else if (it == Disclaimer) {
                            startActivity(Intent(this@LimeSingleActivity, DisclaimerActivity::class.java))
                        }
                        viewModel.onNavigateOutsideConsumed()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The activity is registered in CurrentActivity only while it is resumed.
        CurrentActivity.add(this)
    }

    override fun onPause() {
        super.onPause()
        CurrentActivity.remove(this)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onAuthenticationSuccess(info: HLAuthenticatedUser) {
    }

    /**
     * Authentication failures are forwarded to the view model.
     */
    fun onAuthenticationFailed(e: Throwable) {
        viewModel.onAuthenticationFailed(e)
    }
}
