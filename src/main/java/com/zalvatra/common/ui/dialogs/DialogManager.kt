/*
 * Shows and hides the app's dialogs by their fragment tags, and every method returns quietly when
 * given a null FragmentManager. Most show methods look up a fragment under the same tag first.
 * They add a new one only if none exists or its dialog is not currently showing, which keeps a
 * visible dialog from being stacked twice. showDownloadDialog skips that check. The hide methods
 * dismiss only a dialog that is actually showing.
 */
package com.zalvatra.common.ui.dialogs

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zalvatra.common.expansion.DownloaderClient

object DialogManager {
    fun showInfoDialog(fragmentManager: FragmentManager?) {
        fragmentManager ?: return
        // An InfoDialog is skipped while another InfoDialog is visible.
        val prev = fragmentManager.findFragmentByTag(InfoDialog.TAG)
        // The as? cast means anything under the tag that is not a DialogFragment is treated as
        // absent.
        val fragDialog: DialogFragment? = prev as? DialogFragment
        // If a fragment exists but its dialog is still null, dialog?.isShowing yields null. That
        // is != true, so a new InfoDialog is still shown.
        if (fragDialog == null || (fragDialog.dialog?.isShowing != true)) {
            val dialogFragment = InfoDialog.newInstance()
            dialogFragment.show(fragmentManager, InfoDialog.TAG)
        }
    }


    /**
     * Applies the same visible-duplicate rule to RateDialog.
     */
    fun showRateDialog(fragmentManager: FragmentManager?) {
        fragmentManager ?: return
        val prev = fragmentManager.findFragmentByTag(RateDialog.TAG)
        val fragDialog: DialogFragment? = prev as? DialogFragment
        if (fragDialog == null || (fragDialog.dialog?.isShowing != true)) {
            val dialogFragment = RateDialog.newInstance()
            dialogFragment.show(fragmentManager, RateDialog.TAG)
        }
    }

    fun showConfirmDeleteDialog(fragmentManager: FragmentManager?,
                                onActionClickListener: ConfirmDeleteActionDialog.OnActionClickListener) {
        fragmentManager ?: return
        val prev = fragmentManager.findFragmentByTag(ConfirmDeleteActionDialog.TAG)
        val fragDialog: DialogFragment? = prev as? DialogFragment
        if (fragDialog == null || (fragDialog.dialog?.isShowing != true)) {
            val dialogFragment = ConfirmDeleteActionDialog.newInstance()
            // The listener is attached before show, so it is in place before any button can be
            // clicked.
            dialogFragment.setOnActionClickListener(onActionClickListener)
            dialogFragment.show(fragmentManager, ConfirmDeleteActionDialog.TAG)
        }
    }

    fun showDownloadDialog(fragmentManager: FragmentManager?,
                                downloaderClient: DownloaderClient?) {
        fragmentManager ?: return
        // A null client means nothing is shown. There is no tag lookup, so each call adds another
        // DownloadDialog.
        downloaderClient ?: return
        val dialogFragment = DownloadDialog.newInstance(downloaderClient)
        dialogFragment.show(fragmentManager, DownloadDialog.TAG)
    }

    fun hideConfirmDeleteDialog(fragmentManager: FragmentManager?) {
        fragmentManager ?: return
        val prev = fragmentManager.findFragmentByTag(ConfirmDeleteActionDialog.TAG)
        val fragDialog: DialogFragment? = prev as? DialogFragment
        // Does nothing when there is no fragment or its dialog is not showing.
        fragDialog?.run {
            if (dialog?.isShowing == true) {
                dismiss()
            }
        }
    }

    fun showConfirmDialog(fragmentManager: FragmentManager?,
                          onActionClickListener: ConfirmActionDialog.OnActionClickListener,
                          isOrangeButtonPrimary: Boolean) {
        fragmentManager ?: return
        val prev = fragmentManager.findFragmentByTag(ConfirmActionDialog.TAG)
        val fragDialog: DialogFragment? = prev as? DialogFragment
        // Beyond the usual check, this also replaces a dialog that is showing but whose fragment
        // is not resumed or is already being removed.
        if (fragDialog == null || (fragDialog.dialog?.isShowing != true) ||
                !fragDialog.isResumed || fragDialog.isRemoving) {
            val dialogFragment = ConfirmActionDialog.newInstance(isOrangeButtonPrimary)
            dialogFragment.setOnActionClickListener(onActionClickListener)
            dialogFragment.show(fragmentManager, ConfirmActionDialog.TAG)
        }
    }

    /**
     * TODO: Check if we can avoid common code in [showConfirmDialog] and [hideConfirmDialog]
     */
    fun hideConfirmDialog(fragmentManager: FragmentManager?) {
        fragmentManager ?: return
        val prev = fragmentManager.findFragmentByTag(ConfirmActionDialog.TAG)
        val fragDialog: DialogFragment? = prev as? DialogFragment
        // The chain can only equal true when fragDialog is non-null, which is why the dismiss
        // below needs no safe call.
        if (fragDialog?.dialog?.isShowing == true) {
            fragDialog.dismiss()
        }
    }
}
