/*
 * Carries what is needed to start an IntentSender for a result: the sender, an optional fill-in
 * intent, and a pair of flag values and mask. It can travel inside a Parcel, where writeToParcel
 * and the Parcel constructor mirror each other. Android rebuilds instances through CREATOR, which
 * is why it must stay a public static field with exactly that name.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public final class IntentSenderRequest implements Parcelable {
    public static final Parcelable.Creator<IntentSenderRequest> CREATOR = new Parcelable.Creator() {
        @Override
        public IntentSenderRequest createFromParcel(Parcel source) {
            return new IntentSenderRequest(source);
        }

        @Override
        public IntentSenderRequest[] newArray(int n) {
            return new IntentSenderRequest[n];
        }
    };

    public final IntentSender intentSender;
    public final Intent fillInIntent;
    /**
     * flagsValues holds the flags to set and flagsMask says which of them may change, the same
     * pair that startIntentSenderForResult takes.
     */
    public final int flagsValues;
    public final int flagsMask;

    public IntentSenderRequest(IntentSender intentSender, Intent fillIntent,
                               int flagsValues, int flagsMask) {
        this.intentSender = intentSender;
        fillInIntent = fillIntent;
        this.flagsValues = flagsValues;
        this.flagsMask = flagsMask;
    }

    public IntentSenderRequest(Parcel in) {
        // Fields are read in the order writeToParcel writes them (intentSender, fillInIntent,
        // flagsValues, flagsMask); changing the order on one side alone corrupts the parcel.
        intentSender = in.readParcelable(IntentSender.class.getClassLoader());
        fillInIntent = in.readParcelable(Intent.class.getClassLoader());
        flagsValues = in.readInt();
        flagsMask = in.readInt();
    }


    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(intentSender, flags);
        dest.writeParcelable(fillInIntent, flags);
        dest.writeInt(flagsValues);
        dest.writeInt(flagsMask);
    }
}
