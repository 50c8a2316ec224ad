/*
 * Shows a confirmation dialog with a blue button and an orange button whose left/right order is
 * chosen at random each time the view is built. The message names whichever colour the caller
 * marked as primary. newInstance stores that choice in the arguments bundle, and onCreateView
 * reads it back. It wires each button so the primary colour calls onPrimaryButtonClick and the
 * other calls onSecondaryButtonClick, then dismisses. onCreateDialog and onResume keep the host in
 * immersive mode by copying its system UI visibility onto the dialog window, so the host must be a
 * BaseFullScreenActivity.
 */
package com.zalvatra.common.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.R
import java.util.Random

/**
 * A simple dialog fragment with confirmation message and two buttons (left and right)
 * whose colours are assigned randomly. This dialog can be used to confirm an action.
 */
class ConfirmActionDialog : DialogFragment() {
    companion object {
        val TAG: String = "ConfirmActionDialog"
        private const val KEY_BUNDLE_BOOLEAN_PRIMARY_RIGHT = "KEY_BUNDLE_BOOLEAN_PRIMARY_RIGHT"

        /**
         * The flag goes into the arguments bundle rather than a field so that it is still there
         * when the framework re-creates the fragment.
         */
        fun newInstance(isOrangeButtonPrimary: Boolean): ConfirmActionDialog {
            val args = Bundle()
            args.putBoolean(KEY_BUNDLE_BOOLEAN_PRIMARY_RIGHT, isOrangeButtonPrimary)
            val fragment = ConfirmActionDialog()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set after construction and never stored in the arguments; while it is null, either button
     * only dismisses the dialog.
     */
    private var mOnActionClickListener: OnActionClickListener? = null

    fun setOnActionClickListener(onActionClickListener: OnActionClickListener){
        mOnActionClickListener = onActionClickListener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        val dialog = this
        return inflater.inflate(R.layout.dialog_confirm_action, container, false).also { view ->
            val dialogMessage = view.findViewById<TextView>(R.id.dlg_confirm_action_message)
            val closeBtn = view.findViewById<View>(R.id.dlg_info_close)
            closeBtn.setOnClickListener { _ -> dialog.dismiss() }
            val actionLeftBtn = view.findViewById<View>(R.id.dlg_confirm_action_left_btn)
            val actionRightBtn = view.findViewById<View>(R.id.dlg_confirm_action_right_btn)
            // The arguments!! call requires creation through newInstance, because a directly
            // constructed instance has no arguments and throws here. A missing key reads as false,
            // which makes blue the primary colour.
            val isOrangeButtonPrimary = arguments!!.getBoolean(KEY_BUNDLE_BOOLEAN_PRIMARY_RIGHT, false)
            if (isOrangeButtonPrimary) {
                dialogMessage.text = getString(R.string.confirm_message, getString(R.string.orange))
            } else {
                dialogMessage.text = getString(R.string.confirm_message, getString(R.string.blue))
            }
            // Randomly define which button toggles positive and negative buttons handlers
            if (Random().nextBoolean()) {
                actionLeftBtn.background = ContextCompat.getDrawable(context!!,
                    R.drawable.confirm_action_background_blue)
                actionRightBtn.background = ContextCompat.getDrawable(context!!,
                    R.drawable.confirm_action_background_orange)
                actionLeftBtn.setOnClickListener {
                    mOnActionClickListener?.run {
                        when {
                            !isOrangeButtonPrimary ->
                                onPrimaryButtonClick()
                            else ->
                                onSecondaryButtonClick()
                        }
                    }
                    // Dismisses through the fragment after the listener call, so the dialog closes
                    // whether or not a listener is set.
                    dialog.dismiss()
                }
                actionRightBtn.setOnClickListener {
                    mOnActionClickListener?.run {
                        when {
                            isOrangeButtonPrimary ->
                                onPrimaryButtonClick()
                            else ->
                                onSecondaryButtonClick()
                        }
                    }
                    dialog.dismiss()
                }
            } else {
                // This is the mirror layout with orange on the left, so each button's when
                // condition is the inverse of its counterpart above.
                actionLeftBtn.background = ContextCompat.getDrawable(context!!,
                    R.drawable.confirm_action_background_orange)
                actionRightBtn.background = ContextCompat.getDrawable(context!!,
                    R.drawable.confirm_action_background_blue)
                actionLeftBtn.setOnClickListener {
                    mOnActionClickListener?.run {
                        when {
                            isOrangeButtonPrimary ->
                                onPrimaryButtonClick()
                            else ->
                                onSecondaryButtonClick()
                        }
                    }
                    dialog.dismiss()
                }
                actionRightBtn.setOnClickListener {
                    mOnActionClickListener?.run {
                        when {
                            !isOrangeButtonPrimary ->
                                onPrimaryButtonClick()
                            else ->
                                onSecondaryButtonClick()
                        }
                    }
                    dialog.dismiss()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // context!! throws if the fragment is not attached. The cast below also throws if the host
        // is not a BaseFullScreenActivity.
        return Dialog(context!!, R.style.NoMarginsDialogTheme).apply {
            // Hide nav bar
            (activity as BaseFullScreenActivity).requestImmersiveMode()
            // The window stays non-focusable while it is shown and takes the activity's system UI
            // flags. The flag is cleared only afterwards, so the dialog can then receive input.
            window!!.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            // The dialog is shown here so that its decorView exists before the visibility flags
            // are copied onto it.
            show()
            window!!.decorView.systemUiVisibility = activity!!.window.decorView.systemUiVisibility
            window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

    /**
     * Runs on every resume and re-applies the activity's immersive flags to the dialog. It throws
     * if either the dialog or the activity is missing.
     */
    override fun onResume() {
        super.onResume()
        // Match the dialog's system UI visibility to the activity's
        dialog!!.window!!.decorView.systemUiVisibility = activity!!.window.decorView.systemUiVisibility
        (activity as BaseFullScreenActivity).requestImmersiveMode()
    }

    /**
     * "Primary" means the button whose colour the message names; "secondary" means the other
     * button.
     */
    interface OnActionClickListener {
        fun onPrimaryButtonClick()
        fun onSecondaryButtonClick()
    }
}
