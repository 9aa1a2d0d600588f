// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls: binds with Context.bindService; where the device has no such service (no Sber services here),
// the bind is refused and the state stays DISCONNECTED.
package ru.evlatix.common.binderhelper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import ru.evlatix.common.binderhelper.entities.BinderState

open class BinderHelperFactory2Impl : BinderHelperFactory2 {

    override fun <T> create(
        context: Context,
        intent: Intent,
        logTag: String,
        asInterface: (IBinder) -> T,
    ): BinderHelper<T> = ServiceBinderHelper(context.applicationContext ?: context, intent, logTag, asInterface)

    private class ServiceBinderHelper<T>(
        private val context: Context,
        private val intent: Intent,
        private val tag: String,
        private val asInterface: (IBinder) -> T,
    ) : BinderHelper<T> {

        private val mutableState = MutableStateFlow(BinderState.DISCONNECTED)
        override val state: StateFlow<BinderState> = mutableState

        @Volatile
        private var service: T? = null

        @Volatile
        override var version: Int? = null
            private set

        private val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                Log.i(tag, "connected to $name")
                service = asInterface(binder)
                version = readVersion(name.packageName)
                mutableState.value = BinderState.CONNECTED
            }

            override fun onServiceDisconnected(name: ComponentName) {
                Log.i(tag, "disconnected from $name")
                dropService()
            }

            override fun onBindingDied(name: ComponentName) {
                Log.i(tag, "binding died: $name")
                context.unbindService(this)
                dropService()
            }
        }

        override fun connect() {
            if (mutableState.value != BinderState.DISCONNECTED) return
            val bound = try {
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: SecurityException) {
                Log.i(tag, "bind refused", e)
                false
            }
            if (bound) {
                mutableState.value = BinderState.CONNECTING
            } else {
                Log.i(tag, "service not found: ${intent.component}")
                context.unbindService(connection)
            }
        }

        override fun disconnect() {
            if (mutableState.value == BinderState.DISCONNECTED) return
            context.unbindService(connection)
            dropService()
        }

        override suspend fun <R> execute(block: (T) -> R): R? {
            state.first { it == BinderState.CONNECTED }
            val bound = service ?: return null
            return try {
                block(bound)
            } catch (e: RemoteException) {
                Log.i(tag, "call failed", e)
                null
            }
        }

        private fun dropService() {
            service = null
            version = null
            mutableState.value = BinderState.DISCONNECTED
        }

        private fun readVersion(packageName: String): Int? = try {
            context.packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
        } catch (e: Exception) {
            null
        }
    }
}
