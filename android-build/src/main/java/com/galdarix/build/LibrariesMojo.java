package com.galdarix.build;

import java.io.File;
import java.util.*;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.*;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.RepositorySystem;

/**
 * Puts Android libraries on the project's class paths. They are listed in this goal's configuration, not as Maven
 * dependencies (their Gradle-made POMs break Maven's resolution), resolved Gradle-style by {@link GraphResolver};
 * every AAR is exploded under target/android/aar and its classes.jar (+ libs/*.jar), like every plain jar, is added
 * to the project's resolved artifacts with its scope. AARs Maven resolved itself (Robolectric's androidx.test ones)
 * are converted the same way.
 */
@Mojo(name = "libraries", defaultPhase = LifecyclePhase.INITIALIZE, requiresDependencyResolution = ResolutionScope.TEST, threadSafe = true)
public class LibrariesMojo extends AbstractMojo {
    static final String CONTEXT_KEY = "com.galdarix.build.libraries";

    /** group:artifact:version for main code (compile scope). */
    @Parameter private List<String> libraries = new ArrayList<>();
    /** group:artifact:version for tests only. */
    @Parameter private List<String> testLibraries = new ArrayList<>();
    /** group:artifact:version that wins over whatever the graph asks for. */
    @Parameter private List<String> forcedVersions = new ArrayList<>();
    @Parameter(defaultValue = "${project.build.directory}/android") private File workDirectory;

    @Parameter(defaultValue = "${project}", readonly = true) private MavenProject project;
    @Parameter(defaultValue = "${session}", readonly = true) private MavenSession session;
    @Component private RepositorySystem repositorySystem;
    @Component private ArtifactHandlerManager handlers;

    @Override
    public void execute() throws MojoExecutionException {
        try {
            List<GraphResolver.Root> roots = new ArrayList<>();
            for (String c : libraries) roots.add(root(c, GraphResolver.COMPILE));
            for (String c : testLibraries) roots.add(root(c, GraphResolver.TEST));
            Map<String, String> forced = new HashMap<>();
            for (String c : forcedVersions) {
                GraphResolver.Root f = root(c, GraphResolver.COMPILE);
                forced.put(f.ga(), f.version());
            }
            GraphResolver resolver = new GraphResolver(repositorySystem, session.getRepositorySession(),
                    project.getRemoteProjectRepositories(), m -> getLog().warn(m));

            List<Module> all = new ArrayList<>();
            Set<String> gas = new HashSet<>();
            for (GraphResolver.Selected s : resolver.resolve(roots, forced)) {
                if (s.file == null) continue; // POM-only module
                String[] p = s.ga.split(":");
                all.add(new Module(p[0], p[1], s.version, scopeName(s.scope), s.file, workDirectory));
                gas.add(s.ga);
            }
            // what Maven resolved for the project itself; its AARs become libraries too
            Map<String, Artifact> merged = new LinkedHashMap<>();
            for (Artifact a : project.getArtifacts()) {
                if (!"aar".equals(a.getType())) merged.put(key(a.getGroupId(), a.getArtifactId(), a.getClassifier()), a);
                else if (gas.add(a.getGroupId() + ":" + a.getArtifactId()))
                    all.add(new Module(a.getGroupId(), a.getArtifactId(), a.getVersion(), a.getScope(), a.getFile(), workDirectory));
            }
            for (Module lib : all) {
                Artifact existing = merged.get(key(lib.groupId, lib.artifactId, null));
                if (existing != null) {
                    // clash with a project dependency (e.g. kotlin-stdlib, Robolectric's guava): higher version, stronger scope
                    String scope = rank(existing.getScope()) >= rank(lib.scope) ? existing.getScope() : lib.scope;
                    if (new ComparableVersion(lib.version).compareTo(new ComparableVersion(existing.getVersion())) <= 0) {
                        existing.setScope(scope);
                        continue;
                    }
                    lib.scope = scope;
                }
                for (int i = 0; i < lib.jars.size(); i++) {
                    String classifier = i == 0 ? null : "aarlib-" + lib.jars.get(i).getName().replaceAll("\\.jar$", "");
                    Artifact a = new DefaultArtifact(lib.groupId, lib.artifactId, lib.version, lib.scope, "jar", classifier, handlers.getArtifactHandler("jar"));
                    a.setFile(lib.jars.get(i));
                    a.setResolved(true);
                    merged.put(key(lib.groupId, lib.artifactId, classifier), a);
                }
            }
            project.setResolvedArtifacts(new LinkedHashSet<>(merged.values()));
            project.setContextValue(CONTEXT_KEY, all);
        } catch (Exception e) {
            throw new MojoExecutionException("Resolving Android libraries failed: " + e.getMessage(), e);
        }
    }

    /** group:artifact:version */
    private static GraphResolver.Root root(String c, int scope) {
        int i = c.trim().lastIndexOf(':');
        return new GraphResolver.Root(c.trim().substring(0, i), c.trim().substring(i + 1), scope);
    }

    private static String key(String g, String a, String classifier) { return g + ":" + a + ":" + (classifier == null ? "" : classifier); }

    private static String scopeName(int s) {
        return s == GraphResolver.COMPILE ? Artifact.SCOPE_COMPILE : s == GraphResolver.RUNTIME ? Artifact.SCOPE_RUNTIME : Artifact.SCOPE_TEST;
    }

    /** compile 5, provided/system 4 (both on the compile class path), runtime 3, test 1 */
    private static int rank(String scope) {
        return scope == null || scope.equals("compile") ? 5 : scope.matches("provided|system") ? 4 : scope.equals("runtime") ? 3 : 1;
    }
}
