/*
 * Throwable raised by GlUtil.readMappedInt when mapping the counter buffer yields null; kind 2
 * skips stack-trace capture, while the no-argument form, which readMappedInt uses, has kind 0 and
 * fills one in.
 */
package app.motion;

public final class GlMappingException extends Throwable {
    public final int kind;

    private synchronized Throwable self() {
        return this;
    }

    public GlMappingException(String message, int kind) {
        // Kind 2 never fills in a stack trace
        super(message, null, true, kind != 2);
        this.kind = kind;
    }

    public GlMappingException() {
        super();
        this.kind = 0;
    }

    @Override
    public Throwable fillInStackTrace() {
        switch (kind) {
            case 2:
                self();
                return this;
            default:
                return super.fillInStackTrace();
        }
    }
}
