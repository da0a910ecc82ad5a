import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Makes the AARs that maven-dependency-plugin copied to TARGET/aar/main and TARGET/aar/test usable on the JVM:
 * each AAR's classes.jar and libs/*.jar go into TARGET/classes (test AARs: TARGET/test-classes); Debian's aapt links
 * SRC/res with every AAR's res into TARGET/resources.ap_ and writes the app's R; each library package gets an R
 * with the symbols of its own R.txt and the values of the app's R; Robolectric finds the manifest (TARGET/
 * AndroidManifest.xml) and the apk through TARGET/test-classes/com/android/tools/test_config.properties.
 * Usage: java AarTool.java TARGET SRC  (SRC is src/main, holding AndroidManifest.xml and res/)
 */
public class AarTool {
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern APPLICATION = Pattern.compile("(?s)<application[^>]*>(.*)</application>");

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]).toAbsolutePath().normalize(), src = Path.of(args[1]).toAbsolutePath().normalize();
        Path gen = target.resolve("generated-sources/r"), libRes = target.resolve("aar/res");
        for (Path dir : List.of(gen, libRes, target.resolve("classes"), target.resolve("test-classes"))) delete(dir);
        Files.createDirectories(gen);
        StringBuilder testComponents = new StringBuilder();
        Map<String, Set<String>> libSymbols = new TreeMap<>(); // library package -> "type name" of its R.txt
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", target.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("resources.ap_").toString(), "-m", "-J", gen.toString(),
                "--output-text-symbols", target.toString(), "-S", src.resolve("res").toString()));
        for (String scope : List.of("main", "test")) {
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (Path aar : list(target.resolve("aar").resolve(scope))) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar"))
                            unjar(zip.getInputStream(e), classes);
                    }
                    ZipEntry manifest = zip.getEntry("AndroidManifest.xml"), rTxt = zip.getEntry("R.txt");
                    String manifestText = new String(zip.getInputStream(manifest).readAllBytes(), UTF_8);
                    Matcher app = APPLICATION.matcher(manifestText);
                    if (scope.equals("test") && app.find()) testComponents.append(app.group(1));
                    Path dir = libRes.resolve(aar.getFileName().toString());
                    for (ZipEntry e : Collections.list(zip.entries()))
                        if (e.getName().startsWith("res/") && !e.isDirectory())
                            writeRes(zip.getInputStream(e).readAllBytes(), dir.resolve(e.getName()));
                    Matcher m = PACKAGE.matcher(manifestText);
                    if (!m.find()) throw new IOException("no package in " + aar);
                    if (rTxt != null) for (String line : new String(zip.getInputStream(rTxt).readAllBytes(), UTF_8).split("\n"))
                        if (!line.isBlank()) libSymbols.computeIfAbsent(m.group(1), k -> new TreeSet<>()).add(key(line));
                    if (Files.isDirectory(dir.resolve("res"))) aapt.addAll(List.of("-S", dir.resolve("res").toString()));
                }
            }
        }
        // The manifest Robolectric reads: the app's, with what the test AARs' manifests declare (ComponentActivity for
        // createComposeRule...), as Gradle's manifest merger adds them.
        String manifest = Files.readString(src.resolve("AndroidManifest.xml"));
        Files.writeString(target.resolve("AndroidManifest.xml"), manifest.replace("</application>", testComponents + "</application>"));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("aapt failed");

        Map<String, String> values = new HashMap<>(); // "type name" -> value, from the app's R
        for (String line : Files.readAllLines(target.resolve("R.txt")))
            values.put(key(line), line.split(" ", 4)[0] + " " + line.split(" ", 4)[3]);
        for (var lib : libSymbols.entrySet()) {
            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            String type = null;
            for (String k : lib.getValue()) {
                // android:lStar, left out for aapt v1, is read as the library's own lStar
                String v = values.getOrDefault(k, values.get(k.replace("_android_", "_")));
                if (v == null) continue;
                String[] t = k.split(" ");
                if (!t[0].equals(type)) java.append(type == null ? "" : "  }\n").append("  public static final class ").append(type = t[0]).append(" {\n");
                java.append("    public static final ").append(v.split(" ", 2)[0]).append(' ').append(t[1])
                        .append(" = ").append(v.split(" ", 2)[1]).append(";\n");
            }
            Path file = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append(type == null ? "" : "  }\n").append("}\n"));
        }

        Matcher m = PACKAGE.matcher(manifest);
        m.find();
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + target.resolve("AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_") + "\nandroid_custom_package=" + m.group(1) + "\n");
    }

    /** "int[] styleable Foo { 1, 2 }" -> "styleable Foo". */
    static String key(String rTxtLine) {
        String[] t = rTxtLine.split(" ");
        return t[1] + " " + t[2];
    }

    /** Copies a jar's entries into a folder; the first copy of a file wins, service files are joined. */
    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            Path f = out.resolve(n);
            Files.createDirectories(f.getParent());
            if (n.startsWith("META-INF/services/"))
                Files.write(f, zip.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            else if (!Files.exists(f)) Files.write(f, zip.readAllBytes());
        }
    }

    /** Writes a res file; values files lose what aapt v1 cannot read: `<id name="x"/>`, and android:lStar (API 31). */
    static void writeRes(byte[] data, Path f) throws IOException {
        Files.createDirectories(f.getParent());
        if (f.getParent().getFileName().toString().startsWith("values"))
            data = new String(data, UTF_8).replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                    .replace("<attr name=\"android:lStar\"/>", "").getBytes(UTF_8);
        Files.write(f, data);
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
