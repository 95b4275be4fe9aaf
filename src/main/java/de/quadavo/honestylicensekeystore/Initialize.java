/*
 * Logs a hardware and operating-system identifier string, then loads or creates two PKCS12 key
 * stores from fixed files and builds a SCEP client whose CA certificate must match a SHA-256
 * fingerprint from the scep.fingerprint system property. It fetches the CA certificates and stores
 * each X.509 one in both key stores, under its lowercased common name, and writes both files. Any
 * listed checked exception is logged at SEVERE and ends main.
 */
package de.quadavo.honestylicensekeystore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.callback.CallbackHandler;

import org.jscep.client.Client;
import org.jscep.client.ClientException;
import org.jscep.client.DefaultCallbackHandler;
import org.jscep.client.verification.CertificateVerifier;
import org.jscep.client.verification.MessageDigestCertificateVerifier;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

public class Initialize {

    /**
     * Default endpoint, used only when the system property scep.url is not set.
     */
    public static final String URL = "http://scep-server.example/scep/scep";

    /**
     * Relative paths, so both files are read and written in the process working directory.
     */
    public static final String KEYSTOREPATH = "SCEP.jks";
    public static final String PENDINGKEYSTOREPATH = "PENDING.jks";
    
    /**
     * The same password protects both files, both when loading and when storing, so changing it
     * makes existing files unreadable.
     */
    public static final char KEYSTOREPASSWORD[] = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
    
    /**
     * Both stores are assigned in main and must be loaded before any entry is set, because an
     * uninitialized KeyStore throws KeyStoreException.
     */
    private static KeyStore keyStore;
    private static KeyStore pendingKeyStore;
    
    /**
     * Assigned once in main after the verifier is built.
     */
    public static Client client;

    private static final Logger LOG = Logger.getLogger(Initialize.class.getName());

    public static void main(String[] args) {

        LOG.log(Level.INFO, Initialize.machineIdentifier());

        try {
            // Load both key stores from disk, or start with empty ones
            // if the files do not exist yet.
            Initialize.keyStore = KeyStore.getInstance("PKCS12");
            // An existing file is loaded with the shared password, otherwise load(null, null)
            // initializes an empty store.
            if (Files.exists(Paths.get(KEYSTOREPATH))) {
                try (FileInputStream fis = new FileInputStream(KEYSTOREPATH)) {
                    Initialize.keyStore.load(fis, KEYSTOREPASSWORD);
                }
            } else {
                Initialize.keyStore.load(null, null);
            }
            Initialize.pendingKeyStore = KeyStore.getInstance("PKCS12");
            if (Files.exists(Paths.get(PENDINGKEYSTOREPATH))) {
                try (FileInputStream fis = new FileInputStream(PENDINGKEYSTOREPATH)) {
                    Initialize.pendingKeyStore.load(fis, KEYSTOREPASSWORD);
                }
            } else {
                Initialize.pendingKeyStore.load(null, null);
            }

            // Create a new client that accepts only the CA certificate
            // whose SHA-256 fingerprint is given in scep.fingerprint.
            URL url = new URL(System.getProperty("scep.url", URL));

            // Hex, with or without colons, as keytool prints it
            CertificateVerifier verifier = new MessageDigestCertificateVerifier(MessageDigest.getInstance("SHA-256"),
                    HexFormat.of().parseHex(System.getProperty("scep.fingerprint", "").replace(":", "")));

            // The handler hands the verifier to the client, so a CA certificate is accepted only
            // when its SHA-256 digest equals the parsed fingerprint bytes.
            CallbackHandler handler = new DefaultCallbackHandler(verifier);
            Initialize.client = new Client(url, handler);

            // Get the CA
            CertStore store = Initialize.client.getCaCertificate();
            // With no store, nothing is added and neither file is rewritten.
            if (null != store) {
                // A null selector asks the CertStore for all of its certificates.
                Collection<? extends Certificate> certs = store.getCertificates(null);
                for (Certificate cert : certs) {
                    if (cert instanceof X509Certificate) {
                        // The subject DN is parsed into RDNs, so a subject such as CN=Example
                        // CA,O=Org gives the alias example ca.
                        LdapName ldapDN = new LdapName(((X509Certificate) cert).getSubjectDN().getName());
                        for (Rdn rdn : ldapDN.getRdns()) {
                            // Each CN RDN adds an entry, and an existing certificate entry with
                            // the same alias is replaced.
                            if ("CN".equals(rdn.getType())) {
                                // The cast assumes the CN value is a String, and lowercasing keeps
                                // aliases consistent across DNs that differ only in case.
                                String alias = ((String) rdn.getValue()).toLowerCase();

                                Initialize.keyStore.setCertificateEntry(alias, cert);
                                Initialize.pendingKeyStore.setCertificateEntry(alias, cert);
                            }
                        }
                    }
                    // Both files are rewritten after every certificate in the loop, non-X.509 ones
                    // included, so each write holds all entries added so far.
                    try (FileOutputStream fos = new FileOutputStream(KEYSTOREPATH)) {
                        Initialize.keyStore.store(fos, KEYSTOREPASSWORD);
                    }
                    try (FileOutputStream fos = new FileOutputStream(PENDINGKEYSTOREPATH)) {
                        Initialize.pendingKeyStore.store(fos, KEYSTOREPASSWORD);
                    }
                } // end of certificate loop
            }

        } catch (ClientException | CertStoreException | InvalidNameException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ex) {
            // A failure stops main, and files already written keep the entries stored before the
            // exception.
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Joins nine OSHI values in a fixed order with a delimiter that is not a usual character in
     * these values; a null value appears as the text null.
     */
    private static String machineIdentifier() {
        final String delimiter = "◾";
        SystemInfo systeminfo = new SystemInfo();

        OperatingSystem operatingSystem = systeminfo.getOperatingSystem();

        HardwareAbstractionLayer hardwareAbstractionLayer = systeminfo.getHardware();

        CentralProcessor centralProcessor = hardwareAbstractionLayer.getProcessor();

        ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();
        String computerSystemManufacturerStr = computerSystem.getManufacturer();
        String computerSystemModelStr = computerSystem.getModel();
        String computerSystemSerialNumberStr = computerSystem.getSerialNumber();

        String centralProcessorIdentifierStr = centralProcessor.getIdentifier();

        String operatingSystemManufacturerStr = operatingSystem.getManufacturer();
        String operatingSystemFamilyStr = operatingSystem.getFamily();
        String operatingSystemVersionBuildStr = operatingSystem.getVersion().getBuildNumber();
        String operatingSystemVersionVersionStr = operatingSystem.getVersion().getVersion();
        String operatingSystemVersionCodeNameStr = operatingSystem.getVersion().getCodeName();

        // Nine fields give eight delimiters, so the first field is the computer manufacturer and
        // the last is the OS code name.
        return computerSystemManufacturerStr + delimiter + computerSystemModelStr + delimiter + computerSystemSerialNumberStr + delimiter + centralProcessorIdentifierStr + delimiter + operatingSystemManufacturerStr + delimiter + operatingSystemFamilyStr + delimiter + operatingSystemVersionBuildStr + delimiter + operatingSystemVersionVersionStr + delimiter + operatingSystemVersionCodeNameStr;
    }

}
