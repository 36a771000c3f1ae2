/*
 * Enables the plug-in with a serial port name that does not exist and checks that only the TCP
 * side comes up. No setup method exists, so the first test does the enabling. The disabling test
 * has the highest order so that it runs last.
 */
package space.sdk.core.landersim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import space.sdk.core.rac.RACMessageHandler;

/** The plug-in enabled with a serial port that does not exist; disabled last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MissingPortTest {

    @Test
    void aMissingSerialPortLeavesTheTcpServerServing() throws Exception {
        PtyPair.enable("no-such-port");
        try (Socket client = PtyPair.connect()) {
            assertFalse(client.isClosed());
        }
        // A port that failed to open must not be added to the egress list.
        assertFalse(RACMessageHandler.egressAdapters.contains(LanderSim.getSerialServer()));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void disableWithoutTheSerialPortClosesTheTcpServer() throws Exception {
        // Disabling must still stop the TCP server when the serial side never opened.
        PtyPair.disable();
        assertThrows(ConnectException.class, () -> new Socket("localhost", 6328));
    }
}
