package com.galdarix.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;

/** One resolved module: a plain jar, or an AAR exploded into a directory. */
final class Module {
    final String groupId, artifactId, version;
    /**
     * Not final: after a version clash the caller may replace it.
     */
    String scope;
    final boolean aar;
    /** class path entries: the jar itself, or classes.jar + libs/*.jar of the AAR */
    final List<File> jars = new ArrayList<>();
    /**
     * dir and packageName stay null for a plain jar.
     */
    File dir;
    String packageName;

    Module(String groupId, String artifactId, String version, String scope, File file, File workDir) throws IOException {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.scope = scope;
        // The kind is decided by the file name suffix alone.
        this.aar = file.getName().endsWith(".aar");
        if (!aar) {
            jars.add(file);
            return;
        }
        dir = new File(workDir, "aar/" + groupId + "/" + artifactId + "-" + version);
        explode(file, dir);
        File classes = new File(dir, "classes.jar");
        // A resource-only AAR may lack classes.jar, leaving jars empty unless libs/ holds jars.
        if (classes.isFile()) jars.add(classes);
        File[] libs = new File(dir, "libs").listFiles((d, n) -> n.endsWith(".jar"));
        if (libs != null) {
            // Sorted because listFiles gives no defined order, and the class path order should be
            // stable.
            Arrays.sort(libs);
            jars.addAll(List.of(libs));
        }
        // Null when the manifest is missing, unparsable or has no package attribute.
        packageName = manifestPackage(new File(dir, "AndroidManifest.xml"));
    }

    String ga() { return groupId + ":" + artifactId; }

    File res() { return dir == null ? null : new File(dir, "res"); }

    File rTxt() { return dir == null ? null : new File(dir, "R.txt"); }

    boolean hasRes() {
        // A missing res directory lists as null and counts as no resources, just like an empty
        // one.
        String[] l = res() == null ? null : res().list();
        return l != null && l.length > 0;
    }

    /**
     * length() is 0 for a missing file, so both an absent and an empty R.txt count as no symbols.
     */
    boolean hasRSymbols() { return rTxt() != null && rTxt().length() > 0; }

    /** Unpacks what a JVM build needs, unless dir already holds this very file. */
    private static void explode(File aar, File dir) throws IOException {
        Path marker = dir.toPath().resolve(".exploded-from");
        // A changed path, size or modification time gives a different stamp and forces a fresh
        // unpack.
        String stamp = aar.getAbsolutePath() + "|" + aar.length() + "|" + aar.lastModified();
        if (Files.isRegularFile(marker) && Files.readString(marker).equals(stamp)) return;
        // The old tree is removed first so files from a previous archive do not linger.
        deleteTree(dir.toPath());
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                boolean wanted = n.equals("classes.jar") || n.equals("AndroidManifest.xml") || n.equals("R.txt")
                        || n.startsWith("libs/") && n.endsWith(".jar") || n.startsWith("res/") || n.startsWith("assets/");
                if (e.isDirectory() || !wanted) continue;
                Path out = dir.toPath().resolve(n).normalize();
                // Normalized paths that leave dir, such as "res/../../x", are rejected instead of
                // written.
                if (!out.startsWith(dir.toPath())) throw new IOException("bad entry " + n + " in " + aar);
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Needed when the archive held no wanted entries, so the marker can still be written.
        Files.createDirectories(dir.toPath());
        // Written last, so an interrupted unpack leaves no matching marker and the next run
        // unpacks again.
        Files.writeString(marker, stamp, StandardCharsets.UTF_8);
    }

    static String manifestPackage(File manifest) {
        try {
            String p = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement().getAttribute("package");
            // getAttribute returns "" for an absent attribute, turned into null here.
            return p.isEmpty() ? null : p;
        } catch (Exception e) {
            return null;
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted.
            for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
        }
    }
}
