/*
 * Runs a TCP server on port 6328 that relays bytes between TCP clients and the serial adapter.
 * connect starts two dedicated threads: a sender that drains the static queue filled by the serial
 * listener and writes each array to every open client, and an acceptor that wraps each new socket
 * in a TCPClient on its own thread. Each TCPClient forwards the bytes it reads to LanderSim's
 * serial server. The enabled flag, the static clients map and the static queue are shared across
 * these threads, and disconnect closes everything and clears the flag so both loops end.
 */
package space.sdk.core.landersim.tcp;

import com.google.gson.JsonObject;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.exception.ExceptionUtils;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.landersim.LanderSim;
import space.sdk.core.service.CommService;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.PacketService;
import space.sdk.core.service.ThreadService;

@SuppressWarnings("FieldCanBeLocal")
public class SimServer extends CommAdapter {

    /**
     * Volatile because the sender and accept threads test it in their loop conditions while
     * disconnect clears it from another thread.
     */
    private volatile boolean enabled = false;
    private ThreadService threadService;
    private CommService commService;
    private int port = 6328;
    private ServerSocket server;
    /**
     * Keyed by the decimal client count at accept time, so the first client gets key 0; this class
     * never removes entries.
     */
    public static ConcurrentHashMap<String, TCPClient> clients = new ConcurrentHashMap<>();
    private final LogServiceOld ls = SpaceSDK.getInstance().getInjector().getInstance(LogServiceOld.class);
    /**
     * Holds arrays queued by the serial listener until the sender thread hands them to the
     * clients.
     */
    public static ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();

    @Inject
    public SimServer(ThreadService threadService, CommService commService) {
        this.threadService = threadService;
        this.commService = commService;
    }

    public void connect() {
        try {
            // If port 6328 cannot be bound, the exception is logged below and neither thread is
            // started.
            server = new ServerSocket(port);
            setEnabled(true);
            SpaceSDK.inject(ThreadService.class).runDedicatedThread("simserver-sender", () -> {
                while (isEnabled()) {
                    try {
                        // Each pass sends a single queued array to every client whose socket is
                        // still open; a write error on one client is printed and the remaining
                        // clients still get the data.
                        if (queue.size() > 0) {
                            System.out.println(queue.size());
                            System.out.println("SimServer -> RS-422");
                            byte[] data = queue.poll();
                            for (TCPClient client : clients.values()) {
                                if (!client.getSocket().isClosed()) {
                                    try {
                                        assert data != null;
                                        client.getSocket().getOutputStream().write(data);
                                        client.getSocket().getOutputStream().flush();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Rests only while nothing is queued.
                        if (queue.isEmpty()) Thread.sleep(1);
                    } catch (Exception e) {
                        // An exception in one pass is printed, and the loop keeps running while
                        // the server stays enabled.
                        e.printStackTrace();
                    }
                }
            });
            // handleAccept blocks in accept, so it runs on its own thread and connect can return.
            threadService.runDedicatedThread("tcp-channel", this::handleAccept);
        } catch (Exception e) {
            ls.fatal(ExceptionUtils.getStackTrace(e));
            e.printStackTrace();
        }
    }

    private void handleAccept() {
        do {
            try {
                // Once disconnect closes the server socket, accept throws; the loop condition then
                // sees the closed socket and exits.
                Socket socket = server.accept();
                TCPClient client = new TCPClient(socket, this);
                System.out.println(ls.info("Client Connected to the TCP Server..."));
                // The thread name is built from clients.size() before put, so it matches the map
                // key on the next line; the third client, for example, gets thread tcp-client-2
                // and key 2.
                threadService.runDedicatedThread("tcp-client-" + clients.size(), client);
                clients.put(String.valueOf(clients.size()), client);
            } catch (IOException e) {
                ls.fatal(ExceptionUtils.getStackTrace(e));
                e.printStackTrace();
            }
        } while (isEnabled() && !server.isClosed());
    }

    @Override
    public void disconnect() {
        // Threads are killed by name with a counter that starts at tcp-client-0 and advances in
        // map iteration order.
        int i = 0;
        for (TCPClient client : clients.values()) {
            try {
                // Closing the socket first makes a blocked read in TCPClient.run throw a
                // SocketException, which ends that client's loop.
                client.getSocket().close();
                client.setActive(false);
                threadService.killThread("tcp-client-" + i++);
            } catch (Exception e) {
                ls.fatal(ExceptionUtils.getStackTrace(e));
                e.printStackTrace();
            }
        }
        try {
            server.close();
            // The flag is cleared only after the server socket closes without error, and clearing
            // it stops both the sender and the accept loops.
            setEnabled(false);
        } catch (IOException e) {
            ls.fatal(ExceptionUtils.getStackTrace(e));
            e.printStackTrace();
        }
    }

    @Override
    public void read() {

    }

    @Override
    public void write(byte[] message) {
        for (TCPClient client : clients.values()) {
            // Writes to each client whose socket reports connected; an IOException from one client
            // is printed and the loop moves on to the next.
            if (client.getSocket().isConnected()) {
                try {
                    client.getSocket().getOutputStream().write(message);
                    client.getSocket().getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Handles one connection on a dedicated thread. As an inner class it uses the server's log
     * service for its messages.
     */
    public class TCPClient implements Runnable {

        private ByteBuffer header;
        private ByteBuffer body;
        private ByteBuffer checksum;
        @Inject PacketService packetService;
        private String subApid;
        private Socket socket;
        private String line;
        private BufferedReader bufferedReader;
        private boolean isActive = true;
        private SimServer adapter;

        /**
         * Constructor of TCPClient
         * @param socket socket object for TCPClient
         * @param adapter reference to the SimServer object
         */
        public TCPClient(Socket socket, SimServer adapter) {
            this.socket = socket;
            this.adapter = adapter;
            header = ByteBuffer.allocate(6);
            body = null;
            checksum = ByteBuffer.allocate(2);
        }

        /**
         * Each call wraps the socket stream in a new auto-flushing PrintWriter, so println appends
         * a line separator and sends the text at once.
         */
        public void sendMessage(String message) throws IOException {
            ls.info(message);
            PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
            printWriter.println(message);
        }

        public void sendMessage(JsonObject packet) throws IOException {
            sendMessage(packet.toString());
        }

        public PacketService getPacketService() {
            return packetService;
        }

        public void setPacketService(PacketService packetService) {
            this.packetService = packetService;
        }

        public String getSubApid() {
            return subApid;
        }

        public void setSubApid(String subApid) {
            this.subApid = subApid;
        }

        public Socket getSocket() {
            return socket;
        }

        public void setSocket(Socket socket) {
            this.socket = socket;
        }

        public String getLine() {
            return line;
        }

        public void setLine(String line) {
            this.line = line;
        }

        public BufferedReader getBufferedReader() {
            return bufferedReader;
        }

        public void setBufferedReader(BufferedReader bufferedReader) {
            this.bufferedReader = bufferedReader;
        }

        public boolean isActive() {
            return isActive;
        }

        public void setActive(boolean active) {
            isActive = active;
        }

        public SimServer getAdapter() {
            return adapter;
        }

        public void setAdapter(SimServer adapter) {
            this.adapter = adapter;
        }

        @Override
        public void run() {
            while (isActive && socket.isConnected()) {
                try {
                    byte[] data = new byte[1];
                    // Reads one byte per call and forwards it straight to the serial adapter, so
                    // no buffering or framing happens on this path.
                    int readIn = socket.getInputStream().read(data);
                    // A positive count forwards the single byte, while -1 marks end of stream and
                    // is handled in the next branch.
                    if (readIn > 0) {
                        System.out.println("[RS-422] >>>>>");
                        LanderSim.getSerialServer().write(data);
                    } else if (readIn < 0) {
                        // End of stream: the peer has closed the connection.
                        isActive = false;
                        socket.close();
                    }
                } catch (SocketException e) {
                    // A SocketException, such as the one raised when disconnect closes this
                    // socket, stops the loop; other IOExceptions are logged and reading is
                    // retried.
                    isActive = false;
                    ls.fatal(ExceptionUtils.getStackTrace(e));
                    e.printStackTrace();
                } catch (IOException e) {
                    ls.fatal(ExceptionUtils.getStackTrace(e));
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
