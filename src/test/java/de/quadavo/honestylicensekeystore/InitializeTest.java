/*
 * Tests Initialize by starting it as a separate JVM in a temporary folder, with the SCEP URL and
 * the expected CA fingerprint passed as system properties. Each test then checks the combined
 * output and the SCEP.jks and PENDING.jks stores left in that folder. serve starts the ScepServer
 * stub as another process and waits for its start line before handing back the URL, and stopStub
 * destroys that process after each test. Every certificate is signed with one RSA pair made once
 * per class.
 */
package de.quadavo.honestylicensekeystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oshi.SystemInfo;

/** Runs Initialize.main as the program runs, in a temporary working directory, against the SCEP stand-in in stubs/. */
public class InitializeTest {

    /**
     * The child process runs on the same Java installation as the tests.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    private static KeyPair keys;

    @BeforeClass
    public static void generateKeys() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null when a test calls no serve, hence the null check in stopStub.
     */
    private Process stub;

    @After
    public void stopStub() {
        if (stub != null) {
            stub.destroy();
        }
    }

    @Test
    public void logsMachineIdentifierAndFailureWithoutServer() throws Exception {
        // The port from freePort is closed again before run, so nothing listens there and
        // Initialize's request fails.
        String out = run("http://127.0.0.1:" + freePort() + "/scep", certificate("CN=Test Root CA"));

        // Takes the first line after the first "INFO: " and splits it on ◾, with limit -1 so
        // trailing empty fields still count; nine fields are expected, index 5 being the OS family
        // as OSHI reports it.
        String[] fields = out.substring(out.indexOf("INFO: ") + 6).split("\n")[0].split("◾", -1);
        assertEquals(out, 9, fields.length);
        assertEquals(new SystemInfo().getOperatingSystem().getFamily(), fields[5]);
        assertTrue(out, out.contains("SEVERE: "));
        // A failed run must leave neither store behind.
        assertFalse(file("SCEP.jks").exists() || file("PENDING.jks").exists());
    }

    @Test
    public void storesServedCaAndRaCertificatesInBothStores() throws Exception {
        X509Certificate ca = certificate("CN=Test Root CA");
        X509Certificate ra = certificate("CN=Test RA");

        String url = serve(ca, ra);
        // With the RA certificate's fingerprint, the served CA does not match, so no store may be
        // written; the second run with the CA's own fingerprint then creates both.
        assertTrue(run(url, ra).contains("CA certificate fingerprint could not be verified"));
        assertFalse(file("SCEP.jks").exists() || file("PENDING.jks").exists());
        run(url, ca);

        for (String name : new String[] {"SCEP.jks", "PENDING.jks"}) {
            KeyStore store = load(name);
            assertEquals(2, store.size());
            // The expected aliases are each subject's CN in lower case.
            assertEquals(ca, store.getCertificate("test root ca"));
            assertEquals(ra, store.getCertificate("test ra"));
        }
    }

    @Test
    public void existingStoresKeepEntriesAndCertificateWithoutCnGetsNoAlias() throws Exception {
        save("SCEP.jks");
        save("PENDING.jks");

        X509Certificate ca = certificate("CN=Test Root CA");
        // The second served certificate has no CN, so only the CA is added, next to the earlier
        // entry.
        run(serve(ca, certificate("O=No CN")), ca);

        for (String name : new String[] {"SCEP.jks", "PENDING.jks"}) {
            assertEquals(Set.of("earlier", "test root ca"), new HashSet<>(Collections.list(load(name).aliases())));
        }
    }

    private File file(String name) {
        return new File(folder.getRoot(), name);
    }

    /** Runs main against url, trusting the CA certificate whose fingerprint is that of ca, as keytool prints it. */
    private String run(String url, X509Certificate ca) throws Exception {
        // SHA-256 over the DER encoding, as upper-case hex pairs joined by colons, e.g. "3F:A0:…".
        String fingerprint = HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(ca.getEncoded()));
        // UTF-8 lets the ◾ separator decode intact; merging stderr into stdout puts the log lines
        // into the returned text.
        Process process = new ProcessBuilder(JAVA, "-Dfile.encoding=UTF-8", "-Dscep.url=" + url, "-Dscep.fingerprint=" + fingerprint,
                "-cp", System.getProperty("java.class.path"), Initialize.class.getName())
                .directory(folder.getRoot()).redirectErrorStream(true).start();
        // Reading to the end before waitFor keeps the child from blocking on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    private String serve(X509Certificate... certs) throws Exception {
        int port = freePort();
        // The path is resolved against the test's own working directory, not the temporary folder,
        // because this ProcessBuilder sets no directory.
        List<String> command = new ArrayList<>(List.of(JAVA, "stubs/ScepServer.java", String.valueOf(port)));
        for (X509Certificate cert : certs) {
            Path path = folder.newFile().toPath();
            Files.write(path, cert.getEncoded());
            command.add(path.toString());
        }
        stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocks until the stub prints after server.start, so run never connects before the stub
        // listens.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine(); // its start line
        return "http://127.0.0.1:" + port + "/scep";
    }

    private void save(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty store to write to.
        store.load(null, null);
        store.setCertificateEntry("earlier", certificate("CN=Earlier"));
        try (FileOutputStream fos = new FileOutputStream(file(name))) {
            // Uses Initialize's own password, so Initialize can open the file.
            store.store(fos, Initialize.KEYSTOREPASSWORD);
        }
    }

    private KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream fis = new FileInputStream(file(name))) {
            store.load(fis, Initialize.KEYSTOREPASSWORD);
        }
        return store;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port is free once this socket closes; the tests rely on no other process taking
            // it first.
            return socket.getLocalPort();
        }
    }

    /** A certificate issued by CN=Test Root CA, the only CA; all share one key pair. */
    private static X509Certificate certificate(String subject) throws Exception {
        Date now = new Date();
        // Serials come from nanoTime so no two are equal; validity is one day (86,400,000 ms).
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test Root CA"),
                BigInteger.valueOf(System.nanoTime()), now, new Date(now.getTime() + 86_400_000L), new X500Name(subject),
                keys.getPublic()).addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals("CN=Test Root CA")))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
}
