package com.talrovan.Intelsys.views

import androidx.appcompat.app.AppCompatActivity

/**
 * Root of the screens' chain (UserMessagesActivity and below).
 */
abstract class InitActivity : AppCompatActivity()
