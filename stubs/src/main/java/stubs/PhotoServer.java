/*
 * Serves /photo on the loopback address: exchange reads the query and whole body, decodes D from
 * URL-safe Base64, and, holding the world's lock, answer checks player and session, then
 * dispatches on the first two bytes as a big-endian opcode. An empty session key passes whenever
 * the account has one. Uploads of up to 32000 bytes join world.photos with the next one-based
 * index. Any runtime or I/O failure answers 400 with no body. start must run before requests are
 * served, because it creates the single daemon thread that runs every exchange.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import com.sun.net.httpserver.*;

import stubs.Wire.In;
import stubs.Wire.Out;
import stubs.World.*;

import static stubs.Op.*;

/**
 * Photo's HTTP side: /photo?P=playerId&S=session&D=request, where D is the request's opcode and payload in
 * URL-safe Base64 (Network.encodeRequest) and an upload's picture is the POST body. The answer's body is the
 * reply's payload.
 */
final class PhotoServer {

    private final GameServer server;
    private final HttpServer http;
    private ExecutorService pool;

    PhotoServer(GameServer server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 10);
        http.createContext("/photo", this::exchange);
    }

    int getPort() { return http.getAddress().getPort(); }

    void start() {
        pool = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "stub-photo"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.start();
    }

    void stop() {
        http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    private void exchange(HttpExchange x) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = x.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
            byte[] request = Base64.getUrlDecoder().decode(q.getOrDefault("D", ""));
            synchronized (server.world) {
                reply = answer(q.get("P"), q.get("S"), request, body.toByteArray());
            }
        } catch (RuntimeException | IOException e) {
            GameServer.log("photo: " + e);
            code = 400;
            reply = new byte[0];
        }
        x.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        OutputStream out = x.getResponseBody();
        out.write(reply);
        out.close();
    }

    private byte[] answer(String player, String session, byte[] request, byte[] body) throws IOException {
        World w = server.world;
        In in = new In(Arrays.copyOfRange(request, 2, request.length));
        int op = (short) ((request[0] & 0xFF) << 8 | request[1] & 0xFF);
        Role me = w.role(parse(player));
        Out r = new Out();
        // the key loginHandshake handed out; a client that logged in through signInAccount has none (as OP_VERSION_CHECK)
        if (me == null || session == null || me.account.session == null || session.length() > 0 && !session.equals(me.account.session)) {
            if (op == OP_PHOTO_FRIENDS) r.i(-1); else r.b(-1);
            return r.t(World.NOT_LOGGED_IN).bytes();
        }
        switch (op) {
        case OP_PHOTO_UPLOAD: {
            in.readByte();
            int length = in.readInt();
            if (body.length == 0 || body.length != length || body.length > 32000)
                return r.b(-1).t("照片数据有误！").bytes();
            Photo p = new Photo();
            p.index = w.photos.size() + 1; p.ownerId = me.id; p.creator = me.name; p.data = body;
            w.photos.add(p);
            return r.b(0).bytes();
        }
        case OP_PHOTO_LIST: {
            int owner = in.readInt();
            boolean withData = in.readBoolean();
            List<Photo> list = new ArrayList<Photo>();
            for (Photo p : w.photos) if (p.ownerId == owner) list.add(p);
            r.b(list.size());
            for (Photo p : list) r.i(p.index).b(p.status).t(p.creator);
            if (!list.isEmpty()) {
                r.z(withData);
                if (withData) r.y(list.get(0).data);
            }
            return r.bytes();
        }
        case OP_PHOTO_DATA: {
            int index = in.readInt();
            for (Photo p : w.photos) if (p.index == index) return r.b(0).y(p.data).bytes();
            return r.b(-1).t("照片不存在！").bytes();
        }
        case OP_PHOTO_FRIENDS: {
            Role x = w.role(in.readInt());
            int start = in.readInt(), n = Math.max(1, in.readInt());
            if (x == null) return r.i(-1).t(World.NOT_FOUND).bytes();
            List<Role> list = new ArrayList<Role>();
            for (int id : x.friends) if (w.role(id) != null) list.add(w.role(id));
            List<Role> shown = list.subList(Math.min(start, list.size()), Math.min(start + n, list.size()));
            r.i((list.size() + n - 1) / n).s(shown.size());
            for (Role f : shown) r.t(f.name).t(f.signature);
            return r.bytes();
        }
        }
        return r.b(-1).t("未知的请求！").bytes();
    }

    private static int parse(String s) {
        try { return Integer.parseInt(s); } catch (RuntimeException e) { return -1; }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        return q;
    }
}
