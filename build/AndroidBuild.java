// Build step run by Maven (JDK source-file mode): unpacks the AAR dependencies onto the class path,
// links the app's and the libraries' resources with Debian's aapt, checks the committed R.java against
// aapt's ids, writes an R class for each library package, Robolectric's test_config.properties and the
// self-signed certificate of the stand-in servers in stubs/.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    static Path base, target;
    /**
     * Matches a dimen whose value ends in a percent sign. For example, <dimen name="w">50%</dimen>
     * gives group 1 "w" and group 2 "50%". collect uses it to gather the names, and rewrite uses
     * it to turn those entries into fraction items.
     */
    static final Pattern PERCENT = Pattern.compile("<dimen name=\"([^\"]+)\">(-?[0-9.]+%)</dimen>");

    public static void main(String[] args) throws Exception {
        // The three arguments are the project root, the framework jar passed to aapt with -I, and
        // the keystore path; base and target must be set here before any other method runs,
        // because checkCommittedR reads base.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path framework = Paths.get(args[1]);
        Path tls = Paths.get(args[2]);
        Path resRoot = target.resolve("aar-res");
        // unpack only overwrites files and never removes them, so clearing the folder first keeps
        // resources from an AAR that is no longer listed out of the link.
        deleteTree(resRoot);
        Map<String, String> macros = new HashMap<>();
        List<Library> libraries = new ArrayList<>();
        // main AARs come before test AARs, and each scope is sorted by file name. This order
        // decides the -S order, which library's first entry firstOfEachType keeps, and which
        // library gets an R class when two share a package.
        for (String scope : List.of("main", "test")) {
            Path dir = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            try (Stream<Path> aars = Files.list(dir)) {
                for (Path aar : aars.sorted().collect(Collectors.toList())) {
                    // Each library's resources go to a folder named after the AAR file with ".aar"
                    // removed, so foo-1.2.aar lands in aar-res/foo-1.2.
                    libraries.add(unpack(aar, classes, resRoot.resolve(aar.getFileName().toString().replace(".aar", ""))));
                }
            }
        }
        // Library resources are rewritten into a form that aapt v1 reads.
        Set<String> ids = new TreeSet<>(), fractions = new HashSet<>();
        // Every library is collected before any is rewritten. A macro defined in one library can
        // then be expanded in another, and a percent dimen from one library turns into a fraction
        // reference wherever it is used.
        for (Library library : libraries) collect(library.res, macros, ids, fractions);
        for (Library library : libraries) rewrite(library.res, macros, fractions);
        Path idRes = resRoot.resolve("_ids");
        Files.createDirectories(idRes.resolve("values"));
        // Declares each distinct @+id name found in the libraries once, as an id item, in sorted
        // order.
        Files.writeString(idRes.resolve("values/ids.xml"), "<resources>\n" + ids.stream()
            .map(id -> "<item type=\"id\" name=\"" + id + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
        // aapt v1 accepts the app's pinned ids only when every other type has one pinned entry too.
        Map<String, String> firsts = new TreeMap<>();
        // firstOfEachType runs after rewrite. Percent dimens therefore already appear as fraction
        // items and <id> elements as id items, so both types can get a pin.
        for (Library library : libraries) firstOfEachType(library.res, firsts);
        // These types get no pinned entry.
        firsts.keySet().removeAll(Set.of("attr", "bool", "color", "drawable", "plurals", "string", "style", "xml"));
        // Fourteen type bytes are handed out in the sorted order of the remaining types. If firsts
        // holds anim and dimen, anim gets 0x7f020000 and dimen 0x7f060000. More than fourteen
        // types would make next() throw NoSuchElementException.
        Iterator<Integer> free = List.of(0x02, 0x06, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x10, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17).iterator();
        StringBuilder pins = new StringBuilder("<resources>\n");
        firsts.forEach((type, name) -> pins.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>\n", type, name, free.next())));
        Files.writeString(idRes.resolve("values/public.xml"), pins + "</resources>\n");

        Path generated = target.resolve("generated-sources/aapt");
        deleteTree(generated);
        Files.createDirectories(generated);
        // -m writes R.java into package folders under -J. The app's res is passed first, then each
        // library's res, then the generated folder with ids.xml and public.xml.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework.toString(),
            "-J", generated.toString(), "-F", target.resolve("resources.ap_").toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (Library library : libraries) {
            // Only libraries whose AAR had a res folder are passed.
            if (Files.isDirectory(library.res)) command.addAll(List.of("-S", library.res.toString()));
        }
        command.addAll(List.of("-S", idRes.toString()));
        // inheritIO puts aapt's messages into the build output, and a non-zero exit stops the
        // build.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // aapt writes the app's R.java under the manifest package path because of -m. Its values
        // are the reference for both the committed R and the library R classes.
        Map<String, String> values = readR(generated.resolve("net/renvezo/galleryonedrive/R.java"));
        checkCommittedR(values);
        Path rSources = target.resolve("generated-sources/r");
        deleteTree(rSources);
        // The app's package is seeded first, so a library declaring it gets no second R. Among
        // libraries sharing a package, the first in order wins.
        Set<String> packages = new HashSet<>(Set.of("net.renvezo.galleryonedrive"));
        for (Library library : libraries) {
            // A library with no package attribute in its manifest, or with no R.txt, gets no R
            // class.
            if (library.pkg != null && library.rTxt != null && packages.add(library.pkg)) {
                writeLibraryR(library, values, rSources);
            }
        }

        // Written into test-classes under this classpath location, the file tells Robolectric
        // where the manifest, the linked resource package and the app's package are.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=net.renvezo.galleryonedrive\n");

        // The keystore is made only when it is missing, so later builds keep the same key pair.
        // The certificate is RSA 2048, lasts 3650 days and is stored as PKCS12.
        if (!Files.exists(tls)) {
            Files.createDirectories(tls.getParent());
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stubs", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=graph.microsoft.com",
                "-ext", "SAN=dns:graph.microsoft.com,dns:login.microsoftonline.com", "-storetype", "PKCS12",
                "-keystore", tls.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
    }

    static class Library {
        Path res;
        String pkg;
        List<String> rTxt;
    }

    /**
     * Reads one AAR. Class files are written straight into the scope's class folder, resources are
     * copied under out, and the manifest package and the R.txt lines are kept on the returned
     * Library.
     */
    static Library unpack(Path aar, Path classes, Path out) throws IOException {
        Library library = new Library();
        library.res = out.resolve("res");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                // && binds tighter than ||, so this matches classes.jar or any .jar under libs/.
                // Entries are expanded one by one, and a later AAR overwrites a class at the same
                // path.
                if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                        for (ZipEntry item; (item = jar.getNextEntry()) != null; ) {
                            String path = item.getName();
                            // Directory entries are skipped, and so is every META-INF entry except
                            // .kotlin_module files, which are copied with the classes.
                            if (item.isDirectory() || path.startsWith("META-INF/") && !path.endsWith(".kotlin_module")) continue;
                            Path file = classes.resolve(path);
                            Files.createDirectories(file.getParent());
                            // Copying from the ZipInputStream reads only the current entry, up to
                            // its end.
                            Files.copy(jar, file, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (name.startsWith("res/")) {
                    // The second path segment is the resource folder, so
                    // res/values-v31/values-v31.xml gives "values-v31".
                    String folder = name.split("/")[1];
                    // The first -vN qualifier decides. values-v31 (31 > 29) is skipped, while
                    // drawable-v21 and values-night-v8 are kept.
                    Matcher api = Pattern.compile("-v(\\d+)").matcher(folder);
                    // Debian's framework is API 29: folders for newer APIs are left out.
                    if (api.find() && Integer.parseInt(api.group(1)) > 29) continue;
                    Path file = out.resolve(name);
                    Files.createDirectories(file.getParent());
                    try (InputStream input = zip.getInputStream(entry)) {
                        Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (name.equals("AndroidManifest.xml")) {
                    // The first package="..." in the manifest text becomes the library package. If
                    // there is none, pkg stays null.
                    String manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (pkg.find()) library.pkg = pkg.group(1);
                } else if (name.equals("R.txt")) {
                    // Each line looks like "int id foo 0x7f0a0001" and is split into fields in
                    // writeLibraryR.
                    library.rTxt = Arrays.asList(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).split("\n"));
                }
            }
        }
        return library;
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        // Libraries with no resources give an empty list, so callers need no check of their own.
        if (!Files.isDirectory(res)) return List.of();
        try (Stream<Path> files = Files.walk(res)) {
            return files.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static void firstOfEachType(Path res, Map<String, String> firsts) throws IOException {
        // Matches an element's tag and name, with an optional type attribute before or after the
        // name. <item type="id" name="a"/> sets group 2, <item name="x" type="fraction"> sets
        // group 4, and <string name="s"> has neither.
        Pattern entry = Pattern.compile("<(\\w[\\w-]*)\\s+(?:type=\"(\\w+)\"\\s+)?name=\"([^\"]+)\"(?:\\s+type=\"(\\w+)\")?");
        for (Path file : xmlFiles(res)) {
            // The resource type is the folder name up to its first dash: drawable-hdpi gives
            // drawable, and values-v21 gives values.
            String folder = file.getParent().getFileName().toString().split("-")[0];
            if (!folder.equals("values")) {
                // A file resource is named by the file name cut at its first dot, so
                // layout/main.xml records layout → main.
                firsts.putIfAbsent(folder, file.getFileName().toString().replaceAll("\\..*", ""));
                continue;
            }
            for (Matcher m = entry.matcher(Files.readString(file)); m.find(); ) {
                String tag = m.group(1);
                // An item takes its type attribute. Tags ending in "array", such as string-array,
                // count as array, and any other tag is its own type. An item with no type
                // attribute gives null and is skipped.
                String type = tag.equals("item") ? (m.group(2) != null ? m.group(2) : m.group(4))
                    : tag.endsWith("array") ? "array" : tag;
                if (type == null || Set.of("declare-styleable", "public", "eat-comment", "enum", "flag", "skip").contains(type)) continue;
                firsts.putIfAbsent(type, m.group(3));
            }
        }
        // xmlFiles only returns XML, so PNG drawables are walked here to give their folder types a
        // first entry too.
        if (Files.isDirectory(res)) try (Stream<Path> files = Files.walk(res)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".png") || f.toString().endsWith(".9.png")).collect(Collectors.toList())) {
                firsts.putIfAbsent(file.getParent().getFileName().toString().split("-")[0], file.getFileName().toString().replaceAll("\\..*", ""));
            }
        }
    }

    static void collect(Path res, Map<String, String> macros, Set<String> ids, Set<String> fractions) throws IOException {
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        Pattern newId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Path file : xmlFiles(res)) {
            String text = Files.readString(file);
            // One map is shared by all libraries, so a later definition of the same macro name
            // replaces an earlier one.
            for (Matcher m = macro.matcher(text); m.find(); ) macros.put(m.group(1), m.group(2));
            for (Matcher m = newId.matcher(text); m.find(); ) ids.add(m.group(1));
            for (Matcher m = PERCENT.matcher(text); m.find(); ) fractions.add(m.group(1));
        }
    }

    static void rewrite(Path res, Map<String, String> macros, Set<String> fractions) throws IOException {
        for (Path file : xmlFiles(res)) {
            String text = Files.readString(file);
            // Turns <id name="x"/> into an id item. It drops macro definitions and the
            // android:lStar attribute in both its declaration and its uses, and turns percent
            // dimens into fraction items: <dimen name="w">50%</dimen> becomes <item name="w"
            // type="fraction">50%</item>.
            String next = text
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
                .replaceAll(PERCENT.pattern(), "<item name=\"$1\" type=\"fraction\">$2</item>");
            // Removes format from android: attr declarations, whichever attribute comes first.
            // <attr name="android:textSize" format="dimension"/> becomes <attr
            // name="android:textSize"/>.
            next = next.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            // A reference is switched only when a < or a quote follows it. @dimen/w becomes
            // @fraction/w, but @dimen/width is left alone.
            for (String fraction : fractions) next = next.replace("@dimen/" + fraction + "<", "@fraction/" + fraction + "<")
                .replace("@dimen/" + fraction + "\"", "@fraction/" + fraction + "\"");
            Matcher reference = Pattern.compile("@macro/([A-Za-z0-9_]+)").matcher(next);
            // Unknown macro names keep their reference text. quoteReplacement keeps $ or \ in a
            // macro value literal.
            next = reference.replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            // Files are written back only when something changed.
            if (!next.equals(text)) Files.writeString(file, next);
        }
    }

    // type/name -> value as aapt wrote it ("0x7f..." or "{ ... }" for styleable arrays)
    static Map<String, String> readR(Path file) throws IOException {
        Map<String, String> values = new HashMap<>();
        Pattern clazz = Pattern.compile("public static final class (\\w+) \\{");
        Pattern field = Pattern.compile("public static (?:final )?int(\\[\\])? (\\w+)\\s*=\\s*([^;]+);", Pattern.DOTALL);
        String text = Files.readString(file);
        Matcher c = clazz.matcher(text);
        List<Integer> starts = new ArrayList<>();
        List<String> types = new ArrayList<>();
        // Each class region runs from the end of its header to the end of the next header, or to
        // the end of the text. The field pattern never matches a header, so the overlap adds
        // nothing.
        while (c.find()) { starts.add(c.end()); types.add(c.group(1)); }
        for (int i = 0; i < types.size(); i++) {
            int end = i + 1 < types.size() ? starts.get(i + 1) : text.length();
            Matcher f = field.matcher(text.substring(starts.get(i), end));
            while (f.find()) values.put(types.get(i) + "/" + f.group(2), f.group(3).trim().replaceAll("\\s+", " "));
        }
        return values;
    }

    static void checkCommittedR(Map<String, String> values) throws IOException {
        Map<String, String> committed = readR(base.resolve("src/main/java/net/renvezo/galleryonedrive/R.java"));
        List<String> wrong = new ArrayList<>();
        // Only names in the committed file are checked. The comparison ignores case, so 0x7F...
        // equals 0x7f.... A name aapt lacks is compared with "" and listed with "aapt null".
        committed.forEach((key, value) -> {
            if (!value.equalsIgnoreCase(values.getOrDefault(key, ""))) wrong.add(key + " " + value + " aapt " + values.get(key));
        });
        // All mismatches are gathered first so that one failure reports them all.
        if (!wrong.isEmpty()) throw new IllegalStateException("R.java differs from aapt: " + wrong);
    }

    static void writeLibraryR(Library library, Map<String, String> values, Path out) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : library.rTxt) {
            // The limit of 4 keeps an array's whole "{ ... }" in the last part. Lines with fewer
            // than four fields, such as blank ones, are skipped.
            String[] parts = line.trim().split(" ", 4);
            if (parts.length < 4) continue;
            String type = parts[1], name = parts[2];
            String value = values.get(type + "/" + name);
            // A styleable index named Foo_android_lStar is looked up as Foo_lStar, since rewrite
            // removed the android:lStar attr.
            if (value == null && type.equals("styleable")) value = values.get(type + "/" + name.replace("_android_lStar", "_lStar"));
            // A dimen that rewrite turned into a fraction is found under fraction/: "int dimen w
            // ..." takes aapt's fraction/w value.
            if (value == null && type.equals("dimen")) value = values.get("fraction/" + name);
            // Names aapt did not produce get 0, or an empty array for int[] lines.
            if (value == null) value = parts[0].equals("int[]") ? "{ }" : "0";
            String declaration = parts[0].equals("int[]") ? "int[] " + name + " = new int[] " + value : "int " + name + " = " + value;
            classes.computeIfAbsent(type, t -> new StringBuilder())
                .append("        public static ").append(declaration).append(";\n");
        }
        // The TreeMap emits the inner classes in type order. Fields are public static without
        // final.
        StringBuilder source = new StringBuilder("package " + library.pkg + ";\n\npublic final class R {\n");
        classes.forEach((type, fields) -> source.append("    public static final class ").append(type).append(" {\n")
            .append(fields).append("    }\n"));
        source.append("}\n");
        Path file = out.resolve(library.pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, source);
    }

    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            // In reverse order a child path sorts before its parent, so each directory is already
            // empty when it is deleted.
            for (Path path : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(path);
        }
    }
}
