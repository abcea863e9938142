package net.dongliu.prettypb.rpc.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * One connection's pending tasks by id. Each task is taken out once, so exactly one of reply,
 * cancel and close gets it. Safe between the netty thread and the executor's threads.
 */
public class TaskSet<T extends TaskSet.Task> {

    public interface Task {
        int id();
    }

    private final Map<Integer, T> tasks = new HashMap<>();
    private boolean closed;

    /**
     * @return false when the set is closed or the task's id is taken
     */
    public synchronized boolean add(T task) {
        if (closed || tasks.containsKey(task.id())) {
            return false;
        }
        tasks.put(task.id(), task);
        return true;
    }

    /**
     * Removes the task and hands it to the consumer, if it was there.
     */
    public void consume(int id, Consumer<T> consumer) {
        T task = consume(id);
        if (task != null) {
            consumer.accept(task);
        }
    }

    /**
     * @return the removed task, or null
     */
    public synchronized T consume(int id) {
        return tasks.remove(id);
    }

    public synchronized void close() {
        closed = true;
        tasks.clear();
    }
}
