// Stand-in for the host platform's click on a list row's link; a cancel stops the default opening.
package kd.bos.form.events;

public class HyperLinkClickArgs extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
