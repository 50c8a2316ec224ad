/*
 * Shows the downloaded videos as a multiple-choice list in a dialog where the user selects,
 * shuffles and plays a playlist. onCreateView builds the list and wires the buttons, onResume
 * re-checks rows saved in UserPreferences, and each selection change writes the checked video
 * numbers back there. getSelectedItems turns checked rows into video numbers for both the saved
 * preference and the play listener. onResume dereferences the list, adapter and clear button, so
 * onCreateView must run first.
 */
package com.zalvatra.player.ui.view.playlist

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.QuaviTra.animatedbutton.CheckButton
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.UserPreferences
import com.zalvatra.player.DataManager
import com.zalvatra.player.R
import com.zalvatra.player.ui.list.core.model.VideoItem

class PlayListDialog : DialogFragment() {

    /**
     * Doubles as select-all and clear: checked means every row is selected, and the code flips it
     * to agree with whether any row is checked.
     */
    private var clearBtn: CheckButton? = null
    private var mAdapter: PlayListAdapter? = null
    private var mListView: ListView? = null

    interface OnPlayButtonClickListener {
        fun onClick(videoIds: ArrayList<Int>);
    }

    companion object {
        /**
         * Fragment tag the dialog manager uses to detect an already showing instance.
         */
        val TAG = "PlayListDialog"

        fun newInstance(): PlayListDialog {
            return PlayListDialog()
        }
    }
    private var mOnPlayButtonClickListener: OnPlayButtonClickListener? = null
    val TAG = "PlayListDialog"
    private var downloadedVideos = ArrayList<VideoItem>()

    fun setOnPlayButtonClickListener(onPlayButtonClickListener: OnPlayButtonClickListener) {
        mOnPlayButtonClickListener = onPlayButtonClickListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.dialog_play_list, container, false)

        rootView.findViewById<View>(R.id.dlg_play_list_done).setOnClickListener {
            activity!!.runOnUiThread {
                dismiss()
            }
        }

        clearBtn = rootView.findViewById(R.id.dlg_play_list_clear)
        clearBtn!!.setOnCheckedChangeListener { isChecked ->
            if (isChecked) {
                for (i in 0 until mListView!!.count) {
                    mListView!!.setItemChecked(i, true)
                }
            } else {
                mListView!!.clearChoices()
                mAdapter!!.notifyDataSetChanged()
            }
            UserPreferences.setPlaylistIds(context!!, getSelectedItems())
        }

        rootView.findViewById<View>(R.id.dlg_play_list_shuffle).setOnClickListener {
            shuffleList()
        }


        rootView.findViewById<View>(R.id.dlg_play_list_play)
            .setOnClickListener {
                // Without a listener the play button does nothing, not even dismiss.
                if (mOnPlayButtonClickListener != null) {
                    activity!!.runOnUiThread {
                        dismiss()
                    }
                    mOnPlayButtonClickListener!!.onClick(getSelectedItems())
                }
            }

        mListView= rootView.findViewById(R.id.dlg_play_list_items)
        downloadedVideos = DataManager.getInstance(this.context!!).downloadedVideos
        mAdapter = PlayListAdapter(context!!, DataManager.getInstance(this.context!!).downloadedVideos)
        if (mListView != null) {
            mListView!!.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    if (mListView!!.checkedItemCount > 0 && !clearBtn!!.isChecked || mListView!!.checkedItemCount == 0 && clearBtn!!.isChecked) {
                        clearBtn!!.isChecked = !clearBtn!!.isChecked
                    }
                    UserPreferences.setPlaylistIds(context!!, getSelectedItems())
                }
        }

        if (mListView != null) {
            mListView!!.adapter = mAdapter
        }
        if (mListView != null) {
            mListView!!.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        }


        return rootView
    }

    /**
     * Shuffles downloadedVideos in place, then inserts each selected video at index 0, so selected
     * ones lead in reverse shuffled order: shuffled [A, B, C, D] with B and D selected gives [D,
     * B, A, C].
     */
    private fun shuffleList(){
        downloadedVideos.shuffle()
        //prepend the selected videos
        val newList = ArrayList<VideoItem>()
        for (video in downloadedVideos) {
            if (getSelectedItems().contains(video.number)) {
                newList.add(0, video)
            } else {
                newList.add(video)
            }
        }
        // The adapter is refilled in the new order and the selection saved; without a context the
        // save is skipped.
        mAdapter?.clear()
        mAdapter?.addAll(newList)
        mAdapter?.notifyDataSetChanged()
        UserPreferences.setPlaylistIds(context ?: return, getSelectedItems())
    }


    /**
     * Get the selected items in the list view
     * @return                              the numbers of the checked videos
     */
    private fun getSelectedItems(): ArrayList<Int> {
        val items = ArrayList<Int>()
        // Checked ids are matched against each video's number, so results rely on the adapter
        // reporting those numbers as item ids; output follows downloadedVideos order and is empty
        // when nothing is checked or the list view does not exist yet.
        val keys = this.mListView?.checkedItemIds
        if (keys == null || keys.isEmpty()) return items
        for (item in downloadedVideos) {
            if (item != null) {
                if (keys.contains(item.number.toLong())) {
                    items.add(item.number)
                }
            };
        }

        return items
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(context!!, R.style.NoMarginsDialogTheme)
        (activity as BaseFullScreenActivity).requestImmersiveMode()
        // The window is shown while not focusable and given the activity's system UI flags before
        // focus is allowed again, so it opens with the same full-screen flags as the activity.
        dialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        dialog.show()
        dialog.window?.decorView?.systemUiVisibility = activity!!.window.decorView.systemUiVisibility
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        return dialog
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.decorView?.systemUiVisibility = activity!!.window.decorView.systemUiVisibility
        (activity as BaseFullScreenActivity).requestImmersiveMode()

        // Rows whose adapter item id is among the saved playlist ids are checked again; saved ids
        // missing from the adapter are ignored.
        val ids: ArrayList<Int> = UserPreferences.getPlaylistIds(context!!)
        for (index in 0 until mAdapter!!.count) {
            if (ids.contains(mAdapter!!.getItemId(index).toInt())) {
                mListView!!.setItemChecked(index, true)
            }
        }

        // Same sync rule as the item click handler, applied after restoring the checks.
        if (mListView!!.checkedItemCount > 0 && !clearBtn!!.isChecked || mListView!!.checkedItemCount == 0 && clearBtn!!.isChecked) {
            clearBtn!!.isChecked = !clearBtn!!.isChecked
        }
    }
}
