import java.io.File;
import java.util.List;

/**
 * Makes BUILDDIR/tls/server.p12 (self-signed key for the *.example hosts, used by stubs/example/StubServer)
 * and BUILDDIR/tls/trust.p12 (its certificate, for -Djavax.net.ssl.trustStore) with keytool, once.
 * server.cer is the certificate in PEM. Usage: java tools/TestTls.java BUILDDIR
 */
public class TestTls {
  public static void main(String[] a) throws Exception {
    File dir = new File(a[0], "tls");
    if (new File(dir, "trust.p12").exists()) return;
    dir.mkdirs();
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    String san = "SAN=dns:app-server.example,dns:server.example,dns:api.example,dns:service.example,"
        + "dns:cdn.example,dns:media.example,dns:downloads.example,dns:localhost";
    run(dir, keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=app-server.example", "-ext", san,
        "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
    run(dir, keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", "server.p12", "-storepass", "changeit",
        "-file", "server.cer");
    run(dir, keytool, "-importcert", "-noprompt", "-alias", "server", "-file", "server.cer",
        "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
  }

  static void run(File dir, String... cmd) throws Exception {
    Process p = new ProcessBuilder(List.of(cmd)).directory(dir).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
  }
}
