/*
 * Runs as a Maven goal that turns the app's and the AAR libraries' resources into a resource APK
 * and generated Java sources, then tells Maven and Robolectric where they are. execute takes the
 * AAR modules stored in the project context under LibrariesMojo.CONTEXT_KEY, builds the ordered
 * res and assets lists and hashes them with the build settings. Only when that hash differs from
 * the stored stamp, or an output is absent, does link run aapt and regenerate the R and
 * BuildConfig sources. The source root, test config and test resource directory are registered on
 * every run, so later compile and test goals find them even when linking was skipped.
 */
package com.galdarix.build;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.*;
import org.apache.maven.project.MavenProject;

/**
 * Links the app's resources and those of every library AAR into one resource APK with aapt v1, writes R.java for the
 * app package (aapt) and for every library package (from the library's R.txt, values from the final table, as the
 * Android Gradle plugin does), BuildConfig.BUILD_TYPE, and Robolectric's com/android/tools/test_config.properties.
 */
@Mojo(name = "resources", defaultPhase = LifecyclePhase.GENERATE_SOURCES, threadSafe = true)
public class ResourcesMojo extends AbstractMojo {
    /**
     * Matches one R.txt line such as "int string app_name 0x7f0b0001". Group 1 is the Java type
     * (int or int[]), group 2 the resource type, group 3 the symbol name, and group 4 the rest of
     * the line as the value, which for an int[] is a brace list.
     */
    private static final Pattern R_LINE = Pattern.compile("^(int|int\\[\\]) (\\w+) (\\w+) (.*)$");

    @Parameter(defaultValue = "${project.basedir}/src/main/AndroidManifest.xml") private File manifest;
    @Parameter(defaultValue = "${project.basedir}/src/main/res") private File resourceDirectory;
    @Parameter(defaultValue = "${project.basedir}/src/main/assets") private File assetsDirectory;
    /** aapt v1 (Debian package "aapt"). */
    @Parameter(property = "android.aapt", defaultValue = "aapt") private String aapt;
    /** Debian package "android-framework-res". */
    @Parameter(property = "android.frameworkRes", defaultValue = "/usr/share/android-framework-res/framework-res.apk") private File frameworkRes;
    /**
     * Both SDK levels go into a uses-sdk element injected into the merged manifest and into the
     * fingerprint, so changing either forces a relink.
     */
    @Parameter(defaultValue = "24") private int minSdkVersion;
    @Parameter(defaultValue = "34") private int targetSdkVersion;
    /** File extensions aapt stores uncompressed (aapt -0). */
    @Parameter private List<String> noCompress = new ArrayList<>();
    /**
     * Holds resources.ap_, the merged manifest, the fingerprint stamp, aapt.log, aapt's R.txt and
     * the filtered res copies.
     */
    @Parameter(defaultValue = "${project.build.directory}/android") private File workDirectory;
    /**
     * link deletes this whole tree before each aapt run, so any other file placed here is lost.
     */
    @Parameter(defaultValue = "${project.build.directory}/generated-sources/android") private File generatedSources;
    @Parameter(defaultValue = "${project.build.directory}/generated-test-resources/android") private File generatedTestResources;
    @Parameter(defaultValue = "${project}", readonly = true) private MavenProject project;

    @Override
    @SuppressWarnings("unchecked")
    public void execute() throws MojoExecutionException {
        try {
            List<Module> libs = new ArrayList<>();
            // Only modules with aar set take part. A missing context value counts as no libraries,
            // and then only the app's own res and assets are linked.
            for (Module l : (List<Module>) Objects.requireNonNullElse(project.getContextValue(LibrariesMojo.CONTEXT_KEY), List.of()))
                if (l.aar) libs.add(l);
            // Checked before anything runs, so a missing framework gives the install hint instead
            // of an aapt error.
            if (!frameworkRes.isFile()) throw new MojoExecutionException(frameworkRes + " is missing: apt-get install -y aapt android-framework-res");
            String appPackage = Module.manifestPackage(manifest);

            List<Path> resInputs = new ArrayList<>(List.of(resourceDirectory.toPath())); // first wins: the app overrides the libraries
            List<String> assets = new ArrayList<>(List.of(assetsDirectory.getAbsolutePath()));
            for (Module l : libs) {
                // Libraries are appended in the context list's order, so that order sets their
                // priority after the app.
                if (l.hasRes()) resInputs.add(l.res().toPath());
                if (new File(l.dir, "assets").isDirectory()) assets.add(new File(l.dir, "assets").getAbsolutePath());
            }
            File apk = new File(workDirectory, "resources.ap_"), mergedManifest = new File(workDirectory, "AndroidManifest.xml");
            File stampFile = new File(workDirectory, "resources.fingerprint");
            String stamp = fingerprint(resInputs, assets, libs);
            // The skip needs all three: the APK, the generated-sources directory and a stamp equal
            // to the new fingerprint. If any one is missing, link runs.
            if (apk.isFile() && generatedSources.isDirectory() && stampFile.isFile() && Files.readString(stampFile.toPath()).equals(stamp)) {
                getLog().info("Android resources are up to date (" + resInputs.size() + " res dirs)");
            } else {
                link(appPackage, libs, resInputs, assets, apk, mergedManifest);
                // The stamp is written only after link returns normally, so after a failed aapt
                // run the stamp still differs and the next build relinks.
                Files.writeString(stampFile.toPath(), stamp);
            }
            // This runs on both paths, so compilation sees R and BuildConfig even when linking was
            // skipped.
            project.addCompileSourceRoot(generatedSources.getAbsolutePath());

            Properties p = new Properties();
            p.setProperty("android_merged_manifest", mergedManifest.getAbsolutePath());
            p.setProperty("android_resource_apk", apk.getAbsolutePath());
            p.setProperty("android_custom_package", appPackage);
            File cfg = new File(generatedTestResources, "com/android/tools/test_config.properties");
            cfg.getParentFile().mkdirs();
            // Properties.store escapes characters outside Latin-1, so this encoding matches what
            // Properties.load reads from a stream.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(cfg), StandardCharsets.ISO_8859_1)) {
                p.store(w, "Robolectric: written by android-build-maven-plugin");
            }
            Resource r = new Resource();
            r.setDirectory(generatedTestResources.getAbsolutePath());
            project.addTestResource(r);
        } catch (MojoExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new MojoExecutionException("Android resources failed: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the merged manifest, filters the res directories, runs aapt to produce the APK, the
     * app R.java and R.txt, then writes an R class per library package and a BuildConfig into
     * generatedSources.
     */
    private void link(String appPackage, List<Module> libs, List<Path> resInputs, List<String> assets, File apk, File mergedManifest) throws Exception {
        workDirectory.mkdirs();
        // String.replace is literal, so "${applicationId}" needs no escaping. The regex captures
        // only the first opening manifest tag, and "$1" puts it back with uses-sdk right after it.
        String xml = Files.readString(manifest.toPath()).replace("${applicationId}", appPackage)
                .replaceFirst("(<manifest\\b[^>]*>)", "$1\n    <uses-sdk android:minSdkVersion=\"" + minSdkVersion
                        + "\" android:targetSdkVersion=\"" + targetSdkVersion + "\" />");
        Files.writeString(mergedManifest.toPath(), xml);

        ResourceFilter filter = new ResourceFilter(aapt, frameworkRes.toPath());
        // aapt receives the filtered copies below as its -S inputs, not resInputs itself.
        List<Path> filtered = filter.filter(resInputs, workDirectory.toPath().resolve("res"));

        // Clearing first means the R classes of libraries that are gone by the next link do not
        // linger.
        Module.deleteTree(generatedSources.toPath());
        generatedSources.mkdirs();
        // -m makes package directories under -J, --auto-add-overlay accepts resources that exist
        // only in later -S directories, and --output-text-symbols writes the R.txt that is read
        // below.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", mergedManifest.getPath(), "-I", frameworkRes.getPath(), "-J", generatedSources.getPath(), "-F", apk.getPath(),
                "--output-text-symbols", workDirectory.getPath()));
        // For example, noCompress ["tflite"] adds "-0 tflite".
        for (String ext : noCompress) cmd.addAll(List.of("-0", ext));
        for (Path p : filtered) cmd.addAll(List.of("-S", p.toString()));
        for (String a : assets) cmd.addAll(List.of("-A", a));
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // stderr is merged into stdout and read to the end before waitFor, so aapt cannot stall on
        // a full pipe.
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        File log = new File(workDirectory, "aapt.log");
        // The exact command and output are logged even on success.
        Files.writeString(log.toPath(), String.join(" ", cmd) + "\n\n" + out);
        if (proc.waitFor() != 0) {
            getLog().error(out);
            throw new MojoExecutionException("aapt failed; see " + log);
        }

        // library R classes: the symbols of the library's R.txt, the values of the app's; missing ones are 0
        Map<String, Map<String, String[]>> app = readR(new File(workDirectory, "R.txt"));
        // The TreeMap writes packages in sorted order. Libraries that share a package are merged
        // into one R class.
        Map<String, Map<String, Map<String, String[]>>> perPackage = new TreeMap<>();
        for (Module l : libs)
            if (l.packageName != null && !l.packageName.equals(appPackage) && l.hasRSymbols()) {
                Map<String, Map<String, String[]>> acc = perPackage.computeIfAbsent(l.packageName, k -> new TreeMap<>());
                // For the same type and name, a later library's entry replaces an earlier one, so
                // each symbol is written once.
                readR(l.rTxt()).forEach((type, m) -> acc.computeIfAbsent(type, k -> new LinkedHashMap<>()).putAll(m));
            }
        for (Map.Entry<String, Map<String, Map<String, String[]>>> e : perPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("/* Generated by android-build-maven-plugin. */\npackage " + e.getKey() + ";\n\npublic final class R {\n");
            e.getValue().forEach((type, symbols) -> {
                sb.append("    public static final class ").append(type).append(" {\n");
                symbols.forEach((name, kv) -> {
                    String[] v = app.getOrDefault(type, Map.of()).get(name);
                    // Example: a library lists "int string title". If the app table has "int
                    // string title 0x7f0b0005", that value is used. If the name is absent or the
                    // kinds differ, the line becomes "int title = 0" or "int[] title = { }".
                    if (v == null || !v[0].equals(kv[0])) v = new String[] {kv[0], kv[0].equals("int") ? "0" : "{ }"};
                    sb.append("        public static final ").append(v[0]).append(' ').append(name).append(" = ").append(v[1]).append(";\n");
                });
                sb.append("    }\n");
            });
            writeSource(e.getKey(), "R", sb.append("}\n").toString());
        }
        // BUILD_TYPE is always "debug".
        writeSource(appPackage, "BuildConfig", "/* Generated by android-build-maven-plugin. */\npackage " + appPackage + ";\n\n"
                + "public final class BuildConfig {\n    public static final String BUILD_TYPE = \"debug\";\n}\n");
    }

    /** R.txt: type -> name -> {"int" or "int[]", value} */
    private static Map<String, Map<String, String[]>> readR(File rTxt) throws IOException {
        // The TreeMap sorts types, and LinkedHashMap keeps each type's names in file order. A line
        // that does not match, such as a blank one, is ignored, and a repeated name keeps its last
        // value.
        Map<String, Map<String, String[]>> m = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt.toPath())) {
            Matcher x = R_LINE.matcher(line.trim());
            if (x.matches()) m.computeIfAbsent(x.group(2), k -> new LinkedHashMap<>()).put(x.group(3), new String[] {x.group(1), x.group(4).trim()});
        }
        return m;
    }

    private void writeSource(String pkg, String cls, String text) throws IOException {
        // For example, pkg "com.example.lib" and cls "R" give com/example/lib/R.java under
        // generatedSources.
        Path f = generatedSources.toPath().resolve(pkg.replace('.', '/') + "/" + cls + ".java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }

    private String fingerprint(List<Path> resInputs, List<String> assets, List<Module> libs) throws Exception {
        // The "v2" prefix, the settings, framework-res length and manifest size and mtime all feed
        // the hash. A change in any of them, in a library coordinate or version, or in any file's
        // path, size or mtime forces a relink.
        StringBuilder sb = new StringBuilder("v2|" + minSdkVersion + "|" + targetSdkVersion + "|" + noCompress + "|" + frameworkRes.length()
                + "|" + manifest.length() + ":" + manifest.lastModified() + "\n");
        libs.forEach(l -> sb.append(l.ga()).append(':').append(l.version).append('\n'));
        List<Path> all = new ArrayList<>(resInputs);
        assets.forEach(a -> all.add(Paths.get(a)));
        for (Path in : all)
            try (Stream<Path> s = Files.walk(in)) {
                // Sorting makes the text, and so the hash, independent of the order in which the
                // walk visits files.
                for (Path f : (Iterable<Path>) s.sorted()::iterator)
                    if (Files.isRegularFile(f)) sb.append(f).append(':').append(Files.size(f)).append(':').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
            }
        // Returns a 64-character hex SHA-256 digest of the UTF-8 text.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
