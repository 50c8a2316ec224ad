/*
 * Shows a preference screen built from R.xml.preferences inside a plain Activity. When
 * StorageUtils says the SD card can be used, clicking the move-external preference opens a
 * progress dialog and hands it to StorageUtils.moveAllExternal. Otherwise both the store-external
 * and move-external preferences are disabled and made unselectable.
 */
package com.zalvatra.player.subscription

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import com.zalvatra.common.utils.StorageUtils

class SharedPreferenceActivity : Activity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        val prefsFragment = PrefsFragment()
        fragmentManager.beginTransaction().replace(android.R.id.content, prefsFragment).commit()
    }

    /**
     * A nested class with a no-argument constructor, which the framework needs in order to
     * recreate the fragment.
     */
    class PrefsFragment constructor() : PreferenceFragment(){
        @Suppress("DEPRECATION")
        @Deprecated("Deprecated in Java")
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)

            val moveExternalPref = findPreference(getString(R.string.preference_key_move_external))
            val canStore = StorageUtils.canStoreSDCard(getActivity())
            if (canStore){
                // Returning true marks the click as handled.
                moveExternalPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    val moveProgress = ProgressDialog
                            .show(getActivity(), getString(R.string.moving_sd_title),
                                    getString(R.string.moving_sd_text));
                    StorageUtils.moveAllExternal(getActivity(), moveProgress);
                    true
                }
            } else {
                // Disabling both entries and making them unselectable leaves them visible but
                // inert when the SD card cannot be used.
                val storeExternalPref = findPreference(getString(R.string.preference_key_store_external))
                storeExternalPref.isEnabled = false
                moveExternalPref.isEnabled = false
                storeExternalPref.isSelectable = false
                moveExternalPref.isSelectable = false
            }
        }
    }

}
