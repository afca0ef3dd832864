/*
 * Stand-in for the file-picker library (obfuscated name kept): a picked file.
 */
package j.h.a.i;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public final class b implements Parcelable {
    /** The absolute path. */
    public final String e;

    public b(String path) {
        e = path;
    }

    /** The file's name. */
    public String b() {
        return new File(e).getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(e);
    }

    public static final Creator<b> CREATOR = new Creator<b>() {
        @Override
        public b createFromParcel(Parcel source) {
            return new b(source.readString());
        }

        @Override
        public b[] newArray(int size) {
            return new b[size];
        }
    };
}
