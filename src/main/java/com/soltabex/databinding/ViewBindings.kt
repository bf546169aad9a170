/*
 * Hand-written view bindings for the login, browser and player screens. Each inflate call inflates
 * its layout with no parent and attachToRoot false, then the private constructor looks up every
 * view by id at once. The caller must put root into its window itself, and the views are then read
 * from the fields rather than looked up again. Because every lookup runs at construction, a layout
 * that lacks one of these ids fails when the binding is made, not when the view is first used.
 */
package com.soltabex.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import com.soltabex.R

/*
 * The view-binding classes that the Android build generates from the activity layouts, written by hand here:
 * inflate(LayoutInflater), root, and each view with an id that the activities use.
 */

class ActivityLoginBinding private constructor(val root: View) {
    /**
     * findViewById returns a platform type, so assigning it to a non-null property makes Kotlin
     * check the value here: a missing id throws NullPointerException during construction.
     */
    val etEmail: EditText = root.findViewById(R.id.etEmail)
    val btnLogin: Button = root.findViewById(R.id.btnLogin)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val tvStatus: TextView = root.findViewById(R.id.tvStatus)
    val tvRequestAccess: TextView = root.findViewById(R.id.tvRequestAccess)

    companion object {
        // JvmStatic lets Java callers write ActivityLoginBinding.inflate(inflater) as a static
        // call.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}

class ActivityMainBinding private constructor(val root: View) {
    val rvCategories: RecyclerView = root.findViewById(R.id.rvCategories)
    val tvLogout: TextView = root.findViewById(R.id.tvLogout)
    val searchBar: View = root.findViewById(R.id.searchBar)
    val etSearch: EditText = root.findViewById(R.id.etSearch)
    val tvClearSearch: TextView = root.findViewById(R.id.tvClearSearch)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val rvChannels: RecyclerView = root.findViewById(R.id.rvChannels)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}

class ActivityPlayerBinding private constructor(val root: View) {
    val playerView: PlayerView = root.findViewById(R.id.playerView)
    val overlay: View = root.findViewById(R.id.overlay)
    val ivChannelLogo: ImageView = root.findViewById(R.id.ivChannelLogo)
    val tvChannelName: TextView = root.findViewById(R.id.tvChannelName)
    /**
     * The declared type is cast as well, so construction throws ClassCastException if castButton
     * in the layout is not a MediaRouteButton.
     */
    val castButton: MediaRouteButton = root.findViewById(R.id.castButton)
    val btnCcToggle: ImageButton = root.findViewById(R.id.btnCcToggle)
    val tvError: TextView = root.findViewById(R.id.tvError)
    val btnReportDead: Button = root.findViewById(R.id.btnReportDead)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityPlayerBinding(inflater.inflate(R.layout.activity_player, null, false))
    }
}
