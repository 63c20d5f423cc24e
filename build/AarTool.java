// Build step run at generate-sources (java build/AarTool.java <target> <framework-res.apk>).
// Maven can neither unpack AARs nor put them on a class path, so this puts each AAR's classes into
// target/classes (test-only AARs into target/test-classes), runs Debian's aapt over the app's res/
// and every AAR's res/ into one R set and a resource apk, compiles R, and writes Robolectric's
// test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class AarTool {
    public static void main(String[] args) throws Exception {
        // The first argument is the target directory, and its parent is the project root under
        // which src/main is resolved.
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path base = target.getParent();
        String frameworkRes = args[1];
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        // list returns the AARs sorted by path, so the stamp and the order of the unpacked classes
        // and res dirs stay the same from run to run.
        List<Path> mainAars = list(target.resolve("aars/main"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // A test AAR whose file name matches a main AAR is dropped, so a library named on both
        // lists is unpacked only into classes.
        List<Path> testAars = list(target.resolve("aars/test")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");

        // The stamp joins the main AAR names, the test AAR paths, the newest time under the app's
        // res, and the manifest's time. Adding an AAR or touching one resource changes it.
        String stamp = mainNames + "|" + testAars + "|" + newest(appRes) + "|" + Files.getLastModifiedTime(manifest);
        Path stampFile = target.resolve("aars/.stamp");
        // The step is skipped only when the stamp matches and the app's R.class still exists, so a
        // cleaned classes directory forces a full run.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(classes.resolve("com/norviro/app/R.class"))) {
            return;
        }

        Path resRoot = target.resolve("aar-res");
        // Cleared first so res from an AAR no longer listed can't reach aapt.
        deleteTree(resRoot);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : mainAars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // Classes are copied whether or not the AAR has res; only an AAR with res adds a -S
            // directory and its package.
            if (unpack(aar, classes, resRoot.resolve(name))) {
                resDirs.add(resRoot.resolve(name).resolve("res").toString());
                packages.add(packageOf(aar));
            }
        }
        // A null resOut makes unpack copy only classes, so a test AAR's res never reaches aapt.
        for (Path aar : testAars) unpack(aar, testClasses, null);

        Path rSrc = target.resolve("r-src");
        // Cleared so R sources left from an earlier package set are not compiled again.
        deleteTree(rSrc);
        Files.createDirectories(rSrc);
        // -m writes R under package directories in -J, and --auto-add-overlay lets later -S
        // directories add resources the app's res lacks. For aapt the leftmost -S wins on a clash,
        // so the app's res goes first.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", rSrc.toString(), "-M", manifest.toString(), "-I", frameworkRes,
                "-F", target.resolve("resources.ap_").toString(), "-S", appRes.toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // aapt already writes R for the manifest's own package. --extra-packages writes one more R
        // with the same ids for each library package, which that library's classes reference.
        packages.remove("com.norviro.app");
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        // The output goes to the build log. A failure throws before the stamp is written, so the
        // next run tries again.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<String> rFiles;
        try (Stream<Path> s = Files.walk(rSrc)) {
            rFiles = s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The R classes go into classes next to the unpacked AAR classes.
        List<String> javacArgs = new ArrayList<>(List.of("--release", "17", "-nowarn", "-d", classes.toString()));
        javacArgs.addAll(rFiles);
        if (javac.run(null, null, null, javacArgs.toArray(new String[0])) != 0) throw new IllegalStateException("javac R failed");

        // Robolectric reads this file from the test class path at com/android/tools. It points at
        // the app's own manifest, res and assets and at the apk aapt just built.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_merged_resources=" + appRes + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.norviro.app\n");
        // Written last, so a failure at any earlier step leaves the old stamp and the next run
        // redoes everything.
        Files.writeString(stampFile, stamp);
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory counts as having no AARs.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static long newest(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // The newest last-modified time of any file or directory under the tree, itself
            // included. Editing one drawable raises this maximum and changes the stamp.
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    /** Unzips classes.jar and libs/*.jar into out; extracts res/ (mended for aapt1) into resOut. True when it has res. */
    static boolean unpack(Path aar, Path out, Path resOut) throws IOException {
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/ are expanded entry by entry.
                // REPLACE_EXISTING lets a class from a later AAR overwrite one with the same path.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            // Jar manifests and multi-release entries are skipped, so they neither
                            // overwrite each other nor land in the class tree.
                            if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF") || cn.startsWith("META-INF/versions/")) continue;
                            Path dest = out.resolve(cn);
                            Files.createDirectories(dest.getParent());
                            // Copies only up to the end of the current jar entry.
                            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (resOut != null && n.startsWith("res/")) {
                    hasRes = true;
                    Path dest = resOut.resolve(n);
                    Files.createDirectories(dest.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML is mended, as UTF-8 text; every other res file is copied byte for
                    // byte.
                    if (n.endsWith(".xml")) data = mend(new String(data, "UTF-8")).getBytes("UTF-8");
                    Files.write(dest, data);
                }
            }
        }
        return hasRes;
    }

    /** aapt1 rejects <id name="x"/> and knows no android:lStar (API 31). */
    static String mend(String xml) {
        // For example, <id name="foo"/> becomes <item name="foo" type="id"/>. Style items that set
        // android:lStar are dropped. Both spellings of the android:lStar attr declaration become a
        // local float attr named android_lStar.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                .replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>")
                .replace("<attr name=\"android:lStar\" />", "<attr format=\"float\" name=\"android_lStar\"/>");
    }

    static String packageOf(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            // Takes the first package attribute in the AAR's manifest text, or null when none
            // matches.
            String m = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
            java.util.regex.Matcher x = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
            return x.find() ? x.group(1) : null;
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
