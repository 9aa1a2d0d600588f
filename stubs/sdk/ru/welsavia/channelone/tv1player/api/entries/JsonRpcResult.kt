// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: the JSON-RPC answer that carries the remote configuration.
package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName

class JsonRpcResult {
    @SerializedName("result")
    var result: Result? = null

    class Result {
        @SerializedName("config")
        var config: RemoteConfig? = null
    }
}
