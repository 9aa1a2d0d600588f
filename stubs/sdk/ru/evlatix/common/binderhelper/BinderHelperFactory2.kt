// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls: makes the bindings to device services.
package ru.evlatix.common.binderhelper

import android.content.Context
import android.content.Intent
import android.os.IBinder

interface BinderHelperFactory2 {

    fun <T> create(
        context: Context,
        intent: Intent,
        logTag: String,
        asInterface: (IBinder) -> T,
    ): BinderHelper<T>
}
