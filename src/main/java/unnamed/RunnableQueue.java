/*
 * Runs each queued Runnable on its own new thread, with at most five running and tasks started in
 * the order they were queued. A task keeps its slot until onFinished is called with it, so a
 * caller that never calls onFinished holds that slot for good.
 */
package unnamed;

import java.util.ArrayList;

public class RunnableQueue {
    public final ArrayList<Runnable> running;

    public final ArrayList<Runnable> pending;

    public static RunnableQueue instance;

    public static RunnableQueue getInstance(){
        if (instance == null){
            instance = new RunnableQueue();
        }

        return instance;
    }

    public RunnableQueue(){
        this.running = new ArrayList<>();
        this.pending = new ArrayList<>();
    }

    public void enqueue(Runnable task){
        // Both lists are changed only under the lock on pending, which startNext takes too.
        synchronized(this.pending){
            this.pending.add(task);

            // The cap is checked only here; onFinished frees a slot before it starts the next task.
            if (this.running.size() < 5){
                startNext();
            }
        }
    }

    public void onFinished(Runnable task){
        synchronized(this.pending){
            // Removes the first entry that equals the task, then starts at most one pending task.
            this.running.remove(task);

            startNext();
        }
    }

    public final void startNext(){
        synchronized(this.pending){
            Runnable current = null;
            try {
                if (!this.pending.isEmpty()) {
                    current = this.pending.get(0);
                    this.pending.remove(0);

                    // A null task is taken off pending and dropped without starting a thread.
                    if (current != null) {
                        this.running.add(current);
                        new Thread(current).start();
                    }

                }
            } catch (OutOfMemoryError error){
                // If the thread cannot be created, the task also leaves running; it is already off
                // pending, so it is dropped.
                this.running.remove(current);
            }catch (Exception ignored){

            }
        }
    }
}
