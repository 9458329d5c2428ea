/*
 * A full-screen activity that hosts the media fragment for one message id passed in its launch
 * intent. createIntent stores the id as an extra, and onCreate reads it back and adds the
 * fragment. The toolbar serves as the action bar with an empty title, and its up arrow acts as
 * back. hideSystemUi and showSystemUi hide and restore the system bars.
 */
package com.renvevex.lime.fragments.workbox.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.commit
import com.renvevex.lime.R

class WorkboxMediaActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workbox_media)
        initToolbar()
        hideSystemUi()

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding it again would create a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                // If the extra is missing, this is null and the fragment receives an empty string.
                val messageUuid = intent.getStringExtra(MESSAGE_UUID_ARGUMENT)
                replace(
                    R.id.fragment_container,
                    WorkboxMediaFragment.newInstance(messageUuid.orEmpty())
                )
            }
        }
    }

    fun hideSystemUi() {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // A swipe brings the hidden bars back for a while, and then they hide again.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun showSystemUi() {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            show(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowCustomEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
            title = ""
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow is handled the same way as the back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private const val MESSAGE_UUID_ARGUMENT = "arg_message_uuid"

        fun createIntent(context: Context, messageUuid: String): Intent {
            return Intent(context, WorkboxMediaActivity::class.java).apply {
                putExtra(MESSAGE_UUID_ARGUMENT, messageUuid)
            }
        }
    }
}
