/*
 * Runs the plug-in end to end against a pseudo-terminal pair, with every test sharing one enabled
 * plug-in, its static TCP client registry and the host's egress list. Setup builds the pair once
 * and enables the plug-in on one end, while the tests read and write the other end through the
 * helper. TCP clients connect to port 6328 and are only used once the plug-in has registered them.
 * The disabling test carries the highest order so it runs after the unannotated tests, which JUnit
 * places at the default order of Integer.MAX_VALUE / 2.
 */
package space.sdk.core.landersim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.landersim.tcp.SimServer;
import space.sdk.core.rac.RACMessageHandler;

/** The plug-in enabled against a socat pair standing in for the RS-422 device; disabled last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LanderSimTest {

    /**
     * Static, so one directory, and with it the pty links, lasts for the whole class.
     */
    @TempDir
    static Path dir;
    static PtyPair device;

    @BeforeAll
    static void enable() throws Exception {
        // The constructor waits up to 100 × 50 ms for socat to create both links before opening
        // the peer end.
        device = new PtyPair(dir);
        // Writes the port into config.properties and the RXTX port list before calling onEnable.
        PtyPair.enable(device.port);
    }

    @AfterAll
    static void stopDevice() throws Exception {
        // Runs after the disabling test, so the plug-in has already let go of the port when socat
        // is destroyed.
        device.close();
    }

    @Test
    void startServesTcpFromOneAcceptFrameAndJoinsTheSerialAdapterToEgress() throws Exception {
        try (Socket client = PtyPair.connect()) {
            assertTrue(client.isConnected());
        }
        // If no live thread has this name, the loop asserts nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Exactly one handleAccept frame means accepting is not nested inside an earlier
            // accept.
            if (thread.getName().equals("tcp-channel")) assertEquals(1, Arrays.stream(thread.getStackTrace())
                    .filter(frame -> frame.getMethodName().equals("handleAccept")).count());
        }
        assertTrue(RACMessageHandler.egressAdapters.contains(LanderSim.getSerialServer()));
    }

    @Test
    void bytesFromATcpClientGoOutOnTheSerialPortInOrder() throws Exception {
        try (Socket client = PtyPair.connect()) {
            client.getOutputStream().write(new byte[] {1, 2, 3, 4, 5});
            // read returns only the bytes that arrived within three seconds, so a short delivery
            // fails as a length mismatch.
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, device.read(5));
        }
    }

    @Test
    void hostWritesReachEveryTcpClientAndSendMessageSendsOneJsonLine() throws Exception {
        try (Socket first = PtyPair.connect(); Socket second = PtyPair.connect()) {
            LanderSim.getTcpServer().write(new byte[] {7, 8, 9});
            // readNBytes blocks at most for the 3000 ms socket timeout set in connect.
            assertArrayEquals(new byte[] {7, 8, 9}, first.getInputStream().readNBytes(3));
            assertArrayEquals(new byte[] {7, 8, 9}, second.getInputStream().readNBytes(3));

            JsonObject packet = new JsonObject();
            packet.addProperty("apid", 42);
            // The registry is keyed by index strings: with keys "0" and "1", size 2 selects "1",
            // which the test expects to be the later connection.
            SimServer.clients.get(String.valueOf(SimServer.clients.size() - 1)).sendMessage(packet);
            assertEquals("{\"apid\":42}",
                    new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
        }
    }

    @Test
    void bytesFromTheSerialPortReachEveryTcpClientWithinThreeSeconds() throws Exception {
        byte[] frame = new byte[1000];
        // The cast wraps, so values run 1..127, -128..-1, 0, 1 and so on, which makes a reordered
        // or dropped chunk visible.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i + 1);
        try (Socket first = PtyPair.connect(); Socket second = PtyPair.connect()) {
            long start = System.currentTimeMillis();
            device.write(frame);
            assertArrayEquals(frame, first.getInputStream().readNBytes(frame.length));
            assertArrayEquals(frame, second.getInputStream().readNBytes(frame.length));
            assertTrue(System.currentTimeMillis() - start < 3000);
        }
    }

    @Test
    void hostWritesOnTheEgressAdapterGoOutOnTheSerialPort() throws Exception {
        // Takes the first egress adapter, expected to be the serial one joined when the plug-in
        // was enabled.
        CommAdapter adapter = RACMessageHandler.egressAdapters.get(0);
        adapter.write("PING");
        assertArrayEquals("PING".getBytes(), device.read(4));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void disableClosesTheTcpServerItsClientsAndTheSerialPort() throws Exception {
        try (Socket client = PtyPair.connect()) {
            PtyPair.disable();
            // -1 is end of stream, meaning the plug-in closed the connection; a timeout would
            // throw instead.
            assertEquals(-1, client.getInputStream().read());
        }
        assertThrows(ConnectException.class, () -> new Socket("localhost", 6328));
        assertFalse(LanderSim.getSerialServer().isEnabled());
    }
}
