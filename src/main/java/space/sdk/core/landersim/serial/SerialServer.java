/*
 * Bridges an RS-422 serial line to the TCP side. connect opens the configured port at 115200 baud
 * with 8 data bits, 1 stop bit and no parity. It attaches a listener that pushes each received
 * chunk onto SimServer.queue, where the TCP sender thread forwards it to clients. Outbound bytes
 * arrive through write, which TCP client threads call via LanderSim.getSerialServer. connect must
 * run before write or disconnect, since both use the stream and port it sets up.
 */
package space.sdk.core.landersim.serial;

import com.google.inject.Singleton;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TooManyListenersException;

import org.apache.commons.lang3.exception.ExceptionUtils;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.landersim.tcp.SimServer;
import space.sdk.core.rac.RACMessageHandler;
import space.sdk.core.service.ConfigService;
import space.sdk.core.service.LogServiceOld;

@SuppressWarnings("unused")
@Singleton
public class SerialServer extends CommAdapter {

    private static int bytesRecv = 0;
    private String commPort;
    private CommPort port;
    private OutputStream outputStream;
    private InputStream inputStream;
    private RS422EventListener eventListener;
    private final LogServiceOld ls = SpaceSDK.getInstance().getInjector().getInstance(LogServiceOld.class);

    public SerialServer() {}

    public SerialServer(String commPort) {
        this.commPort = commPort;
    }

    public RS422EventListener getEventListener() {
        return eventListener;
    }

    public void connect() {
        ConfigService configService = SpaceSDK.getInstance().getInjector().getInstance(ConfigService.class);
        // The port name always comes from the serial-port config value, replacing whatever the
        // constructor stored.
        commPort = SpaceSDK.getInstance().getInjector().getInstance(ConfigService.class).getValue("serial-port");
        // Autoload defaults to true when rs422_autoload is unset; when it is false nothing is
        // opened, and port and the streams stay null.
        boolean autoload = Boolean.parseBoolean(configService.getValue("rs422_autoload", "true"));
        if (autoload) {
            System.out.println(ls.info("Starting the RS-422 Bus..."));
            try {
                CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(commPort);
                // A port already owned elsewhere is left alone and the adapter is marked disabled,
                // so LanderSim.onDisable skips closing it.
                if (portIdentifier.isCurrentlyOwned()) {
                    System.err.println(ls.info("Comm Port (" + commPort + ") is currently in use."));
                    setEnabled(false);
                } else {
                    // Opens the port with this class name as owner, waiting up to 2000 ms for it
                    // to become free.
                    port = portIdentifier.open(this.getClass().getName(), 2000);
                    if (port instanceof SerialPort) {
                        SerialPort serialPort = (SerialPort) port;
                        serialPort.setSerialPortParams(
                                115200,
                                SerialPort.DATABITS_8,
                                SerialPort.STOPBITS_1,
                                SerialPort.PARITY_NONE
                        );
                        inputStream = serialPort.getInputStream();
                        outputStream = serialPort.getOutputStream();
                        eventListener = new RS422EventListener(this, inputStream);
                        // Only one listener may be attached per port; a second addEventListener
                        // call on the same port throws TooManyListenersException.
                        serialPort.addEventListener(eventListener);
                        serialPort.notifyOnDataAvailable(true);
                        // With no receive threshold and a 10000 ms receive timeout, a blocking
                        // read on the input stream waits at most about ten seconds.
                        serialPort.disableReceiveThreshold();
                        serialPort.enableReceiveTimeout(10000);
                        setEnabled(true);
                        // Adding itself to RACMessageHandler.egressAdapters makes this adapter one
                        // of that handler's outbound channels.
                        RACMessageHandler.egressAdapters.add(this);
                        System.out.println(ls.info("Enabled RS-422 Device"));
                    } else {
                        System.err.println(ls.error("Invalid type of com port, only serial is supported."));
                    }
                }
            } catch (NoSuchPortException | PortInUseException |
                     UnsupportedCommOperationException | IOException | TooManyListenersException e) {
                // Any failure while opening or configuring is logged and swallowed, so onEnable
                // carries on and the enabled flag is not set to true.
                ls.fatal(ExceptionUtils.getStackTrace(e));
                e.printStackTrace();
            }
        }
    }

    @Override
    public void disconnect() {
        setEnabled(false);
        port.close();
    }

    @Override
    public void read() {

    }

    @Override
    public void write(String message) {
        try {
            // Encodes with the platform default charset and flushes at once, so each message
            // leaves the port as soon as it is written.
            outputStream.write(message.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            ls.fatal(ExceptionUtils.getStackTrace(e));
            e.printStackTrace();
        }
    }

    @Override
    public void write(byte[] bytes) {
        try {
            // Each call is flushed immediately; TCP clients pass one byte per call, so every byte
            // goes out in its own write and flush.
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            ls.fatal(ExceptionUtils.getStackTrace(e));
            e.printStackTrace();
        }
    }

    /**
     * Called by the serial library when the port raises an event; only data-available events are
     * handled, and their raw bytes go to the TCP side.
     */
    public static class RS422EventListener implements SerialPortEventListener {

        private SerialServer adapter;
        private InputStream inputStream;
        private ByteBuffer header;
        private ByteBuffer body;
        private ByteBuffer checksum;

        public RS422EventListener(SerialServer adapter, InputStream inputStream) {
            this.adapter = adapter;
            this.inputStream = inputStream;
            header = ByteBuffer.allocate(6);
            header.order(ByteOrder.BIG_ENDIAN);
            body = null;
            checksum = ByteBuffer.allocate(2);
            checksum.order(ByteOrder.BIG_ENDIAN);
        }
        @Override
        public void serialEvent(SerialPortEvent serialPortEvent) {
            try {
                if (serialPortEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                    // Reads exactly what available() reports when the event fires, so one serial
                    // burst may be split across several queued arrays, each queued without any
                    // framing.
                    byte[] data = new byte[inputStream.available()];
                    inputStream.read(data);
                    System.out.println("[TCP] <<<<<<<");
                    SimServer.queue.add(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
