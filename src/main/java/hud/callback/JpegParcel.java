package hud.callback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A JPEG image's bytes. Its wire format is the byte array as Parcel.writeByteArray writes it.
 */
public class JpegParcel implements Parcelable {
    public static final Creator<JpegParcel> CREATOR = new Creator<JpegParcel>() {
        public JpegParcel createFromParcel(Parcel parcel) {
            return new JpegParcel(parcel);
        }

        public JpegParcel[] newArray(int size) {
            return new JpegParcel[size];
        }
    };
    public byte[] jpeg;

    public JpegParcel(Parcel parcel) {
        this.jpeg = parcel.createByteArray();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(this.jpeg);
    }
}
