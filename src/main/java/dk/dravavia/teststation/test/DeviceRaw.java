/*
 * Describes one CR transmitter from its raw report: number, serial, CR transmitter and alarm
 * types, a flags byte and a label. Instances come from a Builder or from a Parcel, and
 * writeToParcel and the private Parcel constructor must list the fields in the same order.
 * Equality and hashing cover every field except the label, so two reports with the same codes and
 * flags but different labels compare equal.
 */
package dk.dravavia.teststation.test;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class DeviceRaw implements Parcelable {

    public static final Creator<DeviceRaw> CREATOR = new Creator<DeviceRaw>() {
        @Override
        public DeviceRaw createFromParcel(Parcel in) {
            return new DeviceRaw(in);
        }

        @Override
        public DeviceRaw[] newArray(int size) {
            return new DeviceRaw[size];
        }
    };

    public final int number;
    public final int serial;
    public final TransmitterTypeCR transmitterType;
    public final AlarmTypeCR alarmType;
    public final byte flags;
    public final String label;

    public DeviceRaw(Builder builder) {
        this.number = builder.number;
        this.serial = builder.serial;
        this.transmitterType = builder.transmitterType;
        this.alarmType = builder.alarmType;
        this.flags = builder.flags;
        this.label = builder.label;
    }

    /**
     * The low battery flag is bit 5 (0x20); the mask also works when the flags byte is negative.
     */
    public boolean isLowBatteryFlagSet() {
        return (flags & 0x20) == 32;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // Compares exact classes, so a subclass instance never equals a DeviceRaw.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }
        final DeviceRaw that = (DeviceRaw) o;
        return this.number == that.number &&
                this.serial == that.serial &&
                this.transmitterType == that.transmitterType &&
                this.alarmType == that.alarmType &&
                this.flags == that.flags;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects always get equal
        // hashes.
        return Objects.hash(number, serial, transmitterType, alarmType, flags);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.number);
        dest.writeInt(this.serial);
        dest.writeByte(this.transmitterType.code);
        dest.writeByte(this.alarmType.code);
        // The method's flags parameter shadows the field, so this. is required; without it the
        // Parcel write flags would be stored in place of the device's flags byte.
        dest.writeByte(this.flags);
        dest.writeString(this.label);
    }

    private DeviceRaw(Parcel in) {
        this.number = in.readInt();
        this.serial = in.readInt();
        // Unlike the alarm type, the transmitter type is resolved through
        // TransmitterTypeCR.fromCode rather than a byCode table.
        this.transmitterType = TransmitterTypeCR.fromCode(in.readByte());
        byte alarmType = in.readByte();
        // An alarm code outside 0 to 6 gives null here.
        this.alarmType = AlarmTypeCR.byCode.get(alarmType);
        this.flags = in.readByte();
        this.label = in.readString();
    }

    /**
     * Mutable holder whose fields the DeviceRaw constructor copies once.
     */
    public static class Builder {
        public int number;
        public int serial;
        public TransmitterTypeCR transmitterType;
        public AlarmTypeCR alarmType;
        public byte flags;
        public String label;
    }
}
