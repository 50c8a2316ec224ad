/*
 * Opens the playlist dialog through the given fragment manager unless one registered under
 * PlayListDialog.TAG is already showing; a null manager makes the call do nothing.
 */
package com.zalvatra.player.ui.view.playlist

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

object DialogManagerPlaylist {

    private val TAG = "DialogManager"

    fun showPlayListDialog(
        fragmentManager: FragmentManager?,
        onPlayButtonClickListener: PlayListDialog.OnPlayButtonClickListener
    ) {
        if (fragmentManager == null) return

        fragmentManager.findFragmentByTag(PlayListDialog.TAG)
            ?.let { (it as DialogFragment).dialog }
            ?.takeIf { it.isShowing }
            ?: run {
                // Reached when no fragment has the tag or its dialog is not showing; the listener
                // is attached before show.
                val playListDialog = PlayListDialog.newInstance()

                playListDialog.setOnPlayButtonClickListener(onPlayButtonClickListener)
                playListDialog.show(fragmentManager, PlayListDialog.TAG)
            }
    }
}
