/*
 * Stand-in for the app's servers (README "Stand-ins"), which can't be had here: one plain-Java
 * server (com.sun.net.httpserver) on port 80 and, with the key that keytool makes at build time,
 * on 443. It binds to the address that the hosts file (-Djdk.net.hosts.file) maps the app's hosts
 * to, and answers by path whatever the host. The answers are computed from the state in Store,
 * seeded from stubs/data.json. Every class of this package named *Endpoints registers its paths.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** Answers one request: a JSON value or String (sent as JSON text), or a {@link Reply}. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static StubServer sInstance;

    public final Store store;
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private final Map<String, Handler> prefixes = new HashMap<String, Handler>();
    private final List<HttpServer> listeners = new ArrayList<HttpServer>();

    /** Starts the server once per JVM (again after stop()), bound to the hosts file's address. */
    public static synchronized StubServer start(String hostsFile) throws Exception {
        if (sInstance == null) {
            sInstance = new StubServer(new Store(new File("stubs/data.json")));
        }
        if (sInstance.listeners.isEmpty()) {
            sInstance.listen(bindAddress(hostsFile));
        }
        return sInstance;
    }

    /** Closes the ports (the state stays for the next start). */
    public static synchronized void stop() {
        if (sInstance != null) {
            for (HttpServer s : sInstance.listeners) {
                s.stop(0);
            }
            sInstance.listeners.clear();
        }
    }

    public static synchronized StubServer get() {
        return sInstance;
    }

    /** Billing: a test's own call sets a customer's balance ("qubi"); nothing else adds to it. */
    public static synchronized void setBalance(long customerId, int qubi) throws Exception {
        sInstance.store.find("customers", customerId).put("qubi", qubi);
    }

    public static void main(String[] args) throws Exception {
        String hosts = args.length > 0 ? args[0] : System.getProperty("jdk.net.hosts.file", "stubs/hosts");
        start(hosts);
        System.out.println("stand-in server on " + bindAddress(hosts).getHostAddress() + " ports 80 and 443");
        Thread.currentThread().join();
    }

    private StubServer(Store store) throws Exception {
        this.store = store;
        File dir = new File(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "stubserver");
        for (String name : dir.list()) {
            if (name.endsWith("Endpoints.class")) {
                Class<?> c = Class.forName("stubserver." + name.substring(0, name.length() - 6));
                if (!c.isInterface()) {
                    ((Endpoints) c.getDeclaredConstructor().newInstance()).register(this);
                }
            }
        }
    }

    /**
     * Registers an exact path ("//" taken as "/"); a path ending in "*" matches every path it
     * begins. A path belongs to one handler.
     */
    public void on(String path, Handler handler) {
        Handler before = path.endsWith("*") ? prefixes.put(path.substring(0, path.length() - 1), handler)
                : routes.put(path, handler);
        if (before != null) {
            throw new IllegalStateException("two handlers for " + path);
        }
    }

    static InetAddress bindAddress(String hostsFile) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(hostsFile));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.replaceAll("#.*", "").trim();
                if (!line.isEmpty()) {
                    return InetAddress.getByName(line.split("\\s+")[0]);
                }
            }
        } finally {
            in.close();
        }
        throw new IllegalStateException("no address in " + hostsFile);
    }

    private void listen(InetAddress address) throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::dispatch);
            s.setExecutor(pool);
            s.start();
            listeners.add(s);
        }
    }

    private static SSLContext tls() throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.jks"));
        try {
            ks.load(in, pass);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void dispatch(HttpExchange ex) {
        try {
            Request request = new Request(ex);
            Handler h = routes.get(request.path);
            String best = "";
            if (h == null) {
                for (Map.Entry<String, Handler> e : prefixes.entrySet()) {
                    if (request.path.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                        best = e.getKey();
                        h = e.getValue();
                    }
                }
            }
            Object result;
            if (h == null) {
                result = new Reply(404, "text/plain", ("no stand-in for " + request.path).getBytes(StandardCharsets.UTF_8));
            } else {
                request.rest = request.path.substring(best.length());
                synchronized (store) {
                    result = h.handle(request);
                }
            }
            Reply reply = result instanceof Reply ? (Reply) result
                    : new Reply(200, "application/json;charset=UTF-8", String.valueOf(result).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }
}
