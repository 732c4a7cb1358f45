/*
 * Stand-in for the Zixi broadcaster / YouTube ingest the app streams to. Receives the TCP
 * framing of the stand-in jwrapper library (1 byte type, 4 byte length, 4 byte pts, payload;
 * first frame 'H' names the stream) and counts connections, video ('V') and audio ('A') frames
 * and bytes per stream.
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
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class IngestServer {
    private final ServerSocket mServer;
    private final List<Socket> mClients = new ArrayList<>();
    /** stream name -> {video frames, audio frames, bytes, connections} */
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

    public long audioFrames(String stream) {
        return count(stream, 1);
    }

    public long bytes(String stream) {
        return count(stream, 2);
    }

    public long connections(String stream) {
        return count(stream, 3);
    }

    /** The names of the streams that arrived so far. */
    public synchronized Set<String> streams() {
        return new TreeSet<>(mCounts.keySet());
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

    /** Drops every connection, as a failing network would; still listening. */
    public synchronized void dropConnections() throws IOException {
        for (Socket s : mClients)
            s.close();
        mClients.clear();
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
                        mCounts.putIfAbsent(stream, new long[4]);
                        mCounts.get(stream)[3]++;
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
}
