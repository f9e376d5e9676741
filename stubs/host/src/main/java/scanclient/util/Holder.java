// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package scanclient.util;

/**
 * A mutable slot, for values a lambda must change or refer to before they exist.
 */
public class Holder<T> {
    private volatile T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
