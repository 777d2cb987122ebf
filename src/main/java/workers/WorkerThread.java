package workers;

/**
 * A named background thread for long map jobs (kind 0 auto mapping, 1 related keywords).
 */
public final class WorkerThread extends Thread {
    public final int kind;

    public WorkerThread(int kind, Runnable body) {
        // The kind is part of the thread name: kind 1 gives "WorkerThread-1", which shows in
        // thread dumps.
        super(body, "WorkerThread-" + kind);
        this.kind = kind;
    }
}
