/*
 * Routes image-loading work onto executors taken from an ImageLoaderConfig. dispatchRequest checks
 * the disk cache on a default executor, then sends the request to the disk executor if its cache
 * file exists or to the network executor if not. dispatchTask always uses the disk executor.
 * Before either hand-off, recreateIfShutdown replaces a built-in executor that was shut down with
 * a new pool. Session strings, per-key locks and run, pause and destroy flags are kept here for
 * callers to share.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class TaskDispatcher {

    public final Map<Integer, String> sessionIds =
            Collections.synchronizedMap(new HashMap<Integer, String>());

    /**
     * Weak keys: an entry goes away once its key string is no longer strongly reachable elsewhere,
     * after which getKeyLock makes a new lock for an equal key.
     */
    public final Map<String, ReentrantLock> keyLocks = new WeakHashMap<>();

    public final AtomicBoolean runningFlag = new AtomicBoolean(false);

    public final Object lock = new Object();

    /**
     * Only read in this class; no method here sets paused or destroyed.
     */
    public final AtomicBoolean paused = new AtomicBoolean(false);

    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    public final ImageLoaderConfig config;

    public Executor networkExecutor;

    public Executor diskExecutor;

    public Executor defaultExecutor;

    public TaskDispatcher(ImageLoaderConfig config) {
        this.config = config;
        this.networkExecutor = config.networkExecutor;
        this.diskExecutor = config.diskExecutor;
        this.defaultExecutor = ThreadPools.newDefaultExecutor();
    }

    // 작업 큐를 Executor로 전달
    public void dispatchRequest(final AdRequest request) {
        defaultExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = config.diskCache.getFile(request.getCacheKey());

                // The lookup runs on the default executor, not the caller's thread; a null file,
                // or one not on disk, means the network path.
                boolean isLocal = file != null && file.exists();
                recreateIfShutdown();

                if (isLocal) {
                    diskExecutor.execute(request);
                } else {
                    networkExecutor.execute(request);
                }
            }
        });
    }

    // 테스크 큐를 Executor로 전달
    public void dispatchTask(RunnableTask task) {
        recreateIfShutdown();
        diskExecutor.execute(task);
    }

    public String getSessionString(SessionKey key) {
        return sessionIds.get(key.getId());
    }

    public void putSessionString(SessionKey key, String value) {
        sessionIds.put(key.getId(), value);
    }

    public void removeSessionString(SessionKey key) {
        sessionIds.remove(key.getId());
    }

    public void executeOnDefault(Runnable runnable) {
        defaultExecutor.execute(runnable);
    }

    public ReentrantLock getKeyLock(String key) {
        ReentrantLock lock = keyLocks.get(key);
        if (lock == null) {
            lock = new ReentrantLock();
            keyLocks.put(key, lock);
        }
        return lock;
    }

    public AtomicBoolean getRunningFlag() {
        return runningFlag;
    }

    public Object getLock() {
        return lock;
    }

    public boolean isPaused() {
        return paused.get();
    }

    public boolean isDestroyed() {
        return destroyed.get();
    }

    // 종료된 Executor는 새로 생성
    public final void recreateIfShutdown() {
        // Only executors built from the config are checked, not ones the caller supplied; these
        // are cast to ExecutorService to test isShutdown.
        if (config.customNetworkExecutor == false) {
            if (((ExecutorService) networkExecutor).isShutdown()) {
                networkExecutor = createExecutor();
            }
        }

        if (config.customDiskExecutor == false) {
            if (((ExecutorService) diskExecutor).isShutdown()) {
                diskExecutor = createExecutor();
            }
        }
    }

    /**
     * New pools take the config's pool size, thread priority and queue type.
     */
    public final Executor createExecutor() {
        return ThreadPools.newExecutor(config.threadPoolSize,
                config.threadPriority,
                config.queueType);
    }
}
