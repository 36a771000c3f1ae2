// Stand-in for the host SDK's communication adapter: only the members the plug-in calls.
package space.sdk.core.entities.comm;

public abstract class CommAdapter {

    private boolean enabled = false;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract void disconnect();

    public abstract void read();

    public void write(String message) {
        write(message.getBytes());
    }

    public abstract void write(byte[] bytes);
}
