/* Stand-in for the ERP platform (kd.bos): a named lock, kept in process. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String name;
    /** The lock this handle acquired, so unlock frees it even after a forced unlock replaced it. */
    private ReentrantLock held;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** Drops the named locks: the next lock or tryLock on these names takes a fresh lock. */
    public static void forceUnlock(String... names) {
        for (String n : names) {
            LOCKS.remove(n);
        }
    }

    public boolean tryLock(long millis) {
        ReentrantLock lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
        try {
            if (lock.tryLock(millis, TimeUnit.MILLISECONDS)) {
                held = lock;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void lock() {
        ReentrantLock lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
        lock.lock();
        held = lock;
    }

    public void unlock() {
        if (held != null && held.isHeldByCurrentThread()) {
            held.unlock();
            if (!held.isHeldByCurrentThread()) {
                held = null;
            }
        }
    }

    @Override
    public void close() {
        while (held != null && held.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
