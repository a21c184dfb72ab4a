/*
 * Carries a registration reply's short value and byte status, built from a Builder or read back
 * from a Parcel. Parcel reads are positional, so writeToParcel and the Parcel constructor must
 * keep the same field order, with value first.
 */
package dk.dravavia.teststation.test;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationResponse implements Parcelable {

    public static final Creator<RegistrationResponse> CREATOR = new Creator<RegistrationResponse>() {
        @Override
        public RegistrationResponse createFromParcel(Parcel in) {
            return new RegistrationResponse(in);
        }

        @Override
        public RegistrationResponse[] newArray(int size) {
            return new RegistrationResponse[size];
        }
    };

    public final short value;
    public final byte status;

    public RegistrationResponse(Builder builder) {
        this.value = builder.value;
        this.status = builder.status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The short value is written as an int and narrowed back to a short when read.
        dest.writeInt(this.value);
        dest.writeByte(this.status);
    }

    public RegistrationResponse(Parcel in) {
        this.value = (short) in.readInt();
        this.status = (byte) in.readInt();
    }

    /**
     * Mutable holder; the constructor copies both fields once.
     */
    public static class Builder {
        public short value;
        public byte status;
    }
}
