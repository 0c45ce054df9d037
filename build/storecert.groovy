// Runs inside Maven (gmavenplus-plugin, phase process-test-resources): makes the self-signed
// certificate of the store stand-in (stubs/host/StoreStub.kt) and a trust store holding it, once.
def dir = new File(project.build.directory, 'store-stub')
def trust = new File(dir, 'trust.p12')
if (trust.isFile()) return
dir.mkdirs()
def keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
def run = { List cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out)
}
def store = new File(dir, 'store.p12').path
def cert = new File(dir, 'store.cer').path
run([keytool, '-genkeypair', '-alias', 'store', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
     '-dname', 'CN=wpstore.example', '-ext', 'SAN=dns:wpstore.example,dns:store.example,dns:joiplayer.example,dns:logs.example',
     '-keystore', store, '-storetype', 'PKCS12', '-storepass', 'changeit', '-keypass', 'changeit'])
run([keytool, '-exportcert', '-alias', 'store', '-keystore', store, '-storepass', 'changeit', '-file', cert])
run([keytool, '-importcert', '-noprompt', '-alias', 'store', '-file', cert, '-keystore', trust.path,
     '-storetype', 'PKCS12', '-storepass', 'changeit'])
