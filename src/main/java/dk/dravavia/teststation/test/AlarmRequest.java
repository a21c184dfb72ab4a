package dk.dravavia.teststation.test;

import dk.dravavia.teststation.network.model.Packet;

/**
 * An alarm request from the server; the acknowledgement and the response echo its packet,
 * sequence, message and alarm id.
 */
public class AlarmRequest {

    public final Packet packet;
    public final short sequence;
    public final String message;
    public final int alarmId;

    public AlarmRequest(Builder builder) {
        this.packet = builder.packet;
        this.sequence = builder.sequence;
        this.message = builder.message;
        this.alarmId = builder.alarmId;
    }

    /**
     * Holds the payload fields, those the app does not read named by their index; unset fields stay
     * zero or null.
     */
    public static class Builder {
        public Packet packet;
        public short sequence;
        public String message;
        public String stringAt3;
        public int alarmId;
        public int intAt5;
        public int intAt6;
        public String stringAt7;
        public String stringAt8;
        public String stringAt9;
        public String stringAt10;
        public int intAt11;
    }
}
