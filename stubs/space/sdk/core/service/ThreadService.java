// Stand-in for the host SDK's thread service: only the members the plug-in calls.
package space.sdk.core.service;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class ThreadService {

    private final Map<String, Thread> threads = new ConcurrentHashMap<>();

    public void runDedicatedThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        threads.put(name, thread);
        thread.start();
    }

    public void killThread(String name) {
        Thread thread = threads.remove(name);
        if (thread != null) thread.interrupt();
    }
}
