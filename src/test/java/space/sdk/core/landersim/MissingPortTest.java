package space.sdk.core.landersim;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import space.sdk.core.rac.RACMessageHandler;

/** The plug-in enabled with a serial port that does not exist. */
class MissingPortTest {

    @Test
    void aMissingSerialPortLeavesTheTcpServerServing() throws Exception {
        PtyPair.enable("no-such-port");
        try (Socket client = PtyPair.connect()) {
            assertFalse(client.isClosed());
        }
        assertFalse(RACMessageHandler.egressAdapters.contains(LanderSim.getSerialServer()));
    }
}
