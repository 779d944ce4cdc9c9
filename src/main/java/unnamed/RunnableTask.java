package unnamed;

/**
 * A task that TaskDispatcher.dispatchTask runs on the disk executor.
 */
public interface RunnableTask extends Runnable {
}
