// Stand-in for the Valvoro TV player SDK (ru.welsavia.channelone.tv1player), which no registry serves. Only the members
// its vendored code calls: what a midroll longer than the time left in its slot does.
package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName

enum class MidrollSlotDurationBehaviour {
    @SerializedName("skip_ad")
    SKIP_AD,

    @SerializedName("end_slot")
    END_SLOT,
}
