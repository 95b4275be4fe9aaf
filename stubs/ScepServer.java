// Stand-in for a SCEP server, for tries and tests on this machine (JDK only).
// Answers GetCACert with the certificates in the files given, the CA first; nothing else.
// Start: java stubs/ScepServer.java PORT CERTFILE...
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class ScepServer {

    public static void main(String[] args) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certs = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            try (FileInputStream fis = new FileInputStream(args[i])) {
                certs.add((X509Certificate) factory.generateCertificate(fis));
            }
        }
        byte[] body = certs.size() == 1 ? certs.get(0).getEncoded() : factory.generateCertPath(certs).getEncoded("PKCS7");
        String type = certs.size() == 1 ? "application/x-x509-ca-cert" : "application/x-x509-ca-ra-cert";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // The context is "/", so every path is answered, whereas a SCEP server answers GetCACert
        // only at its own path.
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.contains("operation=GetCACert")) {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("SCEP stand-in listening on 127.0.0.1:" + args[0]);
    }
}
