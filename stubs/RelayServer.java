// Stand-in for the web relay (paid web plan): the HTTPS server the phone uploads to when it is away
// from the PC (net/RelayUploader.kt: /relay/status, /relay/upload/begin|chunk|status|finish,
// X-Auth-Token). It keeps the encrypted bodies as they come (it never has the key), with the meta
// string beside each. The subscription is inactive unless a test calls setActive(true). A chunk may
// start at or below the count received; it overwrites the body from its offset on.
// Standalone: java stubs/RelayServer.java <folder> [port=0] [token]  (from the repo root).
// HTTPS with the certificate of tools/stub-tls.sh, on 127.0.0.1 only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RelayServer {
    /** Lo que el relay acepta por parte: 4 trozos cifrados de 1048608. */
    public static final int CHUNK_BYTES = 4 * 1048608;

    private final File dir;
    private final int puertoPedido;
    private final String token;
    private final Map<String, Subida> subidas = new HashMap<>();
    private final AtomicBoolean fallarProximo = new AtomicBoolean();
    private final AtomicInteger guardarSolo = new AtomicInteger(-1);
    private volatile boolean activo;
    private HttpsServer http;
    private ExecutorService hilos;

    private static final class Subida {
        final long cuerpo;
        long recibidos;
        boolean completo;
        Subida(long cuerpo) { this.cuerpo = cuerpo; }
    }

    public RelayServer(File dir, String token) {
        this(dir, 0, token);
    }

    public RelayServer(File dir, int port, String token) {
        this.dir = dir;
        this.puertoPedido = port;
        this.token = token;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("uso: java stubs/RelayServer.java <carpeta> [puerto] [token]");
            System.exit(2);
        }
        String token = args.length > 2 ? args[2] : nuevoToken();
        RelayServer s = new RelayServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0, token);
        s.start();
        System.out.println("relay: " + s.url() + "  token: " + token + "  (suscripción inactiva)");
    }

    public synchronized void start() throws Exception {
        dir.mkdirs();
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puertoPedido), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(contextoTls()));
        hilos = Executors.newCachedThreadPool();
        http.setExecutor(hilos);
        http.createContext("/relay/status", ex -> atender(ex, () -> responder(ex, 200, "{\"active\":" + activo + "}")));
        http.createContext("/relay/upload/begin", ex -> atender(ex, () -> begin(ex)));
        http.createContext("/relay/upload/chunk", ex -> atender(ex, () -> chunk(ex)));
        http.createContext("/relay/upload/status", ex -> atender(ex, () -> status(ex)));
        http.createContext("/relay/upload/finish", ex -> atender(ex, () -> finish(ex)));
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (hilos != null) hilos.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "https://127.0.0.1:" + port(); }

    /** La ÚNICA forma de activar la suscripción. */
    public void setActive(boolean activo) { this.activo = activo; }

    /** id → bytes (cifrados) recibidos. */
    public synchronized Map<String, Long> stored() {
        Map<String, Long> r = new HashMap<>();
        subidas.forEach((id, s) -> r.put(id, s.recibidos));
        return r;
    }

    /** ids de las subidas cerradas con finish. */
    public synchronized Set<String> finished() {
        Set<String> r = new HashSet<>();
        subidas.forEach((id, s) -> { if (s.completo) r.add(id); });
        return r;
    }

    /** El próximo pedido de chunk se lee entero y se corta la conexión sin guardar nada. */
    public void failNextChunk() { fallarProximo.set(true); }

    /** El próximo chunk guarda sólo sus primeros [bytes] y confirma esa cuenta (una parte guardada a medias). */
    public void storeOnlyPartOfNextChunk(int bytes) { guardarSolo.set(bytes); }

    // ---- endpoints ----

    private interface Accion { void correr() throws IOException; }

    private void atender(HttpExchange ex, Accion a) throws IOException {
        try (ex) {
            if (!token.equals(ex.getRequestHeaders().getFirst("X-Auth-Token"))) {
                fallar(ex, 401, "{\"error\":\"token-invalido\"}");
                return;
            }
            a.correr();
        }
    }

    private void begin(HttpExchange ex) throws IOException {
        descartar(ex.getRequestBody());
        String meta = ex.getRequestHeaders().getFirst("X-Meta");
        String disp = ex.getRequestHeaders().getFirst("X-Device-Id");
        long archivo = numero(ex.getRequestHeaders().getFirst("X-File-Size"));
        long cuerpo = numero(ex.getRequestHeaders().getFirst("X-Body-Size"));
        if (meta == null || disp == null || archivo <= 0 || cuerpo <= 0) {
            responder(ex, 400, "{\"error\":\"faltan-datos\"}");
            return;
        }
        if (!"aes-256-gcm-chunk-v3".equals(ex.getRequestHeaders().getFirst("X-Encrypted"))) {
            responder(ex, 400, "{\"error\":\"se-requiere-cifrado\"}");
            return;
        }
        // La meta va cifrada con un IV al azar cada vez: no sirve para reconocer el archivo. Para un
        // stand-in alcanza con (dispositivo, tamaño del archivo, tamaño del cuerpo); dos archivos
        // distintos del mismo celular con el mismo tamaño se confundirían.
        String id = idDe(disp + "|" + archivo + "|" + cuerpo);
        String r;
        synchronized (this) {
            Subida s = subidas.get(id);
            if (s == null) {
                s = new Subida(cuerpo);
                subidas.put(id, s);
                Files.write(cuerpoDe(id).toPath(), new byte[0]);
            }
            Files.write(new File(dir, id + ".meta").toPath(), meta.getBytes(StandardCharsets.UTF_8));
            r = s.completo
                ? "{\"id\":\"" + id + "\",\"completo\":true}"
                : "{\"id\":\"" + id + "\",\"recibidos\":" + s.recibidos + ",\"chunkBytes\":" + CHUNK_BYTES + "}";
        }
        responder(ex, 200, r);
    }

    private void chunk(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        long offset = numero(q.get("offset"));
        byte[] datos = ex.getRequestBody().readAllBytes();
        if (fallarProximo.getAndSet(false)) {
            // Sin respuesta: cerrar el intercambio sin encabezados corta la conexión.
            return;
        }
        String r;
        int status;
        synchronized (this) {
            Subida s = subidas.get(q.get("id"));
            if (s == null) {
                r = "{\"error\":\"id-desconocido\"}";
                status = 404;
            } else if (offset > s.recibidos || s.completo) {
                r = "{\"error\":\"offset-distinto\",\"recibidos\":" + s.recibidos + "}";
                status = 409;
            } else if (offset + datos.length > s.cuerpo) {
                r = "{\"error\":\"demasiados-bytes\",\"recibidos\":" + s.recibidos + "}";
                status = 400;
            } else {
                int n = guardarSolo.getAndSet(-1);
                n = n < 0 ? datos.length : Math.min(n, datos.length);
                try (FileChannel f = FileChannel.open(cuerpoDe(q.get("id")).toPath(), StandardOpenOption.WRITE)) {
                    f.truncate(offset).position(offset).write(ByteBuffer.wrap(datos, 0, n));
                }
                s.recibidos = offset + n;
                r = "{\"recibidos\":" + s.recibidos + "}";
                status = 200;
            }
        }
        responder(ex, status, r);
    }

    private void status(HttpExchange ex) throws IOException {
        descartar(ex.getRequestBody());
        Subida s;
        synchronized (this) { s = subidas.get(query(ex.getRequestURI().getRawQuery()).get("id")); }
        if (s == null) responder(ex, 404, "{\"error\":\"id-desconocido\"}");
        else responder(ex, 200, "{\"recibidos\":" + s.recibidos + "}");
    }

    private void finish(HttpExchange ex) throws IOException {
        descartar(ex.getRequestBody());
        String r;
        int status;
        synchronized (this) {
            Subida s = subidas.get(query(ex.getRequestURI().getRawQuery()).get("id"));
            if (s == null) {
                r = "{\"error\":\"id-desconocido\"}";
                status = 404;
            } else if (s.recibidos != s.cuerpo) {
                r = "{\"error\":\"incompleto\",\"recibidos\":" + s.recibidos + "}";
                status = 409;
            } else {
                s.completo = true;
                r = "{\"ok\":true}";
                status = 200;
            }
        }
        responder(ex, status, r);
    }

    /** Cuerpo cifrado tal como llegó: <carpeta>/<id>.body (y la meta en <id>.meta). */
    public File cuerpoDe(String id) { return new File(dir, id + ".body"); }

    // ---- TLS (certificado de tools/stub-tls.sh) ----

    static SSLContext contextoTls() throws Exception {
        File ks = new File("target/stub-tls/keystore.p12");
        synchronized (RelayServer.class) {
            if (!ks.isFile() || !new File("target/stub-tls/truststore.p12").isFile()) {
                int rc = new ProcessBuilder("bash", "tools/stub-tls.sh").inheritIO().start().waitFor();
                if (rc != 0) throw new IOException("tools/stub-tls.sh falló: " + rc);
            }
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { k.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "changeit".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    // ---- utilidades ----

    private static String idDe(String clave) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(clave.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", h[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nuevoToken() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static long numero(String v) {
        try { return v == null ? -1 : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> r = new HashMap<>();
        if (raw == null) return r;
        for (String par : raw.split("&")) {
            int k = par.indexOf('=');
            if (k > 0) r.put(par.substring(0, k), java.net.URLDecoder.decode(par.substring(k + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void fallar(HttpExchange ex, int status, String json) throws IOException {
        descartar(ex.getRequestBody());
        responder(ex, status, json);
    }

    private static void descartar(InputStream in) {
        try {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            // conexión cortada
        }
    }

    private static void responder(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
