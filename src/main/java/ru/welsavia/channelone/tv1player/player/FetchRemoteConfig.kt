/*
 * Downloads the remote config JSON, parses it as a JSON-RPC result and passes the config to
 * applyRemoteConfig on the main dispatcher. Each failure ends in processError with one code:
 * API0IU for an invalid URL, API0DE for an empty body or a missing config, and API0NW for any
 * thrown exception. Session id and PR are regenerated before the URL is resolved.
 */
package ru.welsavia.channelone.tv1player.player

import android.webkit.URLUtil
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.welsavia.channelone.tv1player.api.RetrofitSimpleClient
import ru.welsavia.channelone.tv1player.api.entries.JsonRpcResult
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.tracker.internal.model.MustacheUtils
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.StringUtils

/**
 * Gets the configuration data from URL
 */
internal suspend fun ValvoroTVPlayerFragment.fetchRemoteConfig(rawRemoteConfigUrl: String) {
    if (!URLUtil.isValidUrl(rawRemoteConfigUrl)) {
        processError(ErrorId.API0IU, null)
        return
    }

    MustacheUtils.regenerateSessionId()
    MustacheUtils.regeneratePR()
    currentConfigUrl = rawRemoteConfigUrl

    val url = apiMustacheResolver.createValidUrl(rawRemoteConfigUrl)
    val request = Request.Builder().url(url).build()

    try {
        val jsonString = RetrofitSimpleClient.getOkHttpClient().newCall(request).execute().body()?.string()

        if (jsonString == null) {
            processError(ErrorId.API0DE, null)
            return
        }
        // The checksum is the SHA-256 of the raw JSON text, set before parsing, so it is stored
        // even when the config turns out missing.
        apiMustacheResolver.setConfigCheckSum(StringUtils.sha256(jsonString))

        val rpcResult = Gson().fromJson(jsonString, JsonRpcResult::class.java)
        val remoteConfig = rpcResult.result?.config
        if (remoteConfig == null) {
            processError(ErrorId.API0DE, null)
            return
        }

        // Exceptions thrown inside applyRemoteConfig are also caught below and reported as API0NW.
        withContext(Dispatchers.Main) {
            applyRemoteConfig(this@fetchRemoteConfig, remoteConfig, rawRemoteConfigUrl)
        }
    } catch (e: Exception) {
        Loggi.e("GET_REMOTE_CONFIG_ERROR ", e)
        processError(ErrorId.API0NW, null)
    }
}
