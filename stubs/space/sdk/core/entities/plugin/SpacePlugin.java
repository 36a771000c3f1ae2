// Stand-in for the host SDK's plug-in type: only the members the plug-in calls.
package space.sdk.core.entities.plugin;

public abstract class SpacePlugin {

    public abstract void onEnable();

    public abstract void onDisable();
}
