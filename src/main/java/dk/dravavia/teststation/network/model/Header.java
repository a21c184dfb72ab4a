/*
 * Carries the 33-byte packet header, with fields declared in the order Packet.toBytes writes them.
 * A Builder is filled first, through initialize and the address setters in Packet.Builder. The
 * Header constructor then copies every field into final fields, so a built Header does not change
 * when its Builder does.
 */
package dk.dravavia.teststation.network.model;

import dk.dravavia.teststation.util.CalendarUtil;

import java.util.Calendar;

public class Header {
    public final short  length;
    public final short  year;

    public final byte   month;
    public final byte   day;
    public final byte   hour;
    public final byte   minute;
    public final byte   second;

    /**
     * The 32-bit Type code is split in two: typeHigh holds the upper 16 bits and typeLow the lower
     * 16, so ALARM_RESPONSE 0x20D0001 is stored as 0x020D and 0x0001.
     */
    public final short  typeHigh;
    public final short  typeLow;

    public final byte reserved;
    public final byte protocolVersion;

    public final int clientAddress;
    public final short clientPort;

    public final int serverAddress;
    public final short serverPort;

    public final byte flagsA;
    public final byte flagsB;

    public final byte sequenceFlag;
    public final byte requestId;

    public final short padding;

    /**
     * Create an instance from a {@link Builder}
     * @param builder A {@link Builder} already initialized with data
     *                structures
     */
    public Header(Builder builder) {
        length              = builder.length;

        year                = builder.year;
        month               = builder.month;
        day                 = builder.day;
        hour                = builder.hour;
        minute              = builder.minute;
        second              = builder.second;

        typeHigh            = builder.typeHigh;
        typeLow             = builder.typeLow;

        reserved            = builder.reserved;
        protocolVersion     = builder.protocolVersion;

        clientAddress       = builder.clientAddress;
        clientPort          = builder.clientPort;

        serverAddress       = builder.serverAddress;
        serverPort          = builder.serverPort;

        flagsA              = builder.flagsA;
        flagsB              = builder.flagsB;

        sequenceFlag        = builder.sequenceFlag;
        requestId           = builder.requestId;

        padding             = builder.padding;
    }

    public static class Builder {
        public short length;
        public short  year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public short typeHigh;
        public short typeLow;
        public byte reserved;
        public byte protocolVersion;
        public int clientAddress;
        public short clientPort;
        public int serverAddress;
        public short serverPort;
        public byte flagsA;
        public byte flagsB;
        public byte sequenceFlag;
        public byte requestId;
        public short padding;

        /**
         * Resets every header field except clientAddress, clientPort, serverAddress and serverPort.
         * Values from setClientAddress and setServerAddress therefore survive, while requestId has
         * to be set after this call.
         */
        public void initialize(Type type, short payloadLength) {
            // length counts the packet without its own two bytes: 33 header bytes less 2, plus the
            // payload, so a 20-byte registration payload gives 51. Because the sum is cast to
            // short, a payload over 32736 bytes wraps to a negative length.
            this.length             = (short)(33 - 2 + payloadLength);

            // The send time is read from CalendarUtil one field at a time; every part except year
            // is narrowed to a byte.
            this.year            = CalendarUtil.getCalendarValue(Calendar.YEAR);
            this.month           = (byte) CalendarUtil.getCalendarValue(Calendar.MONTH);
            this.day             = (byte) CalendarUtil.getCalendarValue(Calendar.DAY_OF_MONTH);
            this.hour            = (byte) CalendarUtil.getCalendarValue(Calendar.HOUR_OF_DAY);
            this.minute          = (byte) CalendarUtil.getCalendarValue(Calendar.MINUTE);
            this.second          = (byte) CalendarUtil.getCalendarValue(Calendar.SECOND);

            // The int code is shifted right by 16 and then cast, so only its upper 16 bits remain;
            // the typeLow cast drops the upper half. CONNECT_REQUEST 0x20D0064 gives typeHigh
            // 0x020D and typeLow 0x0064.
            this.typeHigh       = (short) (type.code >> 16);
            this.typeLow        = (short) type.code;

            this.reserved      = 0x00;
            // Every header built here carries the same fixed protocol version, and sequenceFlag is
            // 1 unless a caller changes it afterwards.
            this.protocolVersion = 0x05;

            this.flagsB         = 0;
            this.sequenceFlag   = 1;
            this.requestId      = 0;
            this.padding        = 0;
            this.flagsA          = 0;
        }
    }
}
