/*
 * Stand-in for the Zixi broadcaster / YouTube ingest the app streams to. Receives the TCP
 * framing of the stand-in jwrapper library (1 byte type, 4 byte length, 4 byte pts, payload;
 * first frame 'H' names the stream) and counts video ('V') and audio ('A') frames and bytes
 * per stream.
 */
package zixi.com.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IngestServer {
    private final ServerSocket mServer;
    private final List<Socket> mClients = new ArrayList<>();
    /** stream name -> {video frames, audio frames, bytes} */
    private final Map<String, long[]> mCounts = new TreeMap<>();

    /** Listens on the given address and port, 0 for an ephemeral one. */
    public IngestServer(String host, int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread t = new Thread(this::acceptLoop, "IngestServer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    public long videoFrames(String stream) {
        return count(stream, 0);
    }

    public long audioFrames(String stream) {
        return count(stream, 1);
    }

    public long bytes(String stream) {
        return count(stream, 2);
    }

    private synchronized long count(String stream, int i) {
        long[] c = mCounts.get(stream);
        return c == null ? 0 : c[i];
    }

    /** Stops listening and drops every connection. */
    public synchronized void close() throws IOException {
        mServer.close();
        for (Socket s : mClients)
            s.close();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = mServer.accept();
                synchronized (this) {
                    mClients.add(s);
                }
                Thread t = new Thread(() -> read(s), "IngestServer-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void read(Socket s) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            String stream = null;
            while (true) {
                int type = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readInt(); // pts
                in.readFully(payload);
                synchronized (this) {
                    if (stream == null) {
                        if (type != 'H')
                            return;
                        stream = new String(payload, "UTF-8");
                        mCounts.putIfAbsent(stream, new long[3]);
                    }
                    long[] c = mCounts.get(stream);
                    if (type == 'V')
                        c[0]++;
                    else if (type == 'A')
                        c[1]++;
                    c[2] += 9 + payload.length;
                }
            }
        } catch (IOException e) {
            // connection ended
        }
    }

    /** Starts on the port given (default 2088) and prints what arrived once a second. */
    public static void main(String[] args) throws Exception {
        IngestServer server = new IngestServer("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 2088);
        System.out.println("IngestServer listening on port " + server.port());
        while (true) {
            Thread.sleep(1000);
            synchronized (server) {
                for (Map.Entry<String, long[]> e : server.mCounts.entrySet())
                    System.out.println(e.getKey() + ": video " + e.getValue()[0] + ", audio "
                            + e.getValue()[1] + ", bytes " + e.getValue()[2]);
            }
        }
    }
}
