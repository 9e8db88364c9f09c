/*
 * Prepares Robolectric's resources and classes from AAR libraries, all from main. It scans
 * target/aars/main, then target/aars/test, collecting each library's package, res folder and test
 * activities. On a first run it also copies out jar classes and res files, with the XML passed
 * through fixForAapt1. It then writes a merged manifest and runs aapt in a retry loop, where
 * dropUnknownAttributes edits the extracted XML after each failure. Last, it writes the properties
 * file naming the outputs.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin): unpacks each AAR's classes into target/classes (test AARs into
 * target/test-classes), makes R for the app and every library with Debian's aapt v1, and writes the
 * merged manifest and test_config.properties that Robolectric reads.
 * Usage: java build/AndroidPrep.java BASEDIR FRAMEWORK_RES_APK
 */
public class AndroidPrep {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        // Made absolute so every derived path, including those handed to aapt and written to
        // test_config.properties, is absolute.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        String framework = args[1];
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        List<String> testActivities = new ArrayList<>();
        Path stamp = target.resolve("aars/.unpacked");
        // fresh is true only while the marker is missing. Later runs skip copying but still gather
        // packages, res folders and test activities, since the manifest and aapt command are
        // rebuilt every run. Deleting target/aars/.unpacked forces a new copy.
        boolean fresh = !Files.exists(stamp);
        for (String scope : List.of("main", "test")) {
            Path dir = target.resolve("aars/" + scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (Path aar : list(dir, ".aar")) {
                // A test AAR whose file name is also under aars/main is skipped entirely, so its
                // classes, package, res folder and activities are not added twice.
                if (scope.equals("test") && Files.exists(target.resolve("aars/main").resolve(aar.getFileName()))) continue;
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = target.resolve("aar-res/" + name);
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    String manifest = read(zip, "AndroidManifest.xml");
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    // A missing manifest reads as "", so find() fails. In that case, or with no
                    // res file, the AAR adds no package or -S folder, but its classes are still
                    // unpacked below.
                    boolean hasRes = zip.stream().anyMatch(e -> e.getName().startsWith("res/") && !e.isDirectory());
                    if (m.find() && hasRes) {
                        packages.add(m.group(1));
                        resDirs.add(out.resolve("res"));
                    }
                    if (scope.equals("test")) {
                        // Matches both self-closing activities and ones with a body; the lazy .*?
                        // stops at the first </activity>. The placeholder is filled because this
                        // text goes verbatim into the merged manifest.
                        Matcher a = Pattern.compile("<activity[^>]*?(/>|>.*?</activity>)", Pattern.DOTALL).matcher(manifest);
                        while (a.find()) testActivities.add(a.group().replace("${applicationId}", "xyz.belrolor.app"));
                    }
                    if (!fresh) continue;
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        if (e.isDirectory()) continue;
                        if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), classes);
                        } else if (e.getName().startsWith("res/")) {
                            Path f = out.resolve(e.getName());
                            Files.createDirectories(f.getParent());
                            try (InputStream in = zip.getInputStream(e)) { Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING); }
                            if (f.toString().endsWith(".xml")) fixForAapt1(f);
                        }
                    }
                }
            }
        }
        // Written only after every AAR was handled, so an exception part way through leaves no
        // marker and the next run copies again.
        Files.createDirectories(stamp.getParent());
        if (fresh) Files.writeString(stamp, "");

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // The merged manifest (app + test activities + the lifecycle process initializer).
        String merged = Files.readString(manifest);
        String extra = String.join("\n", testActivities)
            + "\n<provider android:name=\"androidx.startup.InitializationProvider\" android:authorities=\"xyz.belrolor.app.androidx-startup\" android:exported=\"false\">"
            + "<meta-data android:name=\"androidx.lifecycle.ProcessLifecycleInitializer\" android:value=\"androidx.startup\"/></provider>\n";
        // quoteReplacement keeps any $ or backslash in activity text from being read as a group
        // reference. Only the first </application> is used; a manifest without one is written
        // unchanged.
        merged = merged.replaceFirst("</application>", Matcher.quoteReplacement(extra) + "</application>");
        // aapt takes the merged manifest too: Robolectric reads activities and providers from the packaged one.
        Path mergedPath = target.resolve("merged/AndroidManifest.xml");
        Files.createDirectories(mergedPath.getParent());
        Files.writeString(mergedPath, merged);
        Path apk = target.resolve("resources.ap_");
        // attempt starts at 0 and a failure at attempt 21 ends the loop, so aapt runs at most 22
        // times. The loop also stops once dropUnknownAttributes changes nothing, as a rerun would
        // fail the same way.
        for (int attempt = 0; ; attempt++) {
            List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", mergedPath.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString()));
            Path appRes = base.resolve("src/main/res");
            if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
            for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
            Path assets = base.resolve("src/main/assets");
            if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
            // LinkedHashSet drops repeats but keeps first-seen order, main libraries before test
            // ones: [a.x, b.y, a.x] gives "a.x:b.y".
            if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", new LinkedHashSet<>(packages))); }
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Reading the merged output fully before waitFor keeps the whole log and stops aapt
            // from blocking on a full pipe.
            String log = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() == 0) break;
            if (attempt > 20 || !dropUnknownAttributes(log, resDirs)) {
                System.err.println(log);
                throw new IllegalStateException("aapt failed");
            }
        }

        Path testClasses = target.resolve("test-classes");
        Files.createDirectories(testClasses.resolve("com/android/tools"));
        // Robolectric looks this file up on the test classpath, hence test-classes; the assets
        // path is written even when that folder is absent.
        Files.writeString(testClasses.resolve("com/android/tools/test_config.properties"),
            "android_resource_apk=" + apk + "\n"
            + "android_merged_manifest=" + mergedPath + "\n"
            + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
            + "android_custom_package=xyz.belrolor.app\n");
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        // Sorting fixes the AAR order, and with it the order of -S folders and packages.
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList()); }
    }

    static String read(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) return "";
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes()); }
    }

    static void unjar(InputStream jar, Path into) throws IOException {
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/versions/") || e.getName().equals("module-info.class")) continue;
            Path f = into.resolve(e.getName());
            Files.createDirectories(f.getParent());
            // Copies just the current entry, since ZipInputStream signals end of stream at each
            // entry's end.
            Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** AAR resources are made for aapt2: rewrite what aapt1 rejects. */
    static void fixForAapt1(Path f) throws IOException {
        String s = Files.readString(f);
        // <id name="x"/> becomes <item type="id" name="x"/> and text-only <macro> elements are
        // deleted. format="enum" or "flags" is cut from attr start tags not closed by "/>": <attr
        // format="enum" name="m"> becomes <attr name="m">.
        String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "")
            .replaceAll("(<attr[^>]*?) format=\"(enum|flags)\"([^>]*[^/]>)", "$1$3");
        if (!t.equals(s)) Files.writeString(f, t);
    }

    /** Removes the attributes that framework-res (API 29) lacks, as aapt names them; false when none was named. */
    static boolean dropUnknownAttributes(String log, List<Path> resDirs) throws IOException {
        boolean any = false;
        // First pass: each named attribute is removed from every XML file under every library res
        // folder, as an <attr> declaration, an android: attribute or a style <item>. The names
        // match \w+, so they need no quoting.
        Matcher d = Pattern.compile("unable to find attribute android:(\\w+)").matcher(log);
        while (d.find()) {
            for (Path dir : resDirs) {
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> s = Files.walk(dir)) {
                    for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                        String a = Files.readString(f);
                        String t = a.replaceAll("<attr name=\"android:" + d.group(1) + "\"\\s*/>", "")
                            .replaceAll("\\sandroid:" + d.group(1) + "=\"[^\"]*\"", "")
                            .replaceAll("<item name=\"android:" + d.group(1) + "\">[^<]*</item>", "");
                        if (!t.equals(a)) { Files.writeString(f, t); any = true; }
                    }
                }
            }
        }
        // Second pass: only the file aapt names is edited, and it may lie under any -S folder, the
        // app's own res included.
        Matcher m = Pattern.compile("(\\S+\\.xml):(\\d+): error: (?:No resource identifier found for attribute '([^']+)'|Error: No resource found that matches the given name: attr '([^']+)')").matcher(log);
        while (m.find()) {
            Path f = Paths.get(m.group(1));
            String attr = m.group(3) != null ? m.group(3) : m.group(4);
            String s = Files.readString(f);
            // Because android: is stripped, 'android:foo' removes android:foo="1", app:foo="1" and
            // <item name="android:foo">1</item> alike; Pattern.quote is used because quoted names
            // are not limited to word characters.
            String a = attr.replaceFirst("^android:", "");
            String t = s.replaceAll("\\s(android|app):" + Pattern.quote(a) + "=\"[^\"]*\"", "")
                .replaceAll("<item name=\"(android:)?" + Pattern.quote(a) + "\">[^<]*</item>", "");
            if (!t.equals(s)) { Files.writeString(f, t); any = true; }
        }
        return any;
    }
}
