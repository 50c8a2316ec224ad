/*
 * Asks the user to confirm a delete with a standard AlertDialog. The positive button goes to
 * onPrimaryButtonClick and the negative button to onSecondaryButtonClick, each followed by
 * dismissal. It uses the same immersive-mode steps as ConfirmActionDialog: show while
 * non-focusable, copy the activity's system UI visibility, restore focus, and repeat the copy in
 * onResume. The host must be a BaseFullScreenActivity.
 */
package com.zalvatra.common.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.R

/**
 * A simple dialog fragment with the confirmation message specific to
 * delete action and positive and negative button.
 */
class ConfirmDeleteActionDialog : DialogFragment() {
    companion object {
        val TAG: String = "ConfirmDeleteActionDialog"

        /**
         * Takes no arguments, because the title, message and button labels all come from fixed
         * string resources.
         */
        fun newInstance(): ConfirmDeleteActionDialog {
            return ConfirmDeleteActionDialog()
        }
    }

    /**
     * While null, both buttons only dismiss.
     */
    private var mOnActionClickListener: OnActionClickListener? = null

    fun setOnActionClickListener(onActionClickListener: OnActionClickListener){
        mOnActionClickListener = onActionClickListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Captures the fragment, not the AlertDialog, so that dismiss() also removes the fragment
        // from its FragmentManager.
        val dialog = this
        // Built on the activity, whose AppCompat theme the dialog needs. Throws if the fragment is
        // not attached.
        return AlertDialog.Builder(activity!!)
                .setTitle(R.string.dlg_confirm_delete_title)
                .setMessage(R.string.dlg_confirm_delete_message)
                .setNegativeButton(R.string.dlg_confirm_negative_btn) { _, _ ->
                    mOnActionClickListener?.onSecondaryButtonClick()
                    dialog.dismiss()
                }.setPositiveButton(R.string.dlg_confirm_positive_btn) { _, _ ->
                    mOnActionClickListener?.onPrimaryButtonClick()
                    dialog.dismiss()
                }.create().apply {
                    // Hide nav bar
                    (activity as BaseFullScreenActivity).requestImmersiveMode()
                    // Safe calls here skip the flag steps if there is no window, rather than
                    // throwing as ConfirmActionDialog does.
                    window?.setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    show()
                    activity?.let { actv ->
                        window?.decorView?.systemUiVisibility = actv.window.decorView.systemUiVisibility
                    }
                    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                }
    }

    /**
     * Unlike onCreateDialog, this uses !!, so a resume without a dialog or an attached activity
     * throws.
     */
    override fun onResume() {
        super.onResume()
        (activity as BaseFullScreenActivity).requestImmersiveMode()
        // Match the dialog's system UI visibility to the activity's
        dialog!!.window!!.decorView.systemUiVisibility = activity!!.window.decorView.systemUiVisibility
    }

    interface OnActionClickListener {
        fun onPrimaryButtonClick()
        fun onSecondaryButtonClick()
    }
}
