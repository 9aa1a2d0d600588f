// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the one HTTP client of the player.
package ru.welsavia.channelone.tv1player.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object RetrofitSimpleClient {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            .build()
    }

    fun getOkHttpClient(): OkHttpClient = client

    private const val TIMEOUT_SEC = 15L
}
