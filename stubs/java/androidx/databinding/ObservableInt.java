// Stand-in for androidx.databinding.ObservableInt (Android data binding runtime, not served on Maven Central):
// a plain value holder with the members RecordingSession calls.
package androidx.databinding;

public class ObservableInt {
    private int value;

    public ObservableInt() {
    }

    public int get() {
        return value;
    }

    /**
     * Only stores; the library's set also notifies callbacks.
     */
    public void set(int value) {
        this.value = value;
    }
}
