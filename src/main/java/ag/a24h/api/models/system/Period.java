package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.WinTools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Length of a payment, trial or promo period in days, months and years.
 */
@JsonAdapter(Period.Reader.class)
public class Period extends DataObject {

    private static final Pattern ISO = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    @SerializedName("days")
    public int days;

    @SerializedName("months")
    public int months;

    @SerializedName("years")
    public int years;

    public Period(int days, int months, int years) {
        this.days = days;
        this.months = months;
        this.years = years;
    }

    /**
     * Reads a packet's period: an ISO-8601 period such as "P1M" or "P30D", or one of the words
     * "day", "week", "month", "year".
     */
    public Period(String period) {
        if (period == null) return;
        Matcher m = ISO.matcher(period.trim().toUpperCase());
        if (m.matches()) {
            years = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
            months = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            days = (m.group(3) == null ? 0 : Integer.parseInt(m.group(3)) * 7)
                    + (m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
            return;
        }
        switch (period.trim().toLowerCase()) {
            case "day":
                days = 1;
                break;
            case "week":
                days = 7;
                break;
            case "month":
                months = 1;
                break;
            case "year":
                years = 1;
                break;
        }
    }

    /**
     * Human text of the period, e.g. "1 month" or "7 days"; the largest unit that is set wins.
     */
    public String timeString() {
        if (years > 0)
            return WinTools.getContext().getResources().getQuantityString(R.plurals.period_years, years, years);
        if (months > 0)
            return WinTools.getContext().getResources().getQuantityString(R.plurals.period_months, months, months);
        return WinTools.getContext().getResources().getQuantityString(R.plurals.period_days, days, days);
    }

    /**
     * Reads a period sent either as {days, months, years} or as a packet's period string (the
     * channel's quick_sales_packets send the packets with "period": "month").
     */
    public static class Reader implements JsonDeserializer<Period> {
        @Override
        public Period deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            if (json == null || json.isJsonNull())
                return null;
            if (json.isJsonPrimitive())
                return new Period(json.getAsString());
            JsonObject o = json.getAsJsonObject();
            return new Period(value(o, "days"), value(o, "months"), value(o, "years"));
        }

        private static int value(JsonObject o, String key) {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
        }
    }
}
