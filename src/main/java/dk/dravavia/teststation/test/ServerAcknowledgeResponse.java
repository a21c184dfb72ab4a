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

    public final short value;
    /**
     * May be null; writeString and readString carry null through.
     */
    public final String message;
    public final short code;

    public ServerAcknowledgeResponse(Builder builder) {
        this.value = builder.value;
        this.message = builder.message;
        this.code = builder.code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is value, message, code; the Parcel constructor reads in the same order, and
        // changing one side alone shifts every later field.
        dest.writeInt(this.value);
        dest.writeString(this.message);
        dest.writeInt(this.code);
    }

    public ServerAcknowledgeResponse(Parcel in) {
        this.value = (short) in.readInt();
        this.message = in.readString();
        this.code = (short) in.readInt();
    }

    /**
     * Unset fields stay zero or null.
     */
    public static class Builder {
        public short value;
        public String message;
        public short code;
    }
}
