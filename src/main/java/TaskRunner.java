/**
 * Runs the work in doWork, which does nothing unless a subclass overrides it, and reports to an
 * optional listener. The listener is set through setListener before run. onCancel is called before
 * the work and onSuccess after it. Any exception thrown by doWork, onCancel or onSuccess goes to
 * onError instead, and is dropped when there is no listener.
 */
class TaskRunner implements Runnable {

    protected final AdHost host;
    private AdCallback listener;

    public TaskRunner(AdHost host) {
        this.host = host;
    }

    public final void run() {
        try {
            if (listener != null) {
                listener.onCancel();
            }
            doWork();
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    protected void doWork() {}

    public final void setListener(AdCallback listener) {
        this.listener = listener;
    }
}
