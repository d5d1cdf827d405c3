// Stand-in for androidx.databinding.ObservableBoolean (Android data binding runtime, not served on Maven Central):
// a plain value holder with the members RecordingSession calls.
package androidx.databinding;

public class ObservableBoolean {
    private boolean value;

    public ObservableBoolean() {
    }

    public boolean get() {
        return value;
    }

    /**
     * Only stores; the library's set also notifies property-change callbacks.
     */
    public void set(boolean value) {
        this.value = value;
    }
}
