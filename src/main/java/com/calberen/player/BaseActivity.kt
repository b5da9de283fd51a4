/*
 * Base of every screen: an AppCompatActivity, which gives the screens lifecycleScope and the
 * AppCompat dialogs under the app's theme.
 */
package com.calberen.player

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
