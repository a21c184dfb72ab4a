/*
 * Carries a server acknowledgement as an immutable Parcelable: a sequence number, a client id
 * string and a short code. Values arrive through a Builder or a Parcel. Both shorts travel as ints
 * and are cast back on read, which loses nothing because they started as shorts.
 */
package dk.dravavia.teststation.test;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerAcknowledgeResponse implements Parcelable {

    public static final Creator<ServerAcknowledgeResponse> CREATOR = new Creator<ServerAcknowledgeResponse>() {
        @Override
        public ServerAcknowledgeResponse createFromParcel(Parcel in) {
            return new ServerAcknowledgeResponse(in);
        }

        @Override
        public ServerAcknowledgeResponse[] newArray(int size) {
            return new ServerAcknowledgeResponse[size];
        }
    };

    public final short sequence;
    /**
     * May be null, because Parcel.writeString and readString carry a null string through as null.
     */
    public final String clientId;
    public final short code;

    public ServerAcknowledgeResponse(Builder builder) {
        this.sequence = builder.sequence;
        this.clientId = builder.clientId;
        this.code = builder.code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is sequence, clientId, code; the Parcel constructor reads in the same order, and
        // changing one side alone shifts every later field.
        dest.writeInt(this.sequence);
        dest.writeString(this.clientId);
        dest.writeInt(this.code);
    }

    public ServerAcknowledgeResponse(Parcel in) {
        this.sequence = (short) in.readInt();
        this.clientId = in.readString();
        this.code = (short) in.readInt();
    }

    /**
     * Mutable holder whose three fields the constructor copies, so reusing it afterwards leaves
     * responses already built unchanged.
     */
    public static class Builder {
        public short sequence;
        public String clientId;
        public short code;
    }
}
