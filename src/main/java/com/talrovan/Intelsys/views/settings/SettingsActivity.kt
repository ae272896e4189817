/*
 * Shows R.xml.preferences in a fragment that fills the activity's content area.
 */
package com.talrovan.Intelsys.views.settings

import android.os.Bundle
import android.preference.PreferenceFragment
import com.talrovan.Intelsys.Prefs
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.views.BaseActivity

/**
 * Hosts the user-facing preferences. They are written to the file Prefs reads.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_activity_settings)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The file name is set before the XML is loaded, so the preferences bind to that file
            // rather than the default one.
            preferenceManager.sharedPreferencesName = Prefs.PREFERENCES_NAME
            addPreferencesFromResource(R.xml.preferences)
        }
    }
}
