/*
 * Base of the SDK screens. onCreate calls setupViews right after the superclass, so subclasses
 * build their content there, and it runs again whenever the activity is re-created.
 */
package com.skt.tid.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The SDK's screens: each builds its views in setupViews, called from onCreate. */
abstract class TidBaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    abstract fun setupViews()
}
