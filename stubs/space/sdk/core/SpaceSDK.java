// Stand-in for the host SDK that loads plug-ins: only the members the plug-in calls.
package space.sdk.core;

import com.google.inject.Guice;
import com.google.inject.Injector;

import space.sdk.core.entities.plugin.SpacePlugin;

public class SpaceSDK {

    private static final SpaceSDK instance = new SpaceSDK();
    private final Injector injector = Guice.createInjector();

    public static SpaceSDK getInstance() {
        return instance;
    }

    public Injector getInjector() {
        return injector;
    }

    public static <T> T inject(Class<T> type) {
        return instance.getInjector().getInstance(type);
    }

    /** Plays the host's part: enables each plug-in class named, and disables it when the JVM shuts down. */
    public static void main(String[] args) throws Exception {
        for (String name : args) {
            SpacePlugin plugin = (SpacePlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            plugin.onEnable();
            Runtime.getRuntime().addShutdownHook(new Thread(plugin::onDisable));
        }
    }
}
