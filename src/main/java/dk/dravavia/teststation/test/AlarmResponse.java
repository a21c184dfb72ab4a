/*
 * Holds one alarm response as immutable fields, built from a Builder and passed between Android
 * components as a Parcelable. build() hands the filled Builder to the public constructor, which
 * copies each value once. The private Parcel constructor rebuilds an equal object by reading the
 * fields in the same order writeToParcel wrote them. A new field must go into the Builder, both
 * constructors and writeToParcel at the same position, or every later field is read from the wrong
 * slot.
 */
package dk.dravavia.teststation.test;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmResponse implements Parcelable {

    /**
     * Android unmarshals instances through CREATOR. createFromParcel defers to the private
     * constructor, and newArray only allocates an array of nulls of the requested size.
     */
    public static final Creator<AlarmResponse> CREATOR = new Creator<AlarmResponse>() {
        @Override
        public AlarmResponse createFromParcel(Parcel in) {
            return new AlarmResponse(in);
        }

        @Override
        public AlarmResponse[] newArray(int size) {
            return new AlarmResponse[size];
        }
    };

    public final String id;
    /**
     * Matched against the sensor id.
     */
    public final int zone;
    /**
     * The response type, matched per device type.
     */
    public final short type;
    public final int alarmNumber;
    public final String alarmTime;
    public final String zoneName;
    public final String customerId;
    public final String customerName;
    public final String customerAddress;
    public final String customerPhone;
    public final String customerInfo;
    public final String customerArea;
    public final byte zonePriority;
    public final byte zoneSound;
    public final String zoneCallback;
    public final String callbackNumber;

    /**
     * Copies values as they are, without validating or requiring any field, so a half-filled
     * builder still yields an object.
     */
    public AlarmResponse(Builder builder) {
        this.id = builder.id;
        this.zone = builder.zone;
        this.type = builder.type;
        this.alarmNumber = builder.alarmNumber;
        this.alarmTime = builder.alarmTime;
        this.zoneName = builder.zoneName;
        this.customerId = builder.customerId;
        this.customerName = builder.customerName;
        this.customerAddress = builder.customerAddress;
        this.customerPhone = builder.customerPhone;
        this.customerInfo = builder.customerInfo;
        this.customerArea = builder.customerArea;
        this.zonePriority = builder.zonePriority;
        this.zoneSound = builder.zoneSound;
        this.zoneCallback = builder.zoneCallback;
        this.callbackNumber = builder.callbackNumber;
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only strings and numbers and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in AlarmResponse(Parcel).
        dest.writeString(this.id);
        dest.writeInt(this.zone);
        // type is widened to an int here and narrowed back with a cast on reading. Every short
        // survives the round trip: -2 is written as int -2 and read back as short -2.
        dest.writeInt(this.type);
        dest.writeInt(this.alarmNumber);
        dest.writeString(this.alarmTime);
        dest.writeString(this.zoneName);
        dest.writeString(this.customerId);
        dest.writeString(this.customerName);
        dest.writeString(this.customerAddress);
        dest.writeString(this.customerPhone);
        dest.writeString(this.customerInfo);
        dest.writeString(this.customerArea);
        // writeByte and readByte keep the signed byte value unchanged.
        dest.writeByte(this.zonePriority);
        dest.writeByte(this.zoneSound);
        dest.writeString(this.zoneCallback);
        dest.writeString(this.callbackNumber);
    }

    private AlarmResponse(Parcel in) {
        this.id = in.readString();
        this.zone = in.readInt();
        this.type = (short) in.readInt();
        this.alarmNumber = in.readInt();
        this.alarmTime = in.readString();
        this.zoneName = in.readString();
        this.customerId = in.readString();
        this.customerName = in.readString();
        this.customerAddress = in.readString();
        this.customerPhone = in.readString();
        this.customerInfo = in.readString();
        this.customerArea = in.readString();
        this.zonePriority = in.readByte();
        this.zoneSound = in.readByte();
        this.zoneCallback = in.readString();
        this.callbackNumber = in.readString();
    }

    /**
     * Unset fields stay zero or null.
     */
    public static class Builder {
        public String id;
        public int zone;
        public short type;
        public int alarmNumber;
        public String alarmTime;
        public String zoneName;
        public String customerId;
        public String customerName;
        public String customerAddress;
        public String customerPhone;
        public String customerInfo;
        public String customerArea;
        public byte zonePriority;
        public byte zoneSound;
        public String zoneCallback;
        public String callbackNumber;

        /**
         * Each call makes a new object from the builder's current values, so the builder can be
         * changed and built again.
         */
        public AlarmResponse build() {
            return new AlarmResponse(this);
        }
    }
}
