/*
 * Rewrites copies of resource directories using a framework symbol table read once in the
 * constructor. filter() first gathers every <macro> from the values directories of all inputs. It
 * then copies each input into a numbered output directory: values XML goes through filterValues,
 * other XML except raw goes through filterXmlFile, and everything else is copied unchanged. Both
 * paths share rewriteValue for macro inlining and color replacement. Styleable attrs unknown to
 * the framework pile up in fakeAttrs and are declared at the end; macros and fakeAttrs carry over
 * into any later filter() call on the same instance.
 */
package com.galdarix.build;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Rewrites copies of res directories so that aapt v1 (Debian's, Android 10), linking against framework-res.apk of
 * API 29, accepts resources written for aapt2 and newer platforms:
 * aapt2-only {@code <macro>} removed and inlined; {@code <id/>} and {@code <dimen>N%</dimen>} written in their long
 * forms; in styleables a framework attr loses its format, one unknown to API 29 becomes a local attr
 * {@code android_X} (its R.styleable field must exist); XML attributes unknown to API 29 are removed;
 * {@code @android:color/X} unknown to API 29 (the API 31+ dynamic palette) becomes a grey of the same tone;
 * {@code @id/x} becomes {@code @+id/x} (aapt1 has no forward references); inline {@code <aapt:attr>} is extracted
 * into its own file {@code name__N.xml}, as aapt2 does.
 */
final class ResourceFilter {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    /**
     * Matches only a whole value, so a color reference inside a longer text is left alone.
     */
    static final Pattern FW_COLOR = Pattern.compile("^@android:color/([A-Za-z0-9_.]+)$");

    private final Map<String, Set<String>> fw = new HashMap<>();   // type -> public names of framework-res
    /**
     * Macro name to its trimmed text; the first definition wins, which is the highest-priority
     * input.
     */
    private final Map<String, String> macros = new HashMap<>();
    private final Set<String> fakeAttrs = new TreeSet<>();         // android_X

    /** Reads the public symbols of framework-res.apk with `aapt dump resources`. */
    ResourceFilter(String aapt, Path apk) throws IOException, InterruptedException {
        Process p;
        try {
            // stderr is merged into the stream read below, so the process cannot stall on a full
            // error pipe; error lines simply fail to match the pattern.
            p = new ProcessBuilder(aapt, "dump", "resources", apk.toString()).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IOException("cannot run '" + aapt + "' (apt-get install -y aapt android-framework-res): " + e.getMessage(), e);
        }
        // Captures type, name and hex flags from the dump's spec lines; "android:attr/theme" gives
        // type "attr" and name "theme".
        Pattern spec = Pattern.compile("^\\s*spec resource 0x[0-9a-f]+ android:([a-z-]+)/([^:]+): flags=0x([0-9a-f]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                // Only entries whose flags have the 0x40000000 bit set are recorded.
                if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0)
                    fw.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(m.group(2));
            }
        }
        // An empty table also counts as failure, so an unexpected dump format stops the build
        // instead of stripping every framework attribute.
        if (p.waitFor() != 0 || fw.isEmpty()) throw new IOException("'" + aapt + " dump resources " + apk + "' failed");
    }

    private boolean fwHas(String type, String name) { return fw.getOrDefault(type, Set.of()).contains(name); }

    /** Filters each input res dir (highest priority first) into outRoot/NNN; returns the output dirs in the same order. */
    List<Path> filter(List<Path> inputs, Path outRoot) throws Exception {
        // Macros are gathered from every input before any file is written, so a macro defined in
        // one input resolves references in another; putIfAbsent keeps the higher-priority
        // definition.
        for (Path in : inputs)
            for (Path dir : list(in, true))
                if (dir.getFileName().toString().matches("values(-.*)?"))
                    for (Path f : list(dir, false))
                        if (f.toString().endsWith(".xml"))
                            for (Element e : children(parse(f, false).getDocumentElement()))
                                if (e.getTagName().equals("macro")) macros.putIfAbsent(e.getAttribute("name"), e.getTextContent().trim());
        Module.deleteTree(outRoot);
        List<Path> outs = new ArrayList<>();
        for (Path in : inputs) {
            // Output names 000, 001 and so on follow the position in inputs.
            Path out = outRoot.resolve(String.format("%03d", outs.size()));
            for (Path dir : list(in, true)) {
                // The resource type is the directory name before its first hyphen: "values-v21"
                // gives values and "drawable-hdpi" gives drawable.
                String dn = dir.getFileName().toString(), type = dn.replaceAll("-.*", "");
                Path od = Files.createDirectories(out.resolve(dn));
                for (Path f : list(dir, false)) {
                    String fn = f.getFileName().toString();
                    if (type.equals("values") && fn.endsWith(".xml")) filterValues(f, od.resolve(fn));
                    else if (!type.equals("raw") && fn.endsWith(".xml")) filterXmlFile(f, od, fn, type);
                    else Files.copy(f, od.resolve(fn), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Created even for an input with no subdirectories, so outs stays aligned with inputs.
            outs.add(Files.createDirectories(out));
        }
        if (!fakeAttrs.isEmpty()) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            fakeAttrs.forEach(n -> sb.append("  <attr name=\"" + n + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n"));
            // Placed in the last output directory, the lowest priority.
            Path v = Files.createDirectories(outs.get(outs.size() - 1).resolve("values"));
            Files.writeString(v.resolve("zz_unknown_framework_attrs.xml"), sb.append("</resources>\n"));
        }
        return outs;
    }

    /** The sub-directories (dirs true) or the files of dir, sorted. */
    private static List<Path> list(Path dir, boolean dirs) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Sorted for a deterministic order; dirs selects directories, otherwise every
            // non-directory entry.
            return s.filter(p -> Files.isDirectory(p) == dirs).sorted().toList();
        }
    }

    // ---------------------------------------------------------------- values
    private void filterValues(Path src, Path dst) throws Exception {
        // Not namespace-aware, so tags and "android:" names are matched as literal qualified
        // names.
        Document d = parse(src, false);
        boolean changed = false;
        Element root = d.getDocumentElement();
        // children() returns a snapshot list, so removing or replacing root children inside the
        // loop does not disturb it.
        for (Element e : children(root)) {
            String tag = e.getTagName();
            switch (tag) {
                case "macro":
                    root.removeChild(e); changed = true; break;
                case "dimen":
                    if (!e.getTextContent().trim().endsWith("%")) {
                        changed |= rewriteTextNodes(e, tag);
                        break;
                    }
                    // aapt2 accepts a fraction in <dimen>; aapt1 needs the long form (same compiled value)
                    root.replaceChild(item(d, "dimen", e.getAttribute("name"), e.getTextContent().trim()), e);
                    changed = true;
                    break;
                case "id": // aapt2 shorthand; aapt1 only knows <item type="id">
                    root.replaceChild(item(d, "id", e.getAttribute("name"), null), e);
                    changed = true;
                    break;
                case "declare-styleable":
                    for (Element at : children(e)) {
                        if (!at.getTagName().equals("attr")) continue;
                        String n = at.getAttribute("name");
                        if (!n.startsWith("android:")) continue;
                        // Strips the 8-character "android:" prefix.
                        String x = n.substring(8);
                        if (fwHas("attr", x)) {
                            // Only marks a change when there is a format or child element to
                            // remove, so an untouched file is still copied as is.
                            if (at.hasAttribute("format") || !children(at).isEmpty()) {
                                at.removeAttribute("format");
                                while (at.getFirstChild() != null) at.removeChild(at.getFirstChild());
                                changed = true;
                            }
                        } else {
                            // For example, android:newAttr becomes android_newAttr; the name is
                            // kept for the generated declaration file.
                            fakeAttrs.add("android_" + x);
                            at.setAttribute("name", "android_" + x);
                            at.removeAttribute("format");
                            while (at.getFirstChild() != null) at.removeChild(at.getFirstChild());
                            changed = true;
                        }
                    }
                    break;
                default:
                    // An <item> uses its type attribute, so <item type="string"> is treated like
                    // <string>.
                    changed |= rewriteTextNodes(e, tag.equals("item") ? e.getAttribute("type") : tag);
            }
        }
        // Unchanged files are copied byte for byte rather than serialized again.
        if (changed) write(d, dst); else Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
    }

    private static Element item(Document d, String type, String name, String value) {
        Element item = d.createElement("item");
        item.setAttribute("type", type);
        if (value != null) {
            // Only a dimen carries a value and the fraction format; an id item stays empty.
            item.setAttribute("format", "fraction");
            item.setTextContent(value);
        }
        item.setAttribute("name", name);
        return item;
    }

    /** Inlines @macro references; an @android:color unknown to API 29 becomes a grey. */
    private String rewriteValue(String v) {
        // Follows chains such as @macro/a to @macro/b to 16dp, for at most 20 steps; an unknown
        // macro name stops the loop and leaves the reference as it is.
        for (int guard = 0; v.startsWith("@macro/") && guard < 20; guard++) {
            String m = macros.get(v.substring(7));
            if (m == null) break;
            v = m;
        }
        Matcher m = FW_COLOR.matcher(v);
        if (m.matches() && !fwHas("color", m.group(1))) return greyFor(m.group(1));
        return v;
    }

    static String greyFor(String name) {
        // The numeric suffix is read as a tone from 0 to 1000, mapped to luminance
        // 255*(1000-tone)/1000. For example, a name ending in _600 gives 102 and #FF666666, _0
        // gives #FFFFFFFF, and no suffix or a tone above 1000 gives 128, #FF808080.
        Matcher m = Pattern.compile("_(\\d+)$").matcher(name);
        int lum = 128;
        if (m.find()) {
            int tone = Integer.parseInt(m.group(1));
            if (tone <= 1000) lum = Math.round(255f * (1000 - tone) / 1000f);
        }
        return String.format("#FF%02X%02X%02X", lum, lum, lum);
    }

    private boolean rewriteTextNodes(Element e, String type) {
        boolean changed = false;
        // A leaf element has its whole trimmed text rewritten, and setText replaces all of its
        // content.
        if (children(e).isEmpty()) {
            String v = e.getTextContent().trim();
            String nv = rewriteValue(v);
            if (!nv.equals(v)) { setText(e, nv); changed = true; }
        } else if (!type.equals("string") && !type.equals("plurals")) {
            for (Element c : children(e)) changed |= rewriteTextNodes(c, type);
        }
        return changed;
    }

    // ---------------------------------------------------------------- xml files
    private void filterXmlFile(Path src, Path outDir, String fileName, String type) throws Exception {
        // Namespace-aware so aapt:attr and android: attributes can be matched by namespace URI.
        Document d = parse(src, true);
        String base = fileName.substring(0, fileName.length() - 4);
        List<Document> extracted = new ArrayList<>();
        // Extraction runs first, so the reference attributes it sets on parents are also passed
        // through rewriteAttrs.
        boolean changed = extractInline(d, base, type, extracted);
        changed |= rewriteAttrs(d.getDocumentElement());
        if (changed) write(d, outDir.resolve(fileName)); else Files.copy(src, outDir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
        // Extracted documents are always written, as base__0.xml, base__1.xml and so on, matching
        // the references extractInline set.
        for (int i = 0; i < extracted.size(); i++) {
            Document x = extracted.get(i);
            rewriteAttrs(x.getDocumentElement());
            write(x, outDir.resolve(base + "__" + i + ".xml"));
        }
    }

    /** Moves the content of each inline {@code <aapt:attr>} into a document of its own, named by the attribute. */
    private boolean extractInline(Document d, String base, String type, List<Document> out) throws Exception {
        NodeList nl = d.getElementsByTagNameNS(AAPT_NS, "attr");
        List<Element> list = new ArrayList<>();
        // getElementsByTagNameNS returns a live list, so it is copied before nodes are removed.
        for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
        for (Element aa : list) {
            Element parent = (Element) aa.getParentNode();
            String attrName = aa.getAttribute("name");
            Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // Only the first element child of the aapt:attr becomes the new document's root.
            Element nr = (Element) nd.appendChild(nd.importNode(children(aa).get(0), true));
            NamedNodeMap ra = d.getDocumentElement().getAttributes();
            // The source root's namespace declarations are copied, so prefixes such as android:
            // still resolve in the extracted file.
            for (int i = 0; i < ra.getLength(); i++) {
                Attr at = (Attr) ra.item(i);
                if ("http://www.w3.org/2000/xmlns/".equals(at.getNamespaceURI()))
                    nr.setAttributeNS(at.getNamespaceURI(), at.getName(), at.getValue());
            }
            // For example, the first extraction in drawable ic.xml gives @drawable/ic__0, written
            // as ic__0.xml.
            String ref = "@" + type + "/" + base + "__" + out.size();
            out.add(nd);
            String prefix = attrName.contains(":") ? attrName.substring(0, attrName.indexOf(':')) : null;
            // The attribute's namespace is looked up from the aapt:attr's position before it is
            // removed; a name without a prefix gets no namespace.
            String ns = prefix == null ? null : aa.lookupNamespaceURI(prefix);
            parent.removeChild(aa);
            parent.setAttributeNS(ns, attrName, ref);
        }
        return !list.isEmpty();
    }

    private boolean rewriteAttrs(Element e) {
        boolean changed = false;
        NamedNodeMap attrs = e.getAttributes();
        List<Attr> list = new ArrayList<>();
        for (int i = 0; i < attrs.getLength(); i++) list.add((Attr) attrs.item(i));
        for (Attr a : list) {
            // Any android: attribute missing from the framework attr table is dropped along with
            // its value.
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !fwHas("attr", a.getLocalName())) {
                e.removeAttributeNode(a);
                changed = true;
                continue;
            }
            String v = a.getValue().trim(), nv = rewriteValue(v);
            if (v.startsWith("@id/")) // aapt2 accepts forward references to ids declared later in the file; aapt1 needs "@+id/"
                nv = "@+id/" + v.substring(4);
            if (!nv.equals(v)) { a.setValue(nv); changed = true; }
        }
        // Recurses into every child element and combines the results.
        for (Element c : children(e)) changed |= rewriteAttrs(c);
        return changed;
    }

    // ---------------------------------------------------------------- helpers
    private static List<Element> children(Node n) {
        List<Element> r = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) r.add((Element) c);
        return r;
    }

    private static void setText(Element e, String v) {
        while (e.getFirstChild() != null) e.removeChild(e.getFirstChild());
        e.appendChild(e.getOwnerDocument().createTextNode(v));
    }

    private static Document parse(Path f, boolean ns) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(ns);
        return factory.newDocumentBuilder().parse(f.toFile());
    }

    private static void write(Document d, Path dst) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        // The output is written as UTF-8 regardless of the source file's encoding.
        try (OutputStream os = Files.newOutputStream(dst)) { t.transform(new DOMSource(d), new StreamResult(os)); }
    }
}
