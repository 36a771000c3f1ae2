/*
 * Starts a TCP server and a serial adapter when the plugin is enabled and stops them when it is
 * disabled. Both are kept in static fields so other classes can reach them; TCP client threads,
 * for example, write through getSerialServer.
 */
package space.sdk.core.landersim;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.plugin.SpacePlugin;
import space.sdk.core.landersim.serial.SerialServer;
import space.sdk.core.landersim.tcp.SimServer;
import space.sdk.core.service.CommService;
import space.sdk.core.service.ConfigService;
import space.sdk.core.service.ThreadService;

@SuppressWarnings("unused")
public class LanderSim extends SpacePlugin {
    
    private static SimServer server;
    
    private static SerialServer serialAdapter;

    @Override
    public void onEnable() {
        server = new SimServer(SpaceSDK.getInstance().getInjector().getInstance(ThreadService.class),
                SpaceSDK.getInstance().getInjector().getInstance(CommService.class));
        server.connect();
        // Stores the serial-port key with /dev/ttyS1 and saves it before the adapter is built,
        // because SerialServer.connect reads its port name from this key.
        SpaceSDK.inject(ConfigService.class).setup("serial-port","/dev/ttyS1").save();
        serialAdapter = new SerialServer(SpaceSDK.inject(ConfigService.class).getValue("serial-port"));
        serialAdapter.connect();
    }
    
    @Override
    public void onDisable() {
        server.disconnect();
        // The port is closed only if connect left the adapter enabled; when autoload was off or
        // the port was in use, the port field can still be null.
        if (serialAdapter.isEnabled()) serialAdapter.disconnect();
    }
    
    public static SimServer getTcpServer() {
        return server;
    }
    
    public static SerialServer getSerialServer() {
        return serialAdapter;
    }
    
}
