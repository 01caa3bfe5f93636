/* Stand-in for the ERP platform (kd.bos): per-thread transactions over the stand-in store (ORM); a rollback undoes the store writes of the thread. */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public final class TX {

    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    /** Joins the thread's transaction, or starts one. */
    public static TXHandle required() {
        State state = CURRENT.get();
        if (state == null) {
            state = new State();
            CURRENT.set(state);
        }
        state.depth++;
        return new TXHandle(state);
    }

    /** Called by the store: registers how to undo a write made inside a transaction (ignored outside one). */
    public static void addUndo(Runnable undo) {
        State state = CURRENT.get();
        if (state != null) {
            state.undo.add(undo);
        }
    }

    static void end(State state) {
        state.depth--;
        if (state.depth > 0) {
            return;
        }
        CURRENT.remove();
        if (state.rollback) {
            for (int i = state.undo.size() - 1; i >= 0; i--) {
                state.undo.get(i).run();
            }
        }
    }

    static final class State {
        private int depth;
        boolean rollback;
        private final List<Runnable> undo = new ArrayList<>();
    }
}
