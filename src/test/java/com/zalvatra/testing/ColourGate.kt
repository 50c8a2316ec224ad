package com.zalvatra.testing

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.zalvatra.common.R

/** The colour gate of the dialogs: the message names a colour, and two buttons are painted orange and blue. */
object ColourGate {
    /** The button painted the colour the message names, then the other one. */
    fun buttons(root: View): Pair<View, View> {
        val ctx = root.context
        val message = root.findViewById<TextView>(R.id.dlg_confirm_action_message).text.toString()
        val named = ctx.getColor(if (message.contains(ctx.getString(R.string.orange))) R.color.colorOrange else R.color.colorBlue)
        val left = root.findViewById<View>(R.id.dlg_confirm_action_left_btn)
        val right = root.findViewById<View>(R.id.dlg_confirm_action_right_btn)
        val colour = { button: View -> (button.background as GradientDrawable).color!!.defaultColor }
        return when (named) {
            colour(left) -> left to right
            colour(right) -> right to left
            else -> throw AssertionError("no button is painted the colour the message names")
        }
    }
}
