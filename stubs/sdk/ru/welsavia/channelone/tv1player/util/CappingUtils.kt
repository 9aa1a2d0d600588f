// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: loads the forced bitrate cap from its URL. A failed load is reported to the
// error listener and gives null.
package ru.welsavia.channelone.tv1player.util

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.welsavia.channelone.tv1player.api.RetrofitSimpleClient
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener

object CappingUtils {

    sealed class ForceCappingResult {
        data class Config(val forcedCappingMaxBitrateKbps: Int?) : ForceCappingResult()
    }

    private class ForceCappingResponse {
        @SerializedName("forced_capping_max_bitrate_kbps")
        var forcedCappingMaxBitrateKbps: Int? = null
    }

    suspend fun fetchForceCapping(url: String, errorListener: SecondaryApiErrorListener?): ForceCappingResult? =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).build()
                RetrofitSimpleClient.getOkHttpClient().newCall(request).execute().use { response ->
                    val body = response.body()?.string()
                    if (!response.isSuccessful || body == null) {
                        throw IllegalStateException("HTTP " + response.code())
                    }
                    val config = Gson().fromJson(body, ForceCappingResponse::class.java)
                    ForceCappingResult.Config(config?.forcedCappingMaxBitrateKbps)
                }
            } catch (e: Exception) {
                Loggi.e("FORCE_CAPPING_ERROR ", e)
                errorListener?.onSecondaryApiError(url, e)
                null
            }
        }
}
