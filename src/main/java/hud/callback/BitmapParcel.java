/*
 * Wraps one Bitmap so it can cross a Binder call. The Parcel constructor reads it through Bitmap's
 * own creator, and writeToParcel writes it back in that same format.
 */
package hud.callback;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class BitmapParcel implements Parcelable {
    public static final Creator<BitmapParcel> CREATOR = new Creator<BitmapParcel>() {
        public BitmapParcel createFromParcel(Parcel parcel) {
            return new BitmapParcel(parcel);
        }

        public BitmapParcel[] newArray(int size) {
            return new BitmapParcel[size];
        }
    };
    public Bitmap bitmap;

    public BitmapParcel(Parcel parcel) {
        this.bitmap = Bitmap.CREATOR.createFromParcel(parcel);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The bitmap must be set before this call, or it throws NullPointerException; the flags
        // argument is not passed on.
        this.bitmap.writeToParcel(parcel, 0);
    }
}
