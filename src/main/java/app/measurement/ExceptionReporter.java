/*
 * Logs any uncaught throwable through the registry's error logger. The log is tagged with the
 * thread name given at construction, not the failing thread's own name. Because the method is
 * synchronized, reports from several threads are logged one at a time.
 */
package app.measurement;

public final class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    public final AppService owner;
    public final String threadName;

    public ExceptionReporter(AppService appService, String threadName) {
        owner = appService;
        this.threadName = threadName;
    }

    @Override
    public final synchronized void uncaughtException(Thread thread, Throwable throwable) {
        HandlerWrapper handlerWrapper = ((ComponentRegistry) owner.registry).state;
        ComponentRegistry.ensureActive(handlerWrapper);
        handlerWrapper.errorLogger.log(throwable, threadName);
    }
}
