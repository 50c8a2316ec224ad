/*
 * Shows an info panel with social and rate-us links, and puts a color check in front of each link.
 * Tapping a link hides the info views and shows a confirm panel that names orange or blue at
 * random. The two confirm buttons are colored at random too. Only the button whose color matches
 * the named one dismisses the dialog and opens the link's URL. All views are looked up once in
 * onCreateView and kept in fields for the click handlers. onCreateDialog and onResume copy the
 * activity's system UI flags so the dialog stays immersive.
 */
package com.zalvatra.common.ui.dialogs

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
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

class InfoDialog : DialogFragment() {

    /**
     * Assigned in onCreateView and null before it; later code dereferences them with !!, so it
     * must only run after the view exists.
     */
    private var mInfoHeader: View? = null
    private var mInfoText: View? = null
    private var mConfirmHeader: View? = null
    private var mConfirmButtons: View? = null
    private var leftButton: View? = null
    private var rightButton: View? = null
    private var mConfirmMessageTv: TextView? = null

    /**
     * In this file the primary action opens the chosen URL and the secondary action is empty, so a
     * wrong choice leaves the confirm panel showing.
     */
    interface OnActionClickListener {
        fun onPrimaryButtonClick()
        fun onSecondaryButtonClick()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_info, container, false)

        view.findViewById<View>(R.id.dlg_info_close).setOnClickListener { dismiss() }
        mInfoHeader = view.findViewById(R.id.dlg_info_actions_root)
        mInfoText = view.findViewById(R.id.dlg_info_text)

        // Each link passes its own string resource ID, which is resolved to a URL only when the
        // confirm step succeeds.
        view.findViewById<View>(R.id.dlg_info_facebook_root).setOnClickListener { showConfirmDialog(R.string.url_facebook) }
        view.findViewById<View>(R.id.dlg_info_twitter_root).setOnClickListener { showConfirmDialog(R.string.url_twitter) }
        view.findViewById<View>(R.id.dlg_info_instagram_root).setOnClickListener { showConfirmDialog(R.string.url_instagram) }
        val copyrightInfoLabel = view.findViewById<TextView>(R.id.copyrightInfoLabel)
        // Returning true consumes the long press. The label keeps showing the UUID until the view
        // is rebuilt.
        copyrightInfoLabel.setOnLongClickListener(View.OnLongClickListener {
            val uuid = UserPreferences.getKeyUUID(context!!)
            copyrightInfoLabel.text = uuid
            val clipboardManager = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("KeyUUID", uuid)
            clipboardManager.setPrimaryClip(clipData)
            true
        })

        view.findViewById<View>(R.id.dlg_info_rateus_root).setOnClickListener { showConfirmDialog(R.string.url_rateus) }

        mConfirmHeader = view.findViewById(R.id.dlg_confirm_header)
        mConfirmButtons = view.findViewById(R.id.dlg_confirm_buttons)
        leftButton = view.findViewById(R.id.dlg_confirm_action_left_btn)
        rightButton = view.findViewById(R.id.dlg_confirm_action_right_btn)
        mConfirmMessageTv = view.findViewById<TextView>(R.id.dlg_confirm_action_message)

        return view
    }

    /**
     * The two coin flips give four layouts, and the correct button is always the one drawn in the
     * named color. For example, if orangeIsCorrect is true and the second flip is false, left is
     * orange and right is blue. Tapping left then dismisses the dialog and opens the URL, while
     * tapping right runs the empty secondary action.
     */
    private fun showConfirmDialog(idUrl: Int) {
        hideInfo()
        showConfirm()
        val onActionClickListener: OnActionClickListener = object : OnActionClickListener {
            override fun onPrimaryButtonClick() {
                openUrl(context!!, idUrl)
            }

            override fun onSecondaryButtonClick() {
            }
        }
        // A new Random is used on each call, so the color named in the message can change every
        // time a link is tapped.
        val orangeIsCorrect = Random().nextBoolean()
        if (orangeIsCorrect) {
            mConfirmMessageTv!!.text = getString(R.string.confirm_message, getString(R.string.orange))
        } else {
            mConfirmMessageTv!!.text = getString(R.string.confirm_message, getString(R.string.blue))
        }
        // This flip is independent of the first one and only decides which side is blue and which
        // is orange.
        if (Random().nextBoolean()) {
            leftButton!!.background = ContextCompat.getDrawable(context!!, R.drawable.confirm_action_background_blue)
            rightButton!!.background = ContextCompat.getDrawable(context!!, R.drawable.confirm_action_background_orange)
            leftButton!!.setOnClickListener {
                if (!orangeIsCorrect) {
                    onActionClickListener.onPrimaryButtonClick()
                    dismiss()
                } else {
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

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast needs the host activity to be a BaseFullScreenActivity; any other host makes
        // the !! throw.
        val dialog = Dialog(context!!, R.style.NoMarginsDialogTheme)
        (activity as BaseFullScreenActivity?)!!.requestImmersiveMode()
        // Keep the window non-focusable while it is shown so the system bars stay hidden.
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // The dialog is shown here, while the window is still non-focusable, so its decor view
        // exists before the activity's flags are copied onto it.
        dialog.show()
        // Copy the activity's immersive UI flags to the dialog.
        dialog.window!!.decorView.systemUiVisibility = activity!!.window.decorView.systemUiVisibility
        // Make the dialog focusable again.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        return dialog
    }

    override fun onResume() {
        super.onResume()
        // The copy runs on each resume as well as at creation, so the dialog matches the
        // activity's current flags each time it comes back.
        dialog!!.window!!.decorView.systemUiVisibility = activity!!.window.decorView.systemUiVisibility
        (activity as BaseFullScreenActivity?)!!.requestImmersiveMode()
    }

    /**
     * The URL comes from a string resource. FLAG_ACTIVITY_NEW_TASK lets a non-activity context
     * start the viewer. If no app can handle the URI, startActivity throws.
     */
    internal fun openUrl(context: Context, idUrl: Int) {
        val info = Intent(Intent.ACTION_VIEW)
        info.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        info.data = Uri.parse(context.getString(idUrl))
        context.startActivity(info)
    }

    /**
     * Swaps the info views for the confirm views. showConfirm sets the same visibilities, using
     * safe calls for the info views.
     */
    private fun hideInfo() {
        mInfoHeader!!.visibility = View.GONE
        mInfoText!!.visibility = View.GONE
        mConfirmHeader!!.visibility = View.VISIBLE
        mConfirmButtons!!.visibility = View.VISIBLE
    }

    private fun showConfirm() {
        mInfoHeader?.visibility = View.GONE
        mInfoText?.visibility = View.GONE
        mConfirmHeader!!.visibility = View.VISIBLE
        mConfirmButtons!!.visibility = View.VISIBLE
    }

    companion object {
        val TAG: String = "InfoDialog"

        /**
         * Takes no arguments, so every new instance starts on the info panel.
         */
        fun newInstance(): InfoDialog {
            return InfoDialog()
        }
    }
}
