package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public final class t implements Parcelable {
    public static final Parcelable.Creator<t> CREATOR = new Parcelable.Creator() {
        @Override
        public t createFromParcel(Parcel source) {
            return new t(source);
        }

        @Override
        public t[] newArray(int n) {
            return new t[n];
        }
    };

    public final IntentSender f;
    public final Intent g;
    public final int h;
    public final int i;

    public t(IntentSender intentSender, Intent fillIntent,
                               int flagsValues, int flagsMask) {
        f = intentSender;
        g = fillIntent;
        h = flagsValues;
        i = flagsMask;
    }

    public t(Parcel in) {
        // Fields are read in the order writeToParcel writes them (f, g, h, i); changing the order
        // on one side alone corrupts the parcel.
        f = in.readParcelable(IntentSender.class.getClassLoader());
        g = in.readParcelable(Intent.class.getClassLoader());
        h = in.readInt();
        i = in.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(f, flags);
        dest.writeParcelable(g, flags);
        dest.writeInt(h);
        dest.writeInt(i);
    }
}
