package com.talrovan.Intelsys.views.lockfence

import android.content.Context
import android.content.Intent

fun Context.lockFenceActivity(id: Int): Intent {
    return Intent(this, LockFenceActivity::class.java).apply {
        // Whatever reads this intent has to look the id up under this exact key.
        putExtra("extra_car_id", id)
    }
}
