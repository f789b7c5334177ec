// Stand-in for the game's Minecraft client: the one instance, its renderers, and the task queue that the
// client thread runs once a frame.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_761 field_1769 = new class_761();
    public final class_757 field_1773 = new class_757();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, as the game does once a frame. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
