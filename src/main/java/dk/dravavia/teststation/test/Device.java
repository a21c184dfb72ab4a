/*
 * Describes one detected transmitter: its transmitter and alarm types, serial, number, channel,
 * status, level and label. It is built from a mutable Builder and passed between components as a
 * Parcelable. Equality rests on number, serial, transmitter type and channel, so two reports that
 * differ only in alarm type, level, status or label compare equal. The private Parcel constructor
 * must read the fields in the order writeToParcel writes them.
 */
package dk.dravavia.teststation.test;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Device implements Parcelable {

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    public final TransmitterType transmitterType;
    public final AlarmType alarmType;

    public final int serial;
    public final short number;
    public final byte channel;
    public final byte status;
    public final byte level;
    public final String label;

    public Device(Builder builder) {
        this.number = builder.number;
        this.serial = builder.serial;
        this.transmitterType = builder.transmitterType;
        this.alarmType = builder.alarmType;
        this.level = builder.level;
        this.status = builder.status;
        this.channel = builder.channel;
        this.label = builder.label;
    }

    /**
     * True for any alarm type with an odd code. ALIVE_LOW_BATT (0x09) gives 0x09 & 0x01 = 1, while
     * ALIVE (0x08) gives 0. A null alarmType throws NullPointerException.
     */
    public boolean isLowBatteryFlagSet() {
        return (alarmType.code & 0x01) == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a Device.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }
        Device that = (Device) o;
        return this.number == that.number &&
                this.serial == that.serial &&
                this.transmitterType == that.transmitterType &&
                this.channel == that.channel;
    }

    @Override
    public int hashCode() {
        // Channel is left out of the hash although equals checks it. Equal devices still share a
        // hash; devices that differ only by channel merely collide.
        return Objects.hash(this.number, this.serial, this.transmitterType);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in a fixed order that the private constructor below mirrors. Short and
        // byte fields are widened to int and narrowed again on read.
        dest.writeInt(this.number);
        dest.writeInt(this.serial);
        dest.writeByte(this.transmitterType.code);
        dest.writeByte(this.alarmType.code);
        dest.writeInt(this.level);
        dest.writeInt(this.status);
        dest.writeInt(this.channel);
        dest.writeString(this.label);
    }

    private Device(Parcel in) {
        this.number = (short) in.readInt();
        this.serial = (short) in.readInt();
        byte transmitterType = in.readByte();
        // SparseArrayCompat.get returns null for a code with no constant, so an unknown byte
        // leaves this field null instead of failing here.
        this.transmitterType = TransmitterType.byCode.get(transmitterType);
        byte alarmType = in.readByte();
        this.alarmType = AlarmType.byCode.get(alarmType);
        this.level = (byte) in.readInt();
        this.status = (byte) in.readInt();
        this.channel = (byte) in.readInt();
        this.label = in.readString();
    }

    public static class Builder {
        public TransmitterType transmitterType;
        public AlarmType alarmType;
        public byte channel;
        public byte status;
        public byte level;
        public String label;
        public short number;
        public short serial;
    }
}
