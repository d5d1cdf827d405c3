// Stand-in for androidx.databinding.ObservableLong (Android data binding runtime, not served on Maven Central):
// a plain value holder with the members RecordingSession calls.
package androidx.databinding;

public class ObservableLong {
    private long value;

    public ObservableLong() {
    }

    public long get() {
        return value;
    }

    /**
     * Only stores; the library's set also notifies callbacks.
     */
    public void set(long value) {
        this.value = value;
    }
}
