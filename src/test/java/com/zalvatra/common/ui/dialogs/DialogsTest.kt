/*
 * Robolectric tests of the DialogManager dialogs shown over the launcher's fragment manager. Each
 * test opens a dialog, finds it by its TAG, clicks one of its views, runs the looper with idle,
 * and checks that the fragment is gone or kept. The info dialog's links pass through the
 * ColourGate inside it before any URL opens, the download dialog's yes button is told apart from
 * no and close by a notification channel, the confirm delete buttons are mapped to their
 * callbacks, and repeated show calls are counted per tag.
 */
package com.zalvatra.common.ui.dialogs

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zalvatra.common.R
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.CommonHolder
import com.zalvatra.testing.ColourGate
import com.zalvatra.testing.ExpansionFile
import com.zalvatra.testing.Launcher
import com.zalvatra.testing.Launcher.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The dialogs of DialogManager, hosted by the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h450dp-land")
class DialogsTest {
    @Before
    fun introSeen() {
        CommonHolder.spinned = true
    }

    @After
    fun close() = Launcher.closeAll()

    /**
     * The cast and requireView throw when no dialog with that tag is shown, so a missing dialog
     * fails the test at once.
     */
    private fun FragmentManager.view(tag: String) = (findFragmentByTag(tag) as DialogFragment).requireView()

    @Test
    fun infoClosesOpensEachLinkThroughTheColourGateAndCopiesTheKey() {
        val main = Launcher.start()
        val fm = main.supportFragmentManager
        // Opened afresh for each step, because closing it and following a link both dismiss it.
        fun show(): View {
            DialogManager.showInfoDialog(fm)
            idle()
            return fm.view(InfoDialog.TAG)
        }
        show().findViewById<View>(R.id.dlg_info_close).performClick()
        idle()
        assertNull(fm.findFragmentByTag(InfoDialog.TAG))

        // Pairs each link view with the URL string it must open.
        for ((link, url) in listOf(R.id.dlg_info_facebook_root to R.string.url_facebook,
                R.id.dlg_info_twitter_root to R.string.url_twitter, R.id.dlg_info_instagram_root to R.string.url_instagram,
                R.id.dlg_info_rateus_root to R.string.url_rateus)) {
            val dialog = show()
            dialog.findViewById<View>(link).performClick()
            // The gate's buttons are inside the info dialog's own view; the named colour is first,
            // the other second.
            val (named, other) = ColourGate.buttons(dialog)
            other.performClick()
            idle()
            // nextStartedActivity takes the intent off Robolectric's queue, so null here means the
            // wrong colour started nothing and the dialog stayed open.
            assertNull(shadowOf(main).nextStartedActivity)
            assertNotNull(fm.findFragmentByTag(InfoDialog.TAG))
            named.performClick()
            idle()
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(main.getString(url), opened.dataString)
            assertNull(fm.findFragmentByTag(InfoDialog.TAG))
        }

        // The result is discarded; only its effect on the stored preferences matters before the
        // key is read.
        UserPreferences.getVideoKeys(main)
        val label = show().findViewById<TextView>(R.id.copyrightInfoLabel)
        // A long click on the label copies the key: both the label text and the clipboard's first
        // item must equal getKeyUUID.
        label.performLongClick()
        val key = UserPreferences.getKeyUUID(main)
        assertEquals(key, label.text.toString())
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(key, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun downloadYesAsksTheDownloaderNoAndCloseDismiss() {
        // With the expansion file removed before launch, clicking center_holder opens
        // DownloadDialog.
        ExpansionFile.remove(RuntimeEnvironment.getApplication())
        val main = Launcher.start()
        val notifications = main.getSystemService(NotificationManager::class.java)
        // Order matters: the channel is checked absent at the start of each pass, so after no and
        // close it still does not exist, and btn_yes comes last so only it can make the channel.
        for (button in listOf(R.id.btn_no, R.id.dlg_info_close, R.id.btn_yes)) {
            assertNull(notifications.getNotificationChannel("com.zalvatra.common.expansion.download"))
            main.findViewById<View>(R.id.center_holder).performClick()
            idle()
            main.supportFragmentManager.view(DownloadDialog.TAG).findViewById<View>(button).performClick()
            idle()
            assertNull(main.supportFragmentManager.findFragmentByTag(DownloadDialog.TAG))
        }
        // The downloader was asked (its notification channel is made) and started its licence check, which its licence
        // server refused: nothing downloads.
        assertNotNull(notifications.getNotificationChannel("com.zalvatra.common.expansion.download"))
        assertEquals("Download in process", ShadowToast.getTextOfLatestToast())
        // No activity is started by any of the three buttons.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun confirmDeleteCallsItsCallbacks() {
        val fm = Launcher.start().supportFragmentManager
        val calls = mutableListOf<String>()
        val listener = object : ConfirmDeleteActionDialog.OnActionClickListener {
            override fun onPrimaryButtonClick() { calls += "primary" }
            override fun onSecondaryButtonClick() { calls += "secondary" }
        }
        // Positive must call the primary callback and negative the secondary, in that order, as
        // the final list check shows.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            DialogManager.showConfirmDeleteDialog(fm, listener)
            idle()
            ((fm.findFragmentByTag(ConfirmDeleteActionDialog.TAG) as DialogFragment).dialog as AlertDialog).getButton(button).performClick()
            idle()
            assertNull(fm.findFragmentByTag(ConfirmDeleteActionDialog.TAG))
        }
        assertEquals(listOf("primary", "secondary"), calls)
    }

    /** Each show call's guard looks up its own dialog's tag, so a second call opens no second dialog. */
    @Test
    fun aSecondCallOpensNoSecondDialog() {
        val fm = Launcher.start().supportFragmentManager
        val listener = object : ConfirmDeleteActionDialog.OnActionClickListener {
            override fun onPrimaryButtonClick() {}
            override fun onSecondaryButtonClick() {}
        }
        // Each round runs idle, so the second round's show calls find the first round's dialogs
        // already added.
        repeat(2) {
            DialogManager.showInfoDialog(fm)
            DialogManager.showRateDialog(fm)
            DialogManager.showConfirmDeleteDialog(fm, listener)
            idle()
        }
        for (tag in listOf(InfoDialog.TAG, RateDialog.TAG, ConfirmDeleteActionDialog.TAG)) {
            // The tag is the failure message, naming which dialog was shown more than once.
            assertEquals(tag, 1, fm.fragments.count { it.tag == tag })
        }
    }
}
