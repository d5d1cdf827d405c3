// Stand-in for androidx.databinding.ObservableParcelable (Android data binding runtime, not served on Maven Central):
// a plain value holder with the members RecordingSession calls.
package androidx.databinding;

import android.os.Parcelable;

/**
 * Unlike the library class, this stub is not itself Parcelable.
 */
public class ObservableParcelable<T extends Parcelable> extends ObservableField<T> {
    public ObservableParcelable() {
    }
}
