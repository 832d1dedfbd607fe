/*
 * Resolves root coordinates to one version, one scope and one file per group:artifact, in stages
 * that share the children map. collect() asks the resolver for the raw graph, and walk() stores
 * each node's outgoing edges under its g:a:v. select() then walks those edges from the roots,
 * keeping the highest version offered for each g:a, with reached POMs' dependencyManagement
 * entries also offered, and repeats until a round changes nothing. resolve() must finish that loop
 * before scopes() spreads scopes from the roots and resolveFile() fetches files. POMs are fetched
 * once per g:a:v and cached in poms.
 */
package com.galdarix.build;

import java.io.File;
import java.util.*;
import java.util.function.Consumer;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves Android library coordinates the way Gradle does, with Maven's own resolver (so -o, settings and the local
 * repository behave as usual): the raw graph is collected without Maven's conflict resolution (androidx POMs carry
 * hard ranges such as [1.7.0,1.7.0]); the highest requested version of each group:artifact wins, also counting the
 * constraints Gradle publishes as &lt;dependencyManagement&gt;; a module is an .aar or a .jar by its POM's packaging.
 */
final class GraphResolver {
    /**
     * Ranks ordered so a larger number means a wider class path; scopes() combines them with max
     * and min, so the order of these values matters.
     */
    static final int TEST = 1, RUNTIME = 2, COMPILE = 3;

    /**
     * ga is "group:artifact", and version is taken literally; scope is one of TEST, RUNTIME or
     * COMPILE.
     */
    record Root(String ga, String version, int scope) {}

    /**
     * Result entry: the selected version of a g:a and the strongest scope that reaches it; file
     * stays null until resolveFile() sets it, and stays null for POM-only modules.
     */
    static final class Selected {
        final String ga, version;
        int scope;
        File file;
        Selected(String ga, String version, int scope) { this.ga = ga; this.version = version; this.scope = scope; }
    }

    /**
     * One outgoing dependency of a collected node: the target g:a, the version that node asks for,
     * and RUNTIME for POM scope "runtime", COMPILE for any other scope.
     */
    private record Edge(String ga, String version, int scope) {}

    /**
     * packaging falls back to "jar" when the POM has none; constraints maps g:a to a literal
     * version from dependencyManagement.
     */
    private record Pom(String packaging, Map<String, String> constraints) {}

    private final RepositorySystem system;
    private final RepositorySystemSession session;
    private final List<RemoteRepository> repos;
    private final Consumer<String> warn;
    private final Map<String, List<Edge>> children = new HashMap<>(); // g:a:v (or "" for the roots) -> edges
    /**
     * Keyed by g:a:v; an empty Optional records a POM that failed to resolve or parse, so it is
     * not fetched again.
     */
    private final Map<String, Optional<Pom>> poms = new HashMap<>();

    GraphResolver(RepositorySystem system, RepositorySystemSession session, List<RemoteRepository> repos, Consumer<String> warn) {
        this.system = system;
        this.session = session;
        this.repos = repos;
        this.warn = warn;
    }

    /**
     * Each round may select a g:a:v that no POM requests exactly, such as a constraint raising b
     * from 1.0 to 1.2. That version has no entry in children, so it is added to extra and the
     * graph is collected again with it as a root. The && calls extra.add only for missing entries,
     * and add returns false for a repeat, so the loop ends once every selected g:a:v was either
     * collected or already tried.
     */
    List<Selected> resolve(List<Root> roots, Map<String, String> forced) throws Exception {
        // g:a:v selected although nobody asks for exactly that version (raised by a constraint or forced):
        // collected as extra roots so that their own dependencies are known
        Set<String> extra = new LinkedHashSet<>();
        Map<String, String> sel;
        boolean unexpanded;
        do {
            collect(roots, extra);
            sel = select(roots, forced);
            unexpanded = false;
            for (Map.Entry<String, String> e : sel.entrySet())
                unexpanded |= !children.containsKey(e.getKey() + ":" + e.getValue()) && extra.add(e.getKey() + ":" + e.getValue());
        } while (unexpanded);
        // Scopes are computed only from the final selection, and every module's file is then
        // resolved; resolveFile() throws when a selected module has no POM, which fails the whole
        // call.
        List<Selected> out = scopes(roots, sel);
        for (Selected s : out) resolveFile(s);
        return out;
    }

    private void collect(List<Root> roots, Set<String> extra) throws Exception {
        // Cleared because each round collects the whole graph again, now including any new extra
        // roots.
        children.clear();
        DefaultRepositorySystemSession s = new DefaultRepositorySystemSession(session);
        s.setDependencyGraphTransformer(null); // keep every requested version: select() picks
        s.setRepositoryListener(null); // no "POM ... is missing" warnings for versions that lose anyway
        CollectRequest req = new CollectRequest();
        req.setRepositories(repos);
        req.setRequestContext("project");
        List<String> gavs = new ArrayList<>();
        for (Root r : roots) gavs.add(r.ga + ":" + r.version);
        gavs.addAll(extra);
        for (String gav : gavs) {
            String[] p = gav.split(":");
            // Roots are requested as their "pom" artifact, so collection reads dependencies
            // without fetching the .aar or .jar. The "compile" scope only shapes the edges stored
            // under "", which select() and scopes() never read; they start from the Root list
            // instead.
            req.addDependency(new Dependency(new DefaultArtifact(p[0], p[1], "pom", p[2]), "compile"));
        }
        // An identity set, because the uncollapsed graph can reach one node object through several
        // parents, or through a cycle.
        walk(system.collectDependencies(s, req).getRoot(), Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private void walk(DependencyNode node, Set<DependencyNode> seen) {
        if (!seen.add(node)) return;
        Artifact n = node.getArtifact();
        // The request has dependencies but no root artifact, so the top node has none and its
        // edges are stored under "".
        List<Edge> edges = children.computeIfAbsent(n == null ? "" : n.getGroupId() + ":" + n.getArtifactId() + ":" + n.getVersion(), k -> new ArrayList<>());
        for (DependencyNode c : node.getChildren()) {
            Artifact a = c.getArtifact();
            Edge e = new Edge(a.getGroupId() + ":" + a.getArtifactId(), a.getVersion(), "runtime".equals(c.getDependency().getScope()) ? RUNTIME : COMPILE);
            // The same g:a:v can appear as distinct node objects, so a matching edge is stored
            // only once.
            if (!edges.contains(e)) edges.add(e);
            walk(c, seen);
        }
    }

    /** Highest version per g:a among the edges reached and the constraints of the modules reached, until stable. */
    private Map<String, String> select(List<Root> roots, Map<String, String> forced) {
        Map<String, String> sel = new HashMap<>();
        // Each round rebuilds next from scratch and uses the previous round's sel to choose whose
        // edges to follow; after 25 rounds without a fixed point the last round is used, with a
        // warning.
        for (int i = 0; i < 25; i++) {
            Map<String, String> next = new HashMap<>();
            Deque<String> queue = new ArrayDeque<>();
            Set<String> reached = new LinkedHashSet<>();
            for (Root r : roots) {
                offer(next, r.ga, r.version, forced);
                queue.add(r.ga);
            }
            while (!queue.isEmpty()) {
                String ga = queue.poll();
                if (!reached.add(ga)) continue;
                // Edges are followed for the previous round's choice when there is one, otherwise
                // for the highest version offered so far this round. For example, in round one b
                // 1.0 is followed, and if a constraint offers 1.2, round two follows b 1.2's
                // edges.
                for (Edge e : edges(ga, sel.getOrDefault(ga, next.get(ga)), forced)) {
                    offer(next, e.ga, e.version, forced);
                    queue.add(e.ga);
                }
            }
            // Constraints are read from the forced, previously selected or currently offered
            // version's POM, and only raise g:a already reached, so a BOM's long list adds no new
            // modules.
            for (String ga : reached)
                pom(ga, forced.getOrDefault(ga, sel.getOrDefault(ga, next.get(ga)))).ifPresent(p -> p.constraints.forEach((cga, v) -> {
                    if (reached.contains(cga)) offer(next, cga, v, forced);
                }));
            // A fixed point means the edges followed are the ones the versions came from, so the
            // selection is consistent.
            if (next.equals(sel)) return sel;
            sel = next;
        }
        warn.accept("version selection did not settle; using the last round");
        return sel;
    }

    /**
     * A forced version replaces v and always overwrites. Otherwise the higher ComparableVersion
     * wins: 1.10.0 beats 1.9.0, where a string comparison would not.
     */
    private static void offer(Map<String, String> sel, String ga, String v, Map<String, String> forced) {
        v = forced.getOrDefault(ga, v);
        String cur = sel.get(ga);
        if (cur == null || forced.containsKey(ga) || new ComparableVersion(v).compareTo(new ComparableVersion(cur)) > 0) sel.put(ga, v);
    }

    private List<Edge> edges(String ga, String v, Map<String, String> forced) {
        // Edges of the forced or given version; a version that was never collected yields no
        // edges.
        return children.getOrDefault(ga + ":" + forced.getOrDefault(ga, v), List.of());
    }

    /** Maven scopes: POM compile = api, runtime = implementation; everything under a test root is test. */
    private List<Selected> scopes(List<Root> roots, Map<String, String> sel) {
        // Insertion order keeps roots first, then modules in the order they are first reached.
        Map<String, Selected> out = new LinkedHashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        for (Root r : roots) {
            // Starts at 0 so the max takes the root's scope; a g:a listed both as library and test
            // library ends up COMPILE.
            Selected s = out.computeIfAbsent(r.ga, k -> new Selected(k, sel.get(k), 0));
            s.scope = Math.max(s.scope, r.scope);
            queue.add(r.ga);
        }
        while (!queue.isEmpty()) {
            Selected p = out.get(queue.poll());
            for (Edge e : children.getOrDefault(p.ga + ":" + p.version, List.of())) {
                // Below a test root everything is TEST; otherwise the narrower of parent and edge
                // wins. A COMPILE parent with a runtime edge gives RUNTIME (2), and a RUNTIME
                // parent with a compile edge also gives RUNTIME.
                int sc = p.scope == TEST ? TEST : Math.min(p.scope, e.scope);
                Selected c = out.get(e.ga);
                if (c == null) out.put(e.ga, c = new Selected(e.ga, sel.get(e.ga), 0));
                // Re-queued only when the scope rises. Scopes only go up and top out at COMPILE,
                // so the walk ends, and a new entry starting at 0 is always visited once.
                if (sc > c.scope) {
                    c.scope = sc;
                    queue.add(e.ga);
                }
            }
        }
        return new ArrayList<>(out.values());
    }

    /** Finds the module's .aar or .jar; a POM-only module keeps no file. */
    private void resolveFile(Selected s) throws Exception {
        // Unlike select(), which treats a missing POM as having no constraints, a selected module
        // without a POM is an error here.
        String packaging = pom(s.ga, s.version).orElseThrow(() -> new Exception("No POM for " + s.ga + ":" + s.version)).packaging;
        if (packaging.equals("pom")) return; // a BOM, or a Kotlin multiplatform root (its jar is metadata)
        String[] p = s.ga.split(":");
        // Packaging "aar" fetches the .aar; every other packaging fetches the .jar extension.
        s.file = system.resolveArtifact(session, new ArtifactRequest(new DefaultArtifact(p[0], p[1], packaging.equals("aar") ? "aar" : "jar",
                s.version), repos, "project")).getArtifact().getFile();
    }

    private Optional<Pom> pom(String ga, String v) {
        // A g:a that was never offered has a null version; the empty result is not cached.
        if (v == null) return Optional.empty();
        return poms.computeIfAbsent(ga + ":" + v, k -> {
            try {
                String[] p = ga.split(":");
                File f = system.resolveArtifact(session, new ArtifactRequest(new DefaultArtifact(p[0], p[1], "pom", v), repos, "project"))
                        .getArtifact().getFile();
                return Optional.of(parsePom(f));
            } catch (Exception e) {
                return Optional.empty();
            }
        });
    }

    private static Pom parsePom(File f) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
        Pom p = new Pom(Objects.requireNonNullElse(text(root, "packaging"), "jar"), new HashMap<>());
        Element dm = child(root, "dependencyManagement");
        for (Element d : elements(dm == null ? null : child(dm, "dependencies"))) {
            String g = text(d, "groupId"), a = text(d, "artifactId"), v = text(d, "version");
            // A constraint is kept only when group, artifact and version are literal, with no
            // ${...}, and the version is not a range. Import-scope BOM entries are also dropped.
            // So ${x.version} and [1.7.0,1.7.0] are both skipped.
            if (literal(g) && literal(a) && literal(v) && !v.matches("[\\[(].*") && !"import".equals(text(d, "scope")))
                p.constraints.put(g + ":" + a, v);
        }
        return p;
    }

    private static boolean literal(String s) { return s != null && !s.contains("${"); }

    /**
     * Direct element children only, skipping text and comments; a null parent gives an empty list,
     * which covers a POM without dependencyManagement.
     */
    private static List<Element> elements(Element parent) {
        List<Element> l = new ArrayList<>();
        if (parent != null)
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element e) l.add(e);
        return l;
    }

    /**
     * The first direct child with that tag, or null; nested elements are not searched.
     */
    private static Element child(Element e, String name) {
        for (Element c : elements(e)) if (c.getTagName().equals(name)) return c;
        return null;
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }
}
