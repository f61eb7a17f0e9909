// Stand-in for the PC program: the desktop receiver the phone pairs with (QR pairing text, UDP
// discovery, /ping, /check, /upload, /log). It speaks the app's protocol as written in
// net/Crypto.kt, net/Uploader.kt, net/EncryptedRequestBody.kt and discovery/PcDiscovery.kt.
// Standalone: java stubs/PcServer.java <folder> [port=45678] [secret]  (from the repo root).
// Listens on 127.0.0.1 only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PcServer {
    public static final String NOMBRE = "PC-stub";
    private static final int BLOQUE = 1 << 20;          // 1 MiB planos por bloque
    private static final long VENCE_MS = 5 * 60_000L;   // tolerancia de reloj de la firma

    private final File dir;
    private final int puertoPedido;
    private final int udpPedido;
    private final String secret;
    private final Map<String, String> logs = new ConcurrentHashMap<>();
    private volatile Map<String, String> ultimaMeta = Map.of();
    private HttpServer http;
    private ExecutorService hilos;
    private DatagramSocket udp;

    /** port 0 = cualquier puerto libre; udpPort < 0 = sin UDP; secret null = uno al azar. */
    public PcServer(File dir, int port, int udpPort, String secret) {
        this.dir = dir;
        this.puertoPedido = port;
        this.udpPedido = udpPort;
        this.secret = secret != null ? secret : nuevoSecreto();
    }

    /** Sin UDP. */
    public PcServer(File dir, int port, String secret) {
        this(dir, port, -1, secret);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("uso: java stubs/PcServer.java <carpeta> [puerto] [secreto]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 45678;
        PcServer s = new PcServer(new File(args[0]), port, port, args.length > 2 ? args[2] : null);
        s.start();
        System.out.println(s.pairingText());
        System.out.println("escuchando en 127.0.0.1:" + s.port() + " (udp " + s.udpPort() + "), guardando en " + args[0]);
    }

    public synchronized void start() throws IOException {
        dir.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puertoPedido), 0);
        hilos = Executors.newCachedThreadPool();
        http.setExecutor(hilos);
        http.createContext("/ping", this::ping);
        http.createContext("/check", ex -> firmado(ex, "check"));
        http.createContext("/upload", ex -> firmado(ex, "upload"));
        http.createContext("/log", ex -> firmado(ex, "log"));
        http.start();
        if (udpPedido >= 0) {
            udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPedido));
            Thread t = new Thread(this::escucharUdp, "pc-stub-udp");
            t.setDaemon(true);
            t.start();
        }
    }

    public synchronized void stop() {
        if (udp != null) udp.close();
        if (http != null) http.stop(0);
        if (hilos != null) hilos.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** Puerto UDP real (-1 si no hay UDP). */
    public int udpPort() { return udp != null ? udp.getLocalPort() : -1; }

    public String secret() { return secret; }

    /** El JSON que la PC muestra como QR. */
    public String pairingText() {
        return "{\"name\":" + q(NOMBRE) + ",\"ips\":[\"127.0.0.1\"],\"port\":" + port() + ",\"key\":" + q(secret) + "}";
    }

    /** "dispositivo|sesión" → último texto de log recibido. */
    public Map<String, String> logs() { return new HashMap<>(logs); }

    /** Meta (abierta) de la última subida aceptada, p.ej. "dn" = nombre del celular. */
    public Map<String, String> lastUploadMeta() { return ultimaMeta; }

    // ---- UDP: descubrimiento ----

    private void escucharUdp() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String txt = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!txt.equals("celbkp-discover")) continue;
                byte[] r = ("{\"name\":" + q(NOMBRE) + ",\"port\":" + port() + "}").getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) {
                // socket cerrado por stop()
            }
        }
    }

    // ---- HTTP ----

    private void ping(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> qs = query(ex.getRequestURI().getRawQuery());
            String n = qs.getOrDefault("n", "");
            String s = qs.getOrDefault("s", "");
            if (!igualesTiempoConstante(s, hmacHex("ping-req|" + n))) {
                responder(ex, 403, error("firma-invalida"));
                return;
            }
            responder(ex, 200, "{\"name\":" + q(NOMBRE) + ",\"sig\":" + q(hmacHex("ping|" + n)) + "}");
        }
    }

    /** /check, /upload y /log: firma HMAC("tipo|ts|meta") + meta cifrada. */
    private void firmado(HttpExchange ex, String tipo) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("POST")) { fallar(ex, 405, "metodo"); return; }
            String ts = ex.getRequestHeaders().getFirst("X-Auth-Ts");
            String sig = ex.getRequestHeaders().getFirst("X-Auth-Sig");
            String meta = ex.getRequestHeaders().getFirst("X-Meta");
            if (ts == null || sig == null || meta == null) { fallar(ex, 401, "sin-firma"); return; }
            if (!igualesTiempoConstante(sig, hmacHex(tipo + "|" + ts + "|" + meta))) { fallar(ex, 401, "firma-invalida"); return; }
            long t;
            try { t = Long.parseLong(ts); } catch (NumberFormatException e) { fallar(ex, 401, "firma-invalida"); return; }
            if (Math.abs(System.currentTimeMillis() - t) > VENCE_MS) { fallar(ex, 401, "firma-vencida"); return; }
            Map<String, String> m;
            try { m = abrirMeta(meta); } catch (Exception e) { fallar(ex, 400, "meta-invalida"); return; }
            switch (tipo) {
                case "check": check(ex, m); break;
                case "upload": upload(ex, m); break;
                default: log(ex, m);
            }
        }
    }

    private void check(HttpExchange ex, Map<String, String> m) throws IOException {
        File f = destino(m);
        if (f == null) { fallar(ex, 400, "ruta_invalida"); return; }
        long s = numero(m.get("s"));
        boolean tiene = f.isFile() && f.length() == s;
        descartar(ex.getRequestBody());
        responder(ex, 200, "{\"have\":" + tiene + "}");
    }

    private void upload(HttpExchange ex, Map<String, String> m) throws IOException {
        if (!"aes-256-gcm-chunk-v3".equals(ex.getRequestHeaders().getFirst("X-Encrypted"))) {
            fallar(ex, 400, "se requiere contenido cifrado");
            return;
        }
        File f = destino(m);
        if (f == null) { fallar(ex, 400, "ruta_invalida"); return; }
        long s = numero(m.get("s"));
        if (s < 0) { fallar(ex, 400, "meta-invalida"); return; }
        if (f.isFile() && f.length() == s) {
            descartar(ex.getRequestBody());
            ultimaMeta = m;
            responder(ex, 200, "{\"ok\":true,\"skipped\":true}");
            return;
        }
        File carpeta = f.getParentFile();
        carpeta.mkdirs();
        // Se escribe en un temporal y se mueve al final: una subida cortada no deja nada.
        Path tmp = carpeta.toPath().resolve(".subiendo-" + System.nanoTime() + "-" + Thread.currentThread().getId() + ".part");
        try {
            try (OutputStream out = Files.newOutputStream(tmp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                descifrar(ex.getRequestBody(), s, out);
            } catch (AEADBadTagException e) {
                fallar(ex, 400, "contenido alterado o clave distinta");
                return;
            } catch (EOFException e) {
                fallar(ex, 400, "contenido-incompleto");
                return;
            }
            Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            long mt = numero(m.get("m"));
            if (mt > 0) f.setLastModified(mt);
            ultimaMeta = m;
            responder(ex, 200, "{\"ok\":true}");
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private void log(HttpExchange ex, Map<String, String> m) throws IOException {
        String texto = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String d = m.getOrDefault("d", "");
        String ls = m.getOrDefault("ls", "");
        logs.put(d + "|" + ls, texto);
        File carpeta = new File(dir, ".logs");
        carpeta.mkdirs();
        Files.write(new File(carpeta, limpio(d) + "-" + limpio(ls) + ".txt").toPath(),
            texto.getBytes(StandardCharsets.UTF_8));
        responder(ex, 200, "{\"ok\":true}");
    }

    /** Bloques [nonce 12][largo 4 BE][cifrado+tag 16]; AAD = índice 8 BE + 1 si es el último. */
    private void descifrar(InputStream entrada, long total, OutputStream out) throws IOException, AEADBadTagException {
        DataInputStream in = new DataInputStream(entrada);
        SecretKeySpec clave = clave("celbkp/enc/v2", "AES");
        long hecho = 0;
        long indice = 0;
        byte[] nonce = new byte[12];
        while (hecho < total) {
            in.readFully(nonce);
            int n = in.readInt();
            // El largo no viaja autenticado: tiene que ser el que corresponde a este bloque.
            if (n != (int) Math.min(BLOQUE, total - hecho)) throw new AEADBadTagException("largo de bloque");
            byte[] cifrado = new byte[n + 16];
            in.readFully(cifrado);
            boolean ultimo = hecho + n >= total;
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, clave, new GCMParameterSpec(128, nonce));
                c.updateAAD(ByteBuffer.allocate(9).putLong(indice).put((byte) (ultimo ? 1 : 0)).array());
                out.write(c.doFinal(cifrado));
            } catch (AEADBadTagException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
            hecho += n;
            indice++;
        }
        if (in.read() >= 0) throw new AEADBadTagException("sobran bytes");
    }

    /** Archivo destino en la carpeta según "p", o null si la ruta se sale (.., absoluta). */
    private File destino(Map<String, String> m) {
        String p = m.get("p");
        if (p == null || p.isEmpty() || p.indexOf('\0') >= 0) return null;
        if (p.startsWith("/") || p.startsWith("\\") || p.matches("^[A-Za-z]:.*")) return null;
        for (String parte : p.split("[/\\\\]")) if (parte.equals("..")) return null;
        if (p.endsWith("/")) p = p + m.getOrDefault("n", "");
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path f = base.resolve(p).normalize();
        if (!f.startsWith(base) || f.equals(base)) return null;
        return f.toFile();
    }

    // ---- cripto (igual que net/Crypto.kt) ----

    private SecretKeySpec clave(String prefijo, String algoritmo) {
        try {
            byte[] k = MessageDigest.getInstance("SHA-256").digest((prefijo + secret).getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(k, algoritmo);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hmacHex(String mensaje) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(clave("celbkp/auth/v2", "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : m.doFinal(mensaje.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64([IV 12][cifrado+tag]) con la clave del meta → objeto JSON plano. */
    private Map<String, String> abrirMeta(String meta) throws Exception {
        byte[] todo = Base64.getDecoder().decode(meta);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, clave("celbkp/meta/v4", "AES"), new GCMParameterSpec(128, todo, 0, 12));
        byte[] json = c.doFinal(todo, 12, todo.length - 12);
        return jsonPlano(new String(json, StandardCharsets.UTF_8));
    }

    private static boolean igualesTiempoConstante(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static String nuevoSecreto() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- JSON mínimo: objeto plano con strings y números (los números quedan como texto) ----

    static Map<String, String> jsonPlano(String s) {
        Map<String, String> r = new LinkedHashMap<>();
        int[] i = {saltar(s, 0)};
        if (s.charAt(i[0]) != '{') throw new IllegalArgumentException("se esperaba {");
        i[0] = saltar(s, i[0] + 1);
        if (s.charAt(i[0]) == '}') return r;
        while (true) {
            String k = cadena(s, i);
            i[0] = saltar(s, i[0]);
            if (s.charAt(i[0]) != ':') throw new IllegalArgumentException("se esperaba :");
            i[0] = saltar(s, i[0] + 1);
            String v;
            if (s.charAt(i[0]) == '"') {
                v = cadena(s, i);
            } else {
                int j = i[0];
                while (j < s.length() && ",} \t\r\n".indexOf(s.charAt(j)) < 0) j++;
                v = s.substring(i[0], j);
                i[0] = j;
            }
            r.put(k, v);
            i[0] = saltar(s, i[0]);
            char c = s.charAt(i[0]);
            if (c == '}') return r;
            if (c != ',') throw new IllegalArgumentException("se esperaba , o }");
            i[0] = saltar(s, i[0] + 1);
        }
    }

    private static int saltar(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static String cadena(String s, int[] i) {
        if (s.charAt(i[0]) != '"') throw new IllegalArgumentException("se esperaba \"");
        StringBuilder sb = new StringBuilder();
        int j = i[0] + 1;
        while (true) {
            char c = s.charAt(j++);
            if (c == '"') break;
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(j++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(j, j + 4), 16)); j += 4; break;
                default: sb.append(e);   // \" \\ \/
            }
        }
        i[0] = j;
        return sb.toString();
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ---- utilidades ----

    private static long numero(String v) {
        try { return v == null ? -1 : Long.parseLong(v); } catch (NumberFormatException e) { return -1; }
    }

    private static String limpio(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> r = new HashMap<>();
        if (raw == null) return r;
        for (String par : raw.split("&")) {
            int k = par.indexOf('=');
            if (k < 0) continue;
            r.put(URLDecoder.decode(par.substring(0, k), StandardCharsets.UTF_8),
                URLDecoder.decode(par.substring(k + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    private static String error(String codigo) {
        return "{\"error\":" + q(codigo) + "}";
    }

    /** Error: primero se consume el cuerpo, así el cliente llega a leer la respuesta. */
    private static void fallar(HttpExchange ex, int status, String codigo) throws IOException {
        descartar(ex.getRequestBody());
        responder(ex, status, error(codigo));
    }

    private static void descartar(InputStream in) {
        try {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            // conexión cortada: no hay a quién responder
        }
    }

    private static void responder(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
