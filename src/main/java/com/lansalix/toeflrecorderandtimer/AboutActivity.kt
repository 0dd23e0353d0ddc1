/*
 * Shows an about screen built with the AboutPage library. It holds the app icon, a description, a
 * contact group with the support email, and a store entry for this app's own package name.
 */
package com.lansalix.toeflrecorderandtimer

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import mehdi.sakout.aboutpage.AboutPage

/**
 * Activity to show about page.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val aboutPage = AboutPage(this)
            .isRTL(false)
            .setImage(R.drawable.icon)
            .setDescription(getString(R.string.description))
            .addGroup(getString(R.string.connect_with_us))
            .addEmail(getString(R.string.support_email))
        setContentView(aboutPage.addPlayStore(applicationContext.packageName).create())
    }
}
