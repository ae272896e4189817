/*
 * Callback for confirming proposed immobilizer on/off states, keyed by Int.
 */
package com.talrovan.Intelsys.views.main

import java.util.HashMap

interface ImmobilizerManagerDelegate {
    fun showImmobilizerConfirmDialog(newStates: HashMap<Int, Boolean>)
}
