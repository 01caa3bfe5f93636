/* Stand-in for the ERP platform (kd.bos): a handle on the current thread's transaction over the stand-in store. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TX.State state;
    private boolean closed;

    TXHandle(TX.State state) {
        this.state = state;
    }

    public void commit() {
        // Writes are already in the store; the outermost close keeps them unless a rollback was marked.
    }

    public void markRollback() {
        state.rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(state);
        }
    }
}
