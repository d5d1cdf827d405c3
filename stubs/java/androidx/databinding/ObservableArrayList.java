// Stand-in for androidx.databinding.ObservableArrayList (Android data binding runtime, not served on Maven Central):
// a plain list; RecordingSession only adds, reads and clears it.
package androidx.databinding;

import java.util.ArrayList;

/**
 * The library class notifies list-change callbacks; this stub notifies nothing.
 */
public class ObservableArrayList<T> extends ArrayList<T> {
    public ObservableArrayList() {
    }
}
