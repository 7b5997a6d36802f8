/*
 * Builds the player's top bar: titles, a themed route action menu, and playlist, give and close
 * buttons, all driven by the PlaybackController singleton. commonInit inflates the layout, themes
 * the menu, wires clicks and runs a first updatePlaybackState. updatePlaybackState is the refresh
 * entry point and rebinds titles and the give action only on certain state transitions. The
 * playlist dialog is created on the first playlist click and reused after that. release() detaches
 * listeners and drops the dialog, while detaching from the window only dismisses it.
 */
package com.lanmetra.thechurchapp.media

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.constraintlayout.widget.ConstraintLayout

import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.PlaybackState
import com.lanmetra.util.ViewUtils

import com.lanmetra.util.cast.CurrentHandlerHolder

class MediaTopControls : ConstraintLayout {

    private var playlistDialog: PlaylistDialog? = null
    /**
     * Last seen player state; starting at Idle makes the first updatePlaybackState bind the give
     * button and titles.
     */
    private var playbackState = PlaybackState.Idle

    //region Lifecycle
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        commonInit()
    }

    private fun commonInit() {
        ViewUtils.inflate(R.layout.media_top_controls, this, context)

        // In the layout editor only the inflated views are shown, and nothing touches the
        // controller.
        if (isInEditMode) {
            return
        }

        //theme actionMenuView
        val actionMenuView = findViewById<ActionMenuView>(R.id.media_route_action_menu_view)
        CurrentHandlerHolder.themeMenu(actionMenuView?.menu, context)

        //wire up playlist button click
        var view: View? = findViewById(R.id.media_playlist_button)
        if (view != null) {
            // The companion handlers have no instance, so the controls are passed in explicitly.
            view.setOnClickListener { v -> onPlaylistClick(this@MediaTopControls, v) }
        }

        //wire up close button click
        view = findViewById(R.id.media_close_button)
        if (view != null) {
            view.setOnClickListener { v -> onCloseClick(v) }
        }

        updatePlaybackState()
    }

    /**
     * Clears the playlist and give button listeners and resets the dialog's adapter before
     * dropping it.
     */
    fun release() {
        var view: View? = findViewById(R.id.media_playlist_button)
        if (view != null) {
            view.setOnClickListener(null)
        }
        if (playlistDialog != null) {
            playlistDialog!!.resetAdapter()
        }
        playlistDialog = null

        view = findViewById(R.id.media_give_button)
        if (view != null) {
            view.setOnClickListener(null)
        }

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if (isInEditMode) {
            return
        }

        // Only dismisses; the dialog object is kept for reuse if the view is attached again.
        if (playlistDialog != null) {
            playlistDialog!!.dismiss()
        }
    }
    //endregion

    private fun showPlaylistDialog() {
        // Without a playlist button in the layout no dialog is ever created, so onPlaylistClick
        // shows nothing.
        if (findViewById<View>(R.id.media_playlist_button) == null) {
            return
        }

        // Reuse path: the existing dialog is dismissed and its list refreshed, and onPlaylistClick
        // then shows it again.
        if (playlistDialog != null) {
            if (playlistDialog != null) {
                playlistDialog!!.dismiss()
            }
            if (playlistDialog != null) {
                playlistDialog!!.refreshAdapter()
            }
        } else {
            playlistDialog = PlaylistDialog(context)
        }
    }

    private fun bindGiveButton() {
        val giveButton = findViewById<ImageButton>(R.id.media_give_button)
        if (giveButton == null) {
            return
        }

        // A null item, media item or give action hides the button.
        val item = PlaybackController.getInstance().currentItem
        val mediaItem = item?.activeMediaItem
        val action = mediaItem?.giveAction

        // The listener captures the action at bind time, so it changes only when
        // updatePlaybackState rebinds.
        giveButton.setOnClickListener { v -> onGiveClick(action, v) }
        ViewUtils.setVisible(
            giveButton,
            action != null && !PlaybackController.getInstance().completedFlag
        )
    }

    private fun bindTitles() {

        val item = PlaybackController.getInstance().currentItem
        var title = item?.title
        var subtitle = item?.subtitle
        // Titles are shown only in videoMode; otherwise both are cleared.
        if (!PlaybackController.getInstance().videoMode) {
            title = null
            subtitle = null
        }

        var view: TextView? = findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.title)
        ViewUtils.setText(view, title, true)

        view = findViewById(R.id.subtitle)
        ViewUtils.setText(view, subtitle, true)
    }

    fun dismissPlaylistDialog() {
        if (playlistDialog != null) {
            playlistDialog!!.dismiss()
        }
    }

    /**
     * Refreshes the give button, titles and the playlist button.
     */
    fun updatePlaybackState() {
        val oldPlaybackState = playbackState
        playbackState = PlaybackController.getInstance().playerState

        // Example: Idle to Preparing and Seeking to Preparing both rebind; Seeking to
        // PlaybackCompleted does not, keeping the previous titles and give action.
        if (oldPlaybackState == PlaybackState.Idle || playbackState == PlaybackState.Preparing) {
            bindGiveButton()
            bindTitles()
        }

        // Shown only for two or more playlist items; one or zero hides it.
        ViewUtils.setVisible(
            findViewById<View>(R.id.media_playlist_button),
            PlaybackController.getInstance().playlistSize > 1
        )

        // Keeps a created dialog's list in step with every state update.
        if (playlistDialog != null) {
            playlistDialog!!.refreshAdapter()
        }
    }

    companion object {

        /******************************************************************
         * Event Listeners
         */

        private fun onPlaylistClick(controls: MediaTopControls, view: View) {
            // Creates or refreshes the dialog first, then shows it.
            controls.showPlaylistDialog()

            val playlistDialog = controls.playlistDialog
            playlistDialog?.show()
        }

        private fun onCloseClick(view: View) {
            // Finishes whichever activity is current, read through TheChurchApp; with none, the
            // click does nothing.
            if (TheChurchApp.getCurrentActivity() != null) {
                TheChurchApp.getCurrentActivity().finish()
            }
        }

        private fun onGiveClick(action: ActionHandler?, view: View) {
            // A null action, or one that is not a NavigationHandler, is passed on as null;
            // navigation uses the application context, not the view's.
            NavigationHandler.navigate(action as? NavigationHandler, TheChurchApp.getAppContext())
        }
    }
}
