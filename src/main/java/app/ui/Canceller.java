package app.ui;

/**
 * Value equality rests only on isCancelled, so two fresh instances are equal and share a hash
 * code.
 */
public final class Canceller {

    public boolean isCancelled;

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof Canceller) && this.isCancelled == ((Canceller) obj).isCancelled;
        }
        return true;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.isCancelled);
    }

    public final String toString() {
        return "Canceller(isCancelled=" + this.isCancelled + ")";
    }
}
