/*
 * Factory methods for the loader's executors. They all use one thread factory that names threads
 * with a prefix plus a running number, marks them daemon and sets their priority. newExecutor
 * makes a fixed pool; newDefaultExecutor makes a cached pool that grows as needed.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors of the image loader.
 */
public class ThreadPools {

    /**
     * Order in which waiting tasks are run.
     */
    public enum QueueType {
        FIFO
    }

    /**
     * Unbounded pool for short work such as the cache file lookup.
     */
    public static Executor newDefaultExecutor() {
        // Threads run at NORM_PRIORITY and are named adimg-d-1 and up. An idle thread stays in the
        // cached pool for 60 s before it ends.
        return Executors.newCachedThreadPool(newThreadFactory(Thread.NORM_PRIORITY, "adimg-d-"));
    }

    /**
     * Fixed pool of size threads at the given priority. The result is an ExecutorService. FIFO,
     * the only queue type, is a LinkedBlockingQueue.
     */
    public static Executor newExecutor(int size, int priority, QueueType queueType) {
        // Core and maximum sizes are both size, so the 0 ms keep-alive never applies. The queue is
        // unbounded, so extra tasks wait rather than being rejected.
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), newThreadFactory(priority, "adimg-"));
    }

    public static ThreadFactory newThreadFactory(final int priority, final String prefix) {
        return new ThreadFactory() {
            // Each factory has its own counter, so every pool numbers its threads from 1. For
            // example, a pool's first two threads are adimg-1 and adimg-2, even though both pools
            // made by ImageLoaderConfig share that prefix.
            final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + count.getAndIncrement());
                // Loader threads do not keep the process alive.
                t.setDaemon(true);
                t.setPriority(priority);
                return t;
            }
        };
    }
}
