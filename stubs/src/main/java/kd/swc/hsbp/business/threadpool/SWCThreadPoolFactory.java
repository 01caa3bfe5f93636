/* Stand-in for the sibling module hsbp: the thread pools of the collaboration tasks. */
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class SWCThreadPoolFactory {

    private static final int POOL_SIZE = 4;

    private SWCThreadPoolFactory() {
    }

    /** Creates the tasks of received messages. */
    public static ExecutorService getTaskCenterCreateThreadPool() {
        return CreateLoad.INSTANCE;
    }

    /** Executes collaboration tasks. */
    public static ExecutorService getTaskCenterExecuteThreadPool() {
        return ExecuteLoad.INSTANCE;
    }

    /** Fixed pool of daemon threads, so a waiting pool does not keep the JVM alive. */
    private static ExecutorService newPool(String name) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        return Executors.newFixedThreadPool(POOL_SIZE, factory);
    }

    private static class CreateLoad {
        private static final ExecutorService INSTANCE = newPool("hpdi-taskcenter-create");
    }

    private static class ExecuteLoad {
        private static final ExecutorService INSTANCE = newPool("hpdi-taskcenter-execute");
    }
}
