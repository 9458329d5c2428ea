/*
 * Builds the Android side of the test setup in one fixed pass through main, which sets the shared
 * static paths (base, target, work) before any helper runs, since every helper resolves its files
 * from them. It first compiles the JNI library, then lists the main and test AARs and compares a
 * SHA-256 stamp of all inputs with the one saved by the last full run; if they match it only
 * prunes and stops. Otherwise it unpacks the AARs, merges the manifests, collects assets, runs
 * aapt, writes and compiles the R classes, and writes the keep lists and test config. The written
 * map gathers every file this step puts into target/classes and target/test-classes, and prune
 * later deletes whatever those keep lists leave out.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
 * puts the classes of each AAR onto the class paths, filters the AARs' resources so that Debian's
 * aapt v1 links them, merges the manifests, runs aapt (R classes and the resource APK that Robolectric
 * reads), compiles the R classes and writes Robolectric's test_config.properties; compiles the native part
 * of com.renvevex.libyuv.ImageTransform (src/main/jni, over Debian's libyuv) for this JVM into
 * target/native/libyuv.so, the library "yuv" that the tests load (surefire's java.library.path).
 * Usage: java tools/AndroidBuild.java <project dir> <applicationId> [<build dir>, default <project dir>/target]
 */
public class AndroidBuild {
    /**
     * aapt links against this APK through -I, so app and library resources can refer to the
     * framework's attributes and styles.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Used for the main R class (--custom-package), as the prefix of ".Foo" names in qualify, and
     * in test_config; applicationId only replaces the manifest's package attribute and
     * ${applicationId}.
     */
    static final String APP_PACKAGE = "com.renvevex.lime";
    /** R classes the code imports; they get every resource, with the app's ids. */
    static final List<String> OWN_PACKAGES = List.of("com.renvevex.lime.hlsdk", "com.renvevex.lime.hlsdk.core.ui",
            "com.talsatra.baseclient", "com.talsatra.fieldbitcommon", "com.renvevex.libballyhooj");
    /**
     * Both namespaces are read with getAttributeNS, which only works because mergeManifests makes
     * its parser namespace-aware.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    /**
     * Set once at the top of main; every helper reads them, so none can run before main has filled
     * them in.
     */
    static Path base, target, work;
    static String applicationId;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        applicationId = args[1];
        // Without a third argument the build dir is <project dir>/target, and all intermediate
        // files go under target/android.
        target = args.length > 2 ? Paths.get(args[2]).toAbsolutePath() : base.resolve("target");
        work = target.resolve("android");
        // This runs before the stamp check, so the native library is rebuilt on every run, even
        // when the resources are up to date.
        compileNative();
        List<Path> mainAars = list(work.resolve("aars/main"), ".aar");
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // AARs are matched by file name only, so an AAR listed in both folders counts as a main
        // AAR and is unpacked just once.
        List<Path> testAars = list(work.resolve("aars/all"), ".aar").stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        String stamp = hash(mainAars, testAars);
        Path stampFile = work.resolve("stamp");
        // Both the stamp and R.class must be present; if target/classes was wiped while
        // target/android survived, the missing R.class forces a full rebuild.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(target.resolve("classes/com/renvevex/lime/R.class"))) {
            // Even on the fast path, prune uses the keep lists from the last full run and deletes
            // stale compiled classes.
            prune();
            System.out.println("[android] up to date");
            return;
        }
        List<Aar> aars = new ArrayList<>();
        for (Path p : mainAars) aars.add(unpack(p, target.resolve("classes")));
        // Test AARs only add classes to test-classes; their returned Aar is dropped, so their
        // manifests, assets and resources are not used.
        for (Path p : testAars) unpack(p, target.resolve("test-classes"));

        Path manifest = mergeManifests(aars);
        Path assets = work.resolve("assets");
        // The assets folder is rebuilt from scratch. The app's assets are copied first and then
        // each AAR's in order, and REPLACE_EXISTING lets a later file with the same relative path
        // replace an earlier one.
        deleteTree(assets);
        Files.createDirectories(assets);
        copyTree(base.resolve("src/main/assets"), assets);
        for (Aar a : aars) copyTree(a.dir.resolve("assets"), assets);

        Path gen = work.resolve("gen");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--custom-package", APP_PACKAGE, "-M", manifest.toString(), "-I", FRAMEWORK));
        if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (Aar a : aars) if (a.res != null) cmd.addAll(List.of("-S", a.res.toString()));
        // ThemeManager's branded styles T_<rrggbb>: the app's theme with each colour of its 15-step subset as primary
        StringBuilder styles = new StringBuilder("<resources>\n");
        // Each channel takes 18 steps of 15 (0, 15, ... 255), giving 5832 styles. c/324 is the red
        // index, c/18%18 the green and c%18 the blue; for example c=19 gives T_000f0f and c=5831
        // gives T_ffffff.
        for (int c = 0; c < 18 * 18 * 18; c++) {
            String rgb = String.format("%02x%02x%02x", c / 324 * 15, c / 18 % 18 * 15, c % 18 * 15);
            styles.append("<style name=\"T_" + rgb + "\" parent=\"AppTheme\"><item name=\"colorPrimary\">#" + rgb + "</item></style>\n");
        }
        Files.createDirectories(work.resolve("themes/values"));
        // The styles go into a res folder of their own under work, which is added as one more -S.
        Files.writeString(work.resolve("themes/values/themes.xml"), styles + "</resources>\n");
        cmd.addAll(List.of("-S", work.resolve("themes").toString()));
        // --output-text-symbols writes gen/R.txt, which the next step reads. --extra-packages
        // makes aapt also write R classes for OWN_PACKAGES, with the same ids as the app.
        cmd.addAll(List.of("-A", assets.toString(), "-J", gen.toString(), "--output-text-symbols", gen.toString(),
                "-F", work.resolve("resources.ap_").toString(), "--extra-packages", String.join(":", OWN_PACKAGES)));
        // run throws if aapt fails. That happens before the stamp is written, so the next run
        // tries again in full.
        run(cmd);

        // each AAR's R class holds its own symbols (its R.txt), with the ids of the app
        Map<String, String> ids = new HashMap<>();
        List<String> appSymbols = Files.readAllLines(gen.resolve("R.txt"));
        for (String line : appSymbols) {
            // An R.txt line is "type class name value". A limit of 4 keeps an int[] value such as
            // "{ 0x7f040001, 0x7f040002 }" whole, despite its spaces. For example, "int string
            // app_name 0x7f0b0001" is stored under the key "string app_name".
            String[] f = line.split(" ", 4);
            ids.put(f[1] + " " + f[2], line);
        }
        Set<String> inSource = new HashSet<>();
        try (Stream<Path> s = Files.walk(base.resolve("src/main/java"))) {
            s.filter(p -> p.getFileName().toString().equals("R.java"))
                    .forEach(p -> inSource.add(base.resolve("src/main/java").relativize(p.getParent()).toString().replace('/', '.')));
        }
        Map<String, Set<String>> symbolsByPackage = new TreeMap<>();
        for (Aar a : aars) {
            Path rtxt = a.dir.resolve("R.txt");
            // No R is generated for an AAR without a package or R.txt, for a package that already
            // has an R.java in the sources, or for the app package, whose R aapt has already
            // written.
            if (a.pkg == null || !Files.exists(rtxt) || inSource.contains(a.pkg) || a.pkg.equals(APP_PACKAGE)) continue;
            Set<String> keys = symbolsByPackage.computeIfAbsent(a.pkg, k -> new LinkedHashSet<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                // A symbol is kept only if the app's R.txt has it too, so the library's own ids
                // are never used; short lines (under 4 fields) are skipped.
                if (f.length == 4 && ids.containsKey(f[1] + " " + f[2])) keys.add(f[1] + " " + f[2]);
            }
        }
        for (Map.Entry<String, Set<String>> e : symbolsByPackage.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            // ids::get maps each kept key back to the app's full R.txt line, so the R class
            // carries the app's ids.
            writeR(gen, e.getKey(), e.getValue().stream().map(ids::get).collect(Collectors.toList()));
        }
        Path rClasses = work.resolve("r-classes");
        deleteTree(rClasses);
        // This compiles every .java under gen: the R files aapt wrote and the ones writeR added.
        compile(gen, rClasses);
        // These are recorded as written so that prune keeps the copies in target/classes.
        for (Path p : list(rClasses, ".class")) written.get("classes").add(rClasses.relativize(p).toString());
        copyTree(rClasses, target.resolve("classes"));
        // The keep lists are written only on a full run, and the fast path's prune reads them from
        // then on.
        for (String dir : written.keySet()) Files.write(work.resolve("keep-" + dir + ".txt"), written.get(dir));
        // Because this runs before the compilers, prune deletes every other file in classes and
        // test-classes, including classes compiled by an earlier build, which are then compiled
        // again.
        prune();

        // This is written after prune, which is why prune has to keep this path by name: it is
        // never added to written.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + manifest + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        // The stamp is saved last, so a failure at any earlier step leaves the old stamp and
        // forces the next run to redo everything.
        Files.writeString(stampFile, stamp);
        // The +1 counts APP_PACKAGE alongside OWN_PACKAGES.
        System.out.println("[android] " + aars.size() + " AARs, R for " + (OWN_PACKAGES.size() + 1) + " own and "
                + symbolsByPackage.size() + " library packages");
    }

    /** Files this step wrote into target/classes and target/test-classes; the compilers own the rest. */
    static final Map<String, Set<String>> written = Map.of("classes", new HashSet<>(), "test-classes", new HashSet<>());

    /** Deletes compiled classes of a previous build (so a file moved out of the sources leaves no class behind). */
    static void prune() throws IOException {
        // A folder is only pruned if it exists and a keep list from a full run exists for it;
        // otherwise it is left alone.
        for (String dir : written.keySet()) {
            Path keepFile = work.resolve("keep-" + dir + ".txt");
            Path root = target.resolve(dir);
            if (!Files.exists(keepFile) || !Files.isDirectory(root)) continue;
            Set<String> keep = new HashSet<>(Files.readAllLines(keepFile));
            keep.add("com/android/tools/test_config.properties");
            // Only regular files are deleted, so empty folders remain. The relative path is
            // compared with zip entry names, which use '/', and so match on a system that also
            // uses '/'.
            for (Path p : list(root, "")) if (!keep.contains(root.relativize(p).toString())) Files.delete(p);
        }
    }

    /**
     * dir is the unzipped copy, res is the filtered resource copy (null when the AAR has no
     * resource files), and pkg is the manifest's package (null if none is found).
     */
    static class Aar {
        Path dir, res;
        String pkg;
    }

    /** Unzips an AAR; its classes.jar and libs/*.jar go into classesDir. */
    static Aar unpack(Path aarFile, Path classesDir) throws IOException {
        String name = aarFile.getFileName().toString().replaceAll("\\.aar$", "");
        Aar a = new Aar();
        a.dir = work.resolve("aar/" + name);
        // The old unzipped copy is removed first, so no file from an earlier version of the AAR is
        // left behind.
        deleteTree(a.dir);
        unzip(Files.newInputStream(aarFile), a.dir, new HashSet<>(), n -> true);
        Files.createDirectories(classesDir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(a.dir.resolve("classes.jar"))) jars.add(a.dir.resolve("classes.jar"));
        jars.addAll(list(a.dir.resolve("libs"), ".jar"));
        // classesDir must end in "classes" or "test-classes", the only two keys of written.
        Set<String> out = written.get(classesDir.getFileName().toString());
        for (Path jar : jars) {
            unzip(Files.newInputStream(jar), classesDir, out,
                    n -> !n.startsWith("META-INF/") || n.endsWith(".kotlin_module") || n.startsWith("META-INF/services/"));
        }
        Path mf = a.dir.resolve("AndroidManifest.xml");
        if (Files.exists(mf)) {
            // The package is taken from the first package="..." in the file, found by a regex and
            // not by XML parsing.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(mf));
            if (m.find()) a.pkg = m.group(1);
        }
        Path res = a.dir.resolve("res");
        // If the res folder exists but is empty, a.res stays null, and the AAR adds no -S to the
        // aapt call.
        if (Files.isDirectory(res) && !list(res, "").isEmpty()) {
            a.res = work.resolve("aar-res/" + name);
            deleteTree(a.res);
            filterRes(res, a.res);
        }
        return a;
    }

    /**
     * This matches a trailing API qualifier in a folder name: "values-v31" gives 31, while
     * "values-night" does not match.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");

    /** Copies AAR resources with the text filters that aapt v1 and the API-29 framework need. */
    static void filterRes(Path from, Path to) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(from)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : files) {
            if (!f.toString().endsWith(".xml") || !f.getParent().getFileName().toString().startsWith("values")) continue;
            // Macros are collected from every values* XML file of this AAR only, and a later
            // definition with the same name replaces an earlier one.
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String dir = f.getParent().getFileName().toString();
            Matcher v = VERSION_QUALIFIER.matcher(dir);
            // Folders for API 30 and up are left out, so "values-v30" is dropped while
            // "values-v29" and "drawable-v21" are kept.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
            Path out = to.resolve(from.relativize(f).toString());
            Files.createDirectories(out.getParent());
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String text = Files.readString(f);
            // Up to five passes resolve macros that refer to other macros. An unknown macro is put
            // back unchanged, so text that still holds one goes through all five passes and keeps
            // it.
            for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                text = sb.toString();
            }
            if (dir.startsWith("values")) {
                text = text.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
                // For example, <dimen name="x">50%</dimen> becomes <item type="dimen"
                // format="fraction" name="x">50%</item>.
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                text = text.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            } else {
                // In layouts and other non-values XML, "@id/ becomes "@+id/, so an id that is only
                // referenced gets defined.
                text = text.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(out, text);
        }
    }

    /** The app's manifest with each AAR's components, permissions and meta-data, ${applicationId} filled in. */
    static Path mergeManifests(List<Aar> aars) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getAttributeNS would not find android:name or tools:node.
        f.setNamespaceAware(true);
        DocumentBuilder b = f.newDocumentBuilder();
        Document app = b.parse(base.resolve("src/main/AndroidManifest.xml").toFile());
        Element root = app.getDocumentElement();
        // The app manifest must have an <application> element; only the first one is used.
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> names = new HashSet<>();
        for (Element e : children(root)) names.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
        // The keys are seeded with the app's own elements, so an AAR element with the same tag and
        // android:name is merged into the app's element instead of being added again.
        for (Element e : children(application)) names.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
        for (Aar a : aars) {
            Path mf = a.dir.resolve("AndroidManifest.xml");
            if (!Files.exists(mf)) continue;
            Element lib = b.parse(mf.toFile()).getDocumentElement();
            for (Element e : children(lib)) {
                if (e.getTagName().equals("application")) {
                    for (Element c : children(e)) add(app, application, c, names);
                } else if (e.getTagName().startsWith("uses-permission") || e.getTagName().equals("permission")) {
                    add(app, root, e, names);
                }
            }
        }
        // An app element marked remove has already blocked any AAR element with its key (add found
        // the key taken), so removing it here leaves neither one.
        removeMarked(root);
        // as on a device: the package is the applicationId; ".Foo" names stay in the app's namespace
        qualify(root);
        // This is set after qualify, so ".Foo" names are expanded with APP_PACKAGE, not with
        // applicationId.
        root.setAttribute("package", applicationId);
        Path out = work.resolve("AndroidManifest.xml");
        Files.createDirectories(out.getParent());
        Transformer t = TransformerFactory.newInstance().newTransformer();
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(app), new StreamResult(w));
        // The placeholder is replaced as plain text anywhere in the serialized manifest, in
        // attributes and text alike.
        Files.writeString(out, w.toString().replace("${applicationId}", applicationId));
        return out;
    }

    static void add(Document app, Element parent, Element e, Set<String> names) {
        String name = e.getAttributeNS(ANDROID_NS, "name");
        String key = e.getTagName() + ":" + name;
        // An AAR element that marks itself tools:node="remove" is skipped whole.
        if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) return;
        if (names.add(key)) {
            // The first element with a given tag and name is imported deeply, with all its
            // children.
            parent.appendChild(app.importNode(e, true));
            return;
        }
        // the same component in several AARs: its meta-data (e.g. Firebase's component registrars) add up
        for (Element same : children(parent)) {
            if (!same.getTagName().equals(e.getTagName()) || !same.getAttributeNS(ANDROID_NS, "name").equals(name)) continue;
            Set<String> have = new HashSet<>();
            for (Element c : children(same)) have.add(c.getTagName() + ":" + c.getAttributeNS(ANDROID_NS, "name"));
            // Later copies only add meta-data children whose names are not there yet; their other
            // children are dropped.
            for (Element c : children(e)) {
                if (c.getTagName().equals("meta-data") && have.add("meta-data:" + c.getAttributeNS(ANDROID_NS, "name"))) {
                    same.appendChild(app.importNode(c, true));
                }
            }
        }
    }

    /** Drops the app's elements marked tools:node="remove" (they keep an AAR's element of that name out). */
    static void removeMarked(Element e) {
        for (Element c : children(e)) {
            // children returns a snapshot, so removing from the live DOM while looping is fine; a
            // removed element's subtree is not visited.
            if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) e.removeChild(c);
            else removeMarked(c);
        }
    }

    static void qualify(Element e) {
        for (Element c : children(e)) {
            String name = c.getAttributeNS(ANDROID_NS, "name");
            // meta-data is skipped because its name is a key, not a class name. For example,
            // ".MainActivity" becomes "com.renvevex.lime.MainActivity", and setting the same
            // namespace and local name replaces the old attribute.
            if (name.startsWith(".") && !c.getTagName().equals("meta-data")) c.setAttributeNS(ANDROID_NS, "android:name", APP_PACKAGE + name);
            qualify(c);
        }
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // The list holds only element children, with text and comment nodes skipped, copied so
        // callers can change the tree while looping over it.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
        return out;
    }

    static void writeR(Path gen, String pkg, List<String> lines) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            // For example, "int[] styleable Foo { 0x7f040001, 0x7f040002 }" becomes an int[] field
            // whose initializer is that brace list.
            String decl = f[0].equals("int[]")
                    ? "    public static final int[] " + f[2] + " = " + f[3] + ";\n"
                    : "    public static final int " + f[2] + " = " + f[3] + ";\n";
            // The TreeMap groups lines by type into nested classes in alphabetical order; within a
            // type, lines keep the order of the set.
            classes.computeIfAbsent(f[1], k -> new StringBuilder()).append("  ").append(decl);
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        classes.forEach((k, v) -> src.append("  public static final class ").append(k).append(" {\n").append(v).append("  }\n"));
        src.append("}\n");
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src.toString());
    }

    static void compile(Path srcDir, Path classes) throws IOException {
        List<File> sources;
        try (Stream<Path> s = Files.walk(srcDir)) {
            sources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        }
        // This needs a JDK, since getSystemJavaCompiler returns null on a runtime without javac;
        // passing null for the diagnostic listener sends errors to System.err.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "-encoding", "UTF-8"),
                    null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("R classes did not compile");
        }
    }

    /** The JNI library "yuv", linked against Debian's libyuv.so.0, with the JDK's headers from java.home. */
    static void compileNative() throws Exception {
        // jni.h comes from java.home/include and jni_md.h from its linux subfolder, so this needs
        // a JDK on Linux.
        Path include = Paths.get(System.getProperty("java.home"), "include");
        Path out = target.resolve("native/libyuv.so");
        Files.createDirectories(out.getParent());
        List<String> cmd = new ArrayList<>(List.of("gcc", "-shared", "-fPIC", "-O2", "-Wall", "-I" + include,
                "-I" + include.resolve("linux"), "-o", out.toString()));
        // If src/main/jni holds no .c file, gcc gets no input and run throws.
        for (Path c : list(base.resolve("src/main/jni"), ".c")) cmd.add(c.toString());
        // -lyuv comes after the sources so the linker resolves their references. -z defs turns any
        // unresolved symbol into a link error, instead of a failure when the library is loaded.
        cmd.addAll(List.of("-lyuv", "-Wl,-z,defs"));
        run(cmd);
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe; it is
        // printed only when the command fails.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException(cmd.get(0) + " failed");
        }
    }

    static String hash(List<Path> mainAars, List<Path> testAars) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        List<Path> inputs = new ArrayList<>(mainAars);
        inputs.addAll(testAars);
        inputs.add(base.resolve("src/main/AndroidManifest.xml"));
        inputs.add(base.resolve("tools/AndroidBuild.java"));
        for (String dir : List.of("src/main/res", "src/main/assets")) inputs.addAll(list(base.resolve(dir), ""));
        // Each input adds its path and, if it exists, its bytes. A missing file adds only its
        // path, so creating it later changes the stamp. The list calls return sorted paths, which
        // keeps the order stable between runs.
        for (Path p : inputs) {
            md.update(p.toString().getBytes(StandardCharsets.UTF_8));
            if (Files.exists(p)) md.update(Files.readAllBytes(p));
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /** Files under dir (recursively) whose names end with suffix, sorted. */
    static List<Path> list(Path dir, String suffix) throws IOException {
        // A missing folder gives an empty, modifiable list, and the suffix "" matches every file.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    static void unzip(InputStream in, Path to, Set<String> written, java.util.function.Predicate<String> keep)
            throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path out = to.resolve(e.getName()).normalize();
                // After normalize, an entry whose path leads outside the target folder (through
                // "..") is skipped without a message.
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads only up to the end of the current entry. A later jar holding
                // the same entry name overwrites the earlier file.
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
                // The name is recorded as it appears in the zip, with '/' separators, which is how
                // prune compares it.
                written.add(e.getName());
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        // A missing source folder copies nothing; existing files at the target are overwritten.
        for (Path p : list(from, "")) {
            Path out = to.resolve(from.relativize(p).toString());
            Files.createDirectories(out.getParent());
            Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order lists children before their parent folders, so each folder is empty by
            // the time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
