package dk.dravavia.teststation.util;

/**
 * Class containing static methods for packet utility purposes
 */
public class PacketUtil {

    /**
     * Simple method to output hexadecimal string representation
     * of a byte array, separated by " - "
     *
     * @param data Data to make string representation
     * @return Data in string representation
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Starts empty so there is no leading separator; an empty array yields "".
        String separator = "";

        for (byte value : data) {
            // A Byte formats without sign extension, so -1 gives 0xff.
            sb.append(separator).append(String.format("0x%02x", value));
            separator = " - ";
        }

        return sb.toString();
    }

    /**
     * Convert a given dotted IPv4 address to a big-endian integer
     *
     * @param address IP address to convert
     * @return IPv4 address as an integer
     */
    public static int ipv4ToInt(String address) {
        // Needs at least four dot-separated parts, or the indexing below throws.
        String[] addressBytes = address.split("\\.");

        // Values 128-255 wrap to negative bytes; the & 0xff below restores them.
        byte b1 = (byte) Short.parseShort(addressBytes[0]);
        byte b2 = (byte) Short.parseShort(addressBytes[1]);
        byte b3 = (byte) Short.parseShort(addressBytes[2]);
        byte b4 = (byte) Short.parseShort(addressBytes[3]);

        int result = b1;
        result = result << 8 | (b2 & 0xff);
        result = result << 8 | (b3 & 0xff);
        result = result << 8 | (b4 & 0xff);

        return result;
    }
}
