package ag.common.data;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

/**
 * Model whose id the server sends as a string holding an unsigned 64-bit number. getId() gives
 * the number (values above Long.MAX_VALUE come back negative), getStringId() the string.
 */
public class DataLongObject extends DataObject {
    private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

    @SerializedName("id")
    public String id;

    @Override
    public long getId() {
        return getLong(getStringId());
    }

    @Override
    public String getStringId() {
        return id;
    }

    /**
     * The unsigned number in value; 0 for null or an empty string. Throws NumberFormatException
     * for anything else that is not an unsigned 64-bit number.
     */
    public static long getLong(String value) {
        if (value == null || value.isEmpty())
            return 0;
        return parseUnsignedLong(value);
    }

    /**
     * Long.parseUnsignedLong for Android versions before 8.0, which lack it.
     */
    public static long parseUnsignedLong(String value) {
        BigInteger number = new BigInteger(value);
        if (number.signum() < 0 || number.bitLength() > 64)
            throw new NumberFormatException("not an unsigned 64-bit number: " + value);
        return number.longValue();
    }

    /**
     * The value read as unsigned, as text: -1 gives "18446744073709551615".
     */
    public static String toUnsignedString(long value) {
        BigInteger number = BigInteger.valueOf(value);
        if (value < 0)
            number = number.add(TWO_64);
        return number.toString();
    }
}
