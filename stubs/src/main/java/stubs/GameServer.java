/*
 * A stand-in for the game server that can't be had. It is not the real server: a small program that
 * answers every request the client sends, in the formats the client reads, from a world held in memory
 * (nothing is saved), so that the client can be run and tested on this machine.
 *
 * Wire (the client's Network): one TCP socket, big-endian primitives, Strings as writeUTF.
 * Request [int length][short opcode][payload]; reply [int length][short opcode][byte status][payload],
 * status 0 = accepted, else refused with [UTF message] (plus [short shopId] for -100). Pushed packets use
 * the reply frame with their own opcode and status 0. Photo's HTTP requests are answered on port 28080.
 * Each server of the list has its own port: the first is the port given (where the client logs in), the
 * others follow it (port + 1, ...; free ports when it is 0); every port answers the same world.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.GameServer -Dexec.classpathScope=test
 * (arguments [port [photoPort]], -Dexec.args="17010 28080"; the port defaults to the client's setting
 * server.port when it is a system property, else to the client's default port).
 */
package stubs;

import java.io.*;
import java.net.*;
import java.util.*;

public class GameServer {

    public static final int PHOTO_PORT = 28080;

    final World world = new World();
    final List<Session> sessions = new Vector<Session>();
    private ServerSocket tcp;
    /** The ports of the list's second, third, ... server. */
    private final List<ServerSocket> more = new ArrayList<ServerSocket>();
    private PhotoServer photo;
    private volatile boolean running;

    /** Binds 127.0.0.1:port (0 = a free port) and, when photoPort >= 0, the photo server (0 = free). */
    public GameServer(int port, int photoPort) throws IOException {
        tcp = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        for (int i = 1; i < world.servers.size(); i++)
            more.add(new ServerSocket(port == 0 ? 0 : port + i, 50, InetAddress.getByName("127.0.0.1")));
        if (photoPort >= 0)
            photo = new PhotoServer(this, photoPort);
    }

    public int getPort() { return tcp.getLocalPort(); }

    /** The port of the list's server i (0 the first). */
    int portOf(int i) { return i == 0 ? getPort() : more.get(i - 1).getLocalPort(); }

    public int getPhotoPort() { return photo == null ? -1 : photo.getPort(); }

    /** Starts accepting on daemon threads and returns. */
    public GameServer start() {
        running = true;
        for (ServerSocket socket : all()) {
            Thread t = new Thread(() -> acceptLoop(socket), "stub-accept");
            t.setDaemon(true);
            t.start();
        }
        if (photo != null)
            photo.start();
        return this;
    }

    public void stop() {
        running = false;
        for (ServerSocket socket : all())
            try { socket.close(); } catch (IOException e) { }
        if (photo != null)
            photo.stop();
        Session[] open;
        synchronized (sessions) {
            open = sessions.toArray(new Session[0]);
        }
        // closed outside the lock: a session closing by itself holds the world and then wants it
        for (Session s : open)
            s.close();
    }

    private List<ServerSocket> all() {
        List<ServerSocket> all = new ArrayList<ServerSocket>(more);
        all.add(0, tcp);
        return all;
    }

    void acceptLoop(ServerSocket tcp) {
        while (running) {
            try {
                Socket s = tcp.accept();
                Session session = new Session(this, s);
                sessions.add(session);
                Thread t = new Thread(session, "stub-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) log("accept: " + e);
            }
        }
    }

    /** The session that plays role id, or null when that role is not online. */
    Session sessionOf(int roleId) {
        synchronized (sessions) {
            for (Session s : sessions)
                if (s.role != null && s.role.id == roleId) return s;
        }
        return null;
    }

    static void log(String s) { System.out.println("[stub] " + s); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", Op.DEFAULT_PORT);
        int photoPort = args.length > 1 ? Integer.parseInt(args[1]) : PHOTO_PORT;
        GameServer server = new GameServer(port, photoPort).start();
        StringBuilder ports = new StringBuilder();
        for (int i = 0; i < server.world.servers.size(); i++) ports.append(i == 0 ? "" : ", ").append(server.portOf(i));
        log("game server stand-in on 127.0.0.1:" + ports + ", photos on :" + server.getPhotoPort());
        while (true) Thread.sleep(60000L);
    }
}
