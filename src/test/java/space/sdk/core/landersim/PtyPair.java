package space.sdk.core.landersim;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import space.sdk.core.landersim.tcp.SimServer;

/**
 * Test helper: a socat pseudo-terminal pair standing in for the RS-422 device. The plug-in opens
 * {@link #port}; the test talks on the other end.
 */
final class PtyPair implements AutoCloseable {

    final String port;
    private final Process socat;
    private final FileInputStream in;
    private final FileOutputStream out;

    PtyPair(Path dir) throws Exception {
        port = dir.resolve("ttyS1").toString();
        Path peer = dir.resolve("ttyS1-peer");
        // raw,echo=0 passes bytes unchanged and echoes nothing back into the plug-in's reads.
        // inheritIO shows socat's errors in the test output.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer)
                .inheritIO().start();
        // Waits up to 100 × 50 ms = 5 s for both links. If they never appear, opening the peer
        // below throws.
        for (int i = 0; i < 100 && !(Files.exists(peer) && Files.exists(Path.of(port))); i++) Thread.sleep(50);
        in = new FileInputStream(peer.toFile());
        out = new FileOutputStream(peer.toFile());
    }

    /** Enables the plug-in as the host does, with its settings pointing at the given serial port. */
    static void enable(String serialPort) throws IOException {
        // Replaces any config.properties in the working directory.
        Files.writeString(Path.of("config.properties"), "serial-port=" + serialPort + "\n");
        // RXTX considers only the ports listed in this property, so a pty link with an unusual
        // name can be opened.
        System.setProperty("gnu.io.rxtx.SerialPorts", serialPort);
        // A fresh instance each time, so the plug-in must keep its running state in statics for
        // disable to find it.
        new LanderSim().onEnable();
    }

    /** Disables the plug-in as the host does, and waits until its TCP server has stopped accepting. */
    static void disable() throws InterruptedException {
        new LanderSim().onDisable();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits up to 3 s per thread, returning early once it ends.
            if (thread.getName().equals("tcp-channel")) thread.join(3000);
        }
    }

    /** Connects a TCP client to the plug-in and waits until the plug-in has taken it on. */
    static Socket connect() throws Exception {
        int before = SimServer.clients.size();
        Socket socket = new Socket("localhost", 6328);
        // Reads then throw after 3 s instead of blocking forever.
        socket.setSoTimeout(3000);
        // Waits up to 100 × 20 ms = 2 s for the map to grow. It returns the socket even if it
        // never does.
        for (int i = 0; i < 100 && SimServer.clients.size() == before; i++) Thread.sleep(20);
        return socket;
    }

    void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    /** Reads what the plug-in wrote on the serial port, waiting up to three seconds for it. */
    byte[] read(int length) throws Exception {
        byte[] bytes = new byte[length];
        int got = 0;
        for (long end = System.currentTimeMillis() + 3000; got < length && System.currentTimeMillis() < end; ) {
            // Reads only what is available, so a blocking read cannot overrun the deadline.
            if (in.available() > 0) got += in.read(bytes, got, length - got);
            else Thread.sleep(10);
        }
        // A short read comes back shorter, failing the caller's array comparison.
        return Arrays.copyOf(bytes, got);
    }

    @Override
    public void close() throws IOException {
        in.close();
        out.close();
        socat.destroy();
    }
}
