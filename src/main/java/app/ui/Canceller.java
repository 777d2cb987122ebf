package app.ui;

/**
 * Value equality rests only on cancelled, so two fresh instances are equal and share a hash
 * code.
 */
public final class Canceller {

    public boolean cancelled;

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof Canceller) && this.cancelled == ((Canceller) obj).cancelled;
        }
        return true;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.cancelled);
    }

    public final String toString() {
        return "Canceller(cancelled=" + this.cancelled + ")";
    }
}
