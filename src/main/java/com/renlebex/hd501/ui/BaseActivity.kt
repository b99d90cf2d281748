package com.renlebex.hd501.ui

import android.app.Activity

/**
 * The base of every screen; each builds its own views in code.
 */
open class BaseActivity : Activity()
