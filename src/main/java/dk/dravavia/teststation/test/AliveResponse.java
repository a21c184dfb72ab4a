/*
 * Holds a single short value from an alive reply, built from a Builder and passed between
 * components as a Parcelable.
 */
package dk.dravavia.teststation.test;

import android.os.Parcel;
import android.os.Parcelable;

public class AliveResponse implements Parcelable {

    public static final Creator<AliveResponse> CREATOR = new Creator<AliveResponse>() {
        @Override
        public AliveResponse createFromParcel(Parcel in) {
            return new AliveResponse(in);
        }

        @Override
        public AliveResponse[] newArray(int size) {
            return new AliveResponse[size];
        }
    };

    public final short value;

    @SuppressWarnings("WeakerAccess")
    public AliveResponse(Builder builder) {
        this.value = builder.value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The short is widened to an int on write and narrowed back in the Parcel constructor, so
        // every short value survives the round trip unchanged.
        dest.writeInt(this.value);
    }

    public AliveResponse(Parcel in) {
        this.value = (short) in.readInt();
    }

    /**
     * Mutable holder whose value the constructor copies, so later changes to the builder do not
     * affect a response that is already built.
     */
    public static class Builder {
        public short value;
    }
}
