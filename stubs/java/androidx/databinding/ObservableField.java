// Stand-in for androidx.databinding.ObservableField (Android data binding runtime, not served on Maven Central):
// a plain value holder with the members RecordingSession calls.
package androidx.databinding;

public class ObservableField<T> {
    private T value;

    public ObservableField() {
    }

    public T get() {
        return value;
    }

    /**
     * Only stores; the library's set also notifies callbacks.
     */
    public void set(T value) {
        this.value = value;
    }
}
