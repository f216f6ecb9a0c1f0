/*
 * Sends the architecture components' disk work and Robolectric's AsyncTask background work to one
 * shared queue, so background work waits until a test drains it. Each drain hands the batch to a
 * single worker thread and waits for it, while main-thread posts still go to the paused main
 * looper. After each test the hooks are undone, threads the app started are joined, and static
 * singletons are closed and cleared so the next test starts fresh.
 */
package com.zallera.dreamie_planner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.lifecycle.ViewModelProvider;
import androidx.room.RoomDatabase;

import com.zallera.dreamie_planner.data.AppPreferences;
import com.zallera.dreamie_planner.data.DreamieDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base of the Robolectric tests: the app's background work (Room, LiveData, paging, AsyncTask) is
 * queued and run on one worker thread by {@link #flush()}, so a test sees it finished.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Filled from any thread; only flush and runBackground empty it.
     */
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * One thread runs each batch in order, off the main thread, so isMainThread is false inside
     * it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void queueBackgroundWork() {
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable runnable) { queue.add(runnable); }
            @Override public void postToMainThread(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }
            @Override public boolean isMainThread() { return Looper.getMainLooper().getThread() == Thread.currentThread(); }
        });
        // AsyncTask background steps join the same queue as the disk work.
        ShadowPausedAsyncTask.overrideExecutor(queue::add);
    }

    @After
    public void resetBackgroundWork() throws Exception {
        // A null delegate restores the default executor for later tests.
        ArchTaskExecutor.getInstance().setDelegate(null);
        ShadowPausedAsyncTask.reset();
        worker.shutdownNow();
        // Threads the app started itself (the rate check at start) end before the database closes.
        joinAppThreads();
        // Singletons bound to one test's application would outlive it in the sandbox.
        for (Field bound : new Field[]{DreamieDatabase.class.getDeclaredField("INSTANCE"),
                AppPreferences.class.getDeclaredField("preferences"),
                ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance")}) {
            bound.setAccessible(true);
            // Only the database needs closing; the preferences and factory fields are just
            // cleared.
            if (bound.get(null) instanceof RoomDatabase) ((RoomDatabase) bound.get(null)).close();
            bound.set(null, null);
        }
    }

    /** Waits for the plain threads the app started itself. */
    protected static void joinAppThreads() throws InterruptedException {
        // Thread-N is the default name of an unnamed Thread, and each one is waited on for up to 5
        // seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Thread-")) thread.join(5000);
    }

    /** Runs the background work queued so far, while the main looper stands still. */
    protected void runBackground() throws Exception {
        List<Runnable> batch = new ArrayList<>();
        queue.drainTo(batch);
        // get() blocks until the batch has run and rethrows its failure.
        worker.submit(() -> batch.forEach(Runnable::run)).get();
    }

    /** Runs the queued background work and the main looper until both are quiet. */
    protected void flush() {
        // Capped at 200 rounds, so work that keeps queueing more work cannot loop forever.
        for (int round = 0; round < 200; round++) {
            shadowOf(getMainLooper()).idle();
            List<Runnable> batch = new ArrayList<>();
            queue.drainTo(batch);
            if (batch.isEmpty()) {
                // The pause lets work from other threads reach the queue or the looper; if the
                // queue is still empty after idling again, both are quiet.
                try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
                shadowOf(getMainLooper()).idle();
                if (queue.isEmpty()) return;
                continue;
            }
            try {
                // Main-thread posts made by this batch run at the next round's idle.
                worker.submit(() -> batch.forEach(Runnable::run)).get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
