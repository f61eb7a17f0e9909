// Stand-in for the notices server the app asks at https://notices.example/api/avisos?lang=..
// (net/Avisos.kt). It serves the notices of a JSON file (an array of objects with id, titulo,
// texto, tipo, boton, url and an optional lang: a notice with a lang goes only to that language)
// as {"ok":true,"avisos":[...],"cuenta":{"plan":"gratis","activa":false}}; the account is always
// unpaid. HTTPS with the certificate of tools/stub-tls.sh, on 127.0.0.1 only; the JVM maps
// notices.example to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
// Standalone: java stubs/AvisosServer.java <avisos.json> [port=443]  (from the repo root).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AvisosServer {
    private static final Pattern LANG = Pattern.compile("\"lang\"\\s*:\\s*\"([^\"]*)\"");

    private final File json;
    private final int puertoPedido;
    private HttpsServer http;

    public AvisosServer(File json, int port) {
        this.json = json;
        this.puertoPedido = port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("uso: java stubs/AvisosServer.java <avisos.json> [puerto]");
            System.exit(2);
        }
        AvisosServer s = new AvisosServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        s.start();
        System.out.println("avisos: https://127.0.0.1:" + s.port() + "/api/avisos  (" + args[0] + ")");
    }

    public synchronized void start() throws Exception {
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puertoPedido), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(contextoTls()));
        http.createContext("/api/avisos", this::avisos);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
    }

    public int port() { return http.getAddress().getPort(); }

    private void avisos(HttpExchange ex) throws IOException {
        try (ex) {
            String lang = "";
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String par : raw.split("&")) {
                if (par.startsWith("lang=")) lang = URLDecoder.decode(par.substring(5), StandardCharsets.UTF_8);
            }
            // El archivo se lee en cada pedido: un test puede cambiarlo entre pedidos.
            StringBuilder lista = new StringBuilder();
            for (String o : objetos(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8))) {
                Matcher m = LANG.matcher(o);
                if (m.find() && !m.group(1).equals(lang)) continue;
                if (lista.length() > 0) lista.append(',');
                lista.append(o);
            }
            byte[] b = ("{\"ok\":true,\"avisos\":[" + lista + "],\"cuenta\":{\"plan\":\"gratis\",\"activa\":false}}")
                .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        }
    }

    /** Los objetos de primer nivel de un arreglo JSON, contando llaves (fuera de las cadenas). */
    static List<String> objetos(String arreglo) {
        List<String> r = new ArrayList<>();
        int nivel = 0, inicio = -1;
        boolean enCadena = false;
        for (int i = 0; i < arreglo.length(); i++) {
            char c = arreglo.charAt(i);
            if (enCadena) {
                if (c == '\\') i++;
                else if (c == '"') enCadena = false;
            } else if (c == '"') {
                enCadena = true;
            } else if (c == '{') {
                if (nivel++ == 0) inicio = i;
            } else if (c == '}') {
                if (--nivel == 0) r.add(arreglo.substring(inicio, i + 1));
            }
        }
        return r;
    }

    // ---- TLS (certificado de tools/stub-tls.sh; igual que en RelayServer) ----

    static SSLContext contextoTls() throws Exception {
        File ks = new File("target/stub-tls/keystore.p12");
        synchronized (AvisosServer.class) {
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
}
