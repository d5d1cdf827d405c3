// Stand-in for androidx.databinding.ObservableDouble (Android data binding runtime, not served on Maven Central):
// a plain value holder with the members RecordingSession calls.
package androidx.databinding;

public class ObservableDouble {
    private double value;

    public ObservableDouble() {
    }

    public double get() {
        return value;
    }

    /**
     * Only stores; the library's set also notifies callbacks.
     */
    public void set(double value) {
        this.value = value;
    }
}
