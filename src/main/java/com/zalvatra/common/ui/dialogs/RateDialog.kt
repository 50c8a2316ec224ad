/*
 * Shows a rating prompt as a dialog fragment with three choices, and turns the five-star choice
 * into a second step that asks the user to press the button of a named color before the rating
 * link opens. onCreateView inflates the layout, wires the choices and keeps the views that
 * showConfirmDialog later changes, so it must run before any click reaches that method. The later
 * and no choices store a value through UserPreferences and close. onCreateDialog and onResume copy
 * the host activity's system UI flags onto the dialog window and ask the host, which must be a
 * BaseFullScreenActivity, for immersive mode.
 */
package com.zalvatra.common.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.zalvatra.common.UserPreferences
import java.util.Random

class RateDialog : DialogFragment() {

    private var mConfirmHeader: View? = null
    private var mConfirmButtons: View? = null
    private var mConfirmMessageTv: TextView? = null
    private var mConfirmMessageTitle: TextView? = null
    /**
     * Group holding the three first-step choices; hidden once the confirm step starts.
     */
    private var rateBtns: View? = null
    private var leftButton: View? = null
    private var rightButton: View? = null

    companion object {
        val TAG = "RateDialog"

        fun newInstance(): RateDialog {
            return RateDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_rate, container, false)

        // Closing here dismisses without storing anything, unlike the later and no choices.
        view.findViewById<View>(R.id.dlg_info_close).setOnClickListener { dismiss() }

        rateBtns = view.findViewById(R.id.rate_btns)
        view.findViewById<View>(R.id.btn_five).setOnClickListener {
            showConfirmDialog(R.string.url_rateus)
        }
        view.findViewById<View>(R.id.btn_later).setOnClickListener {
            // Stores 15 through UserPreferences; activity!! throws if the fragment is detached
            // when the click arrives.
            UserPreferences.setShowRate(activity!!, 15)
            dismiss()
        }
        view.findViewById<View>(R.id.btn_no).setOnClickListener {
            // Stores Int.MAX_VALUE, the largest Int, where later stores 15.
            UserPreferences.setShowRate(activity!!, Int.MAX_VALUE)
            dismiss()
        }

        mConfirmHeader = view.findViewById(R.id.dlg_confirm_header)
        mConfirmButtons = view.findViewById(R.id.dlg_confirm_buttons)
        // Confirm buttons start hidden so only the first-step choices can be pressed.
        mConfirmButtons!!.visibility = View.GONE

        leftButton = view.findViewById(R.id.dlg_confirm_action_left_btn)
        rightButton = view.findViewById(R.id.dlg_confirm_action_right_btn)
        mConfirmMessageTv = view.findViewById<TextView>(R.id.dlg_confirm_action_message)
        mConfirmMessageTitle = view.findViewById<TextView>(R.id.dlg_confirm_action_title)
        // Title and message first show the rate text; showConfirmDialog overwrites both.
        mConfirmMessageTitle!!.setText(R.string.rate_title)
        mConfirmMessageTv!!.setText(R.string.rate_text)

        return view
    }

    /**
     * resId is a string resource holding the URL, read only when the correct button is pressed.
     */
    private fun showConfirmDialog(resId: Int) {
        hideInfo()
        showConfirm()
        val onActionClickListener = object : OnActionClickListener {
            override fun onPrimaryButtonClick() {
                openUrl(context!!, resId)
            }

            override fun onSecondaryButtonClick() {
                // do nothing
            }
        }
        // The message names a color; only the button with that color opens the link.
        val orangeIsCorrect = Random().nextBoolean()
        if (orangeIsCorrect) {
            mConfirmMessageTv!!.text = getString(R.string.confirm_message, getString(R.string.orange))
        } else {
            mConfirmMessageTv!!.text = getString(R.string.confirm_message, getString(R.string.blue))
        }

        mConfirmMessageTitle!!.setText(R.string.confirm_title)

        // A second, independent coin flip places the colors: true puts blue on the left and orange
        // on the right, false swaps them. With orangeIsCorrect true and this flip true, only the
        // right button opens the link; each of the four combinations leaves exactly one correct
        // button.
        if (Random().nextBoolean()) {
            leftButton!!.background = ContextCompat.getDrawable(context!!, R.drawable.confirm_action_background_blue)
            rightButton!!.background = ContextCompat.getDrawable(context!!, R.drawable.confirm_action_background_orange)
            leftButton!!.setOnClickListener {
                // Blue is on the left in this branch, so the left button is correct when the
                // message named blue.
                if (!orangeIsCorrect) {
                    onActionClickListener.onPrimaryButtonClick()
                    dismiss()
                } else {
                    // Wrong color: the secondary handler does nothing and the dialog stays open,
                    // so the user can press again.
                    onActionClickListener.onSecondaryButtonClick()
                }
            }
            rightButton!!.setOnClickListener {
                if (orangeIsCorrect) {
                    dismiss()
                    onActionClickListener.onPrimaryButtonClick()
                } else {
                    onActionClickListener.onSecondaryButtonClick()
                }
            }
        } else {
            leftButton!!.background = ContextCompat.getDrawable(context!!, R.drawable.confirm_action_background_orange)
            rightButton!!.background = ContextCompat.getDrawable(context!!, R.drawable.confirm_action_background_blue)
            leftButton!!.setOnClickListener {
                if (orangeIsCorrect) {
                    dismiss()
                    onActionClickListener.onPrimaryButtonClick()
                } else {
                    onActionClickListener.onSecondaryButtonClick()
                }
            }
            rightButton!!.setOnClickListener {
                if (!orangeIsCorrect) {
                    dismiss()
                    onActionClickListener.onPrimaryButtonClick()
                } else {
                    onActionClickListener.onSecondaryButtonClick()
                }
            }
        }
    }

    interface OnActionClickListener {
        fun onPrimaryButtonClick()

        fun onSecondaryButtonClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(context!!, R.style.NoMarginsDialogTheme)
        (activity as BaseFullScreenActivity).requestImmersiveMode()
        // The window is shown while not focusable and given the activity's system UI flags, then
        // made focusable again, so it does not take focus before its flags match the full-screen
        // activity.
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog.show()
        dialog.window!!.decorView.systemUiVisibility = activity!!.window.decorView.systemUiVisibility
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Copies the activity's flags again on every resume, not only when the dialog is created.
        dialog!!.window!!.decorView.systemUiVisibility = activity!!.window.decorView.systemUiVisibility
        (activity as BaseFullScreenActivity).requestImmersiveMode()
    }

    fun openUrl(context: Context, resId: Int) {
        val intent = Intent(Intent.ACTION_VIEW)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work with any Context passed in, not only an
        // activity; startActivity throws ActivityNotFoundException when nothing handles the URL.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(context.getString(resId))
        context.startActivity(intent)
    }

    /**
     * Swaps the first-step choices for the confirm header and buttons; showConfirm, called right
     * after, sets the same two views visible again.
     */
    private fun hideInfo() {
        rateBtns!!.visibility = View.GONE
        mConfirmHeader!!.visibility = View.VISIBLE
        mConfirmButtons!!.visibility = View.VISIBLE
    }

    private fun showConfirm() {
        mConfirmHeader!!.visibility = View.VISIBLE
        mConfirmButtons!!.visibility = View.VISIBLE
    }
}
