// One-off: builds the bundled network list seeds with DomainIndexV34.build, from the committed lists.
// Run after `mvn -B -o -q compile`:  jshell --class-path target/classes:$HOME/.m2/repository/org/jetbrains/kotlin/kotlin-stdlib/2.1.20/kotlin-stdlib-2.1.20.jar build/network-seeds.jsh
// then gzip -n -9 -c <file>.idx > <file>.idx.gz (done by build/network-seeds.sh).
import com.calteria.cyrven.security.network.DomainIndexV34;
for (String name : new String[] { "antivix_network_v51/security", "antivix_network_v34/phishing" }) {
    java.io.File out = new java.io.File("target/seeds/" + name + ".idx");
    out.getParentFile().mkdirs();
    try (java.io.Reader in = new java.io.FileReader("src/main/assets/" + name + ".txt", java.nio.charset.StandardCharsets.US_ASCII)) {
        System.out.println(name + ": " + DomainIndexV34.Companion.build(in, out, 1765843200000L, 1).getCount());
    }
}
/exit
