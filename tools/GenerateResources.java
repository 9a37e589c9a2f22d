/*
 * Build step (run by Maven in generate-sources): turns the Android-style strings.xml into what the
 * Compose resources library reads at run time, without the Compose Gradle plugin:
 *   - <resources dir>/composeResources/com.brivofen.ui.resources/values/strings.commonMain.cvr,
 *     one record a line: "string|key|base64(utf-8)" or "plurals|key|one:base64,other:base64";
 *   - <kotlin dir>/com/brivofen/ui/resources/String0_commonMain.kt ... String10_commonMain.kt and
 *     Plurals0_commonMain.kt: the Res.string.* / Res.plurals.* accessors, each pointing at its
 *     record by byte offset and size (without the newline), and the collector functions that
 *     ActualResourceCollectors.kt calls.
 *
 * Usage: java tools/GenerateResources.java <strings.xml> <kotlin dir> <resources dir>
 * Text is trimmed and its runs of white space collapse to one space; then \n, \t, \', \", \@, \?
 * and \\ are unescaped. Format arguments stay as written (positional %1$s / %1$d only).
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GenerateResources {
    private static final String PACKAGE = "com.brivofen.ui.resources";
    private static final String CVR = "values/strings.commonMain.cvr";
    /** ActualResourceCollectors.kt calls _collectCommonMainString0..10Resources. */
    private static final int STRING_COLLECTORS = 11;
    /**
     * These are the plural categories a quantity attribute may use; any other value, including a
     * missing attribute that reads as "", stops the build.
     */
    private static final Set<String> QUANTITIES = Set.of("zero", "one", "two", "few", "many", "other");
    /**
     * A key equal to one of these Kotlin keywords is wrapped in backticks by name(), so the
     * generated property still compiles.
     */
    private static final Set<String> KEYWORDS = Set.of("as", "break", "class", "continue", "do", "else",
        "false", "for", "fun", "if", "in", "interface", "is", "null", "object", "package", "return",
        "super", "this", "throw", "true", "try", "typealias", "typeof", "val", "var", "when", "while");

    /**
     * The kind is "string" or "plurals". The offset is the record's first byte in the .cvr, and
     * the size is its length in bytes without the trailing newline.
     */
    record Entry(String kind, String key, int offset, int size) {}

    public static void main(String[] args) throws Exception {
        Path xml = Paths.get(args[0]);
        Path kotlinDir = Paths.get(args[1]);
        Path resourcesDir = Paths.get(args[2]);

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile())
            .getDocumentElement();
        // Both maps are sorted by key, so the record order in the .cvr, each record's offset and
        // the way strings are split across the accessor files all depend only on the key names.
        // The stored values are already base64 payloads.
        TreeMap<String, String> strings = new TreeMap<>();
        TreeMap<String, String> plurals = new TreeMap<>();
        for (Element e : children(root)) {
            String key = e.getAttribute("name");
            // The key becomes a Kotlin property name, so it must be an identifier; a missing name
            // attribute reads as "" and fails here.
            if (!key.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new IllegalArgumentException("bad name: " + key);
            String previous;
            if (e.getTagName().equals("string")) {
                previous = strings.put(key, base64(text(e)));
            } else if (e.getTagName().equals("plurals")) {
                StringJoiner items = new StringJoiner(",");
                // Items are joined in document order; a plurals element with no items yields an
                // empty value.
                for (Element item : children(e)) {
                    String quantity = item.getAttribute("quantity");
                    if (!QUANTITIES.contains(quantity)) throw new IllegalArgumentException(key + ": quantity " + quantity);
                    items.add(quantity + ":" + base64(text(item)));
                }
                previous = plurals.put(key, items.toString());
            } else {
                throw new IllegalArgumentException("unknown element <" + e.getTagName() + ">");
            }
            if (previous != null) throw new IllegalArgumentException("duplicate name: " + key);
        }

        // The .cvr holds the strings first, then the plurals, each in name order.
        ByteArrayOutputStream cvr = new ByteArrayOutputStream();
        List<Entry> stringEntries = new ArrayList<>();
        List<Entry> pluralEntries = new ArrayList<>();
        // Each Entry takes the buffer size before its record as the offset. For example, a first
        // record of 20 bytes sits at 0 and the next starts at 21 because of the newline.
        strings.forEach((key, value) -> stringEntries.add(append(cvr, "string", key, value)));
        plurals.forEach((key, value) -> pluralEntries.add(append(cvr, "plurals", key, value)));

        Path cvrFile = resourcesDir.resolve("composeResources/" + PACKAGE + "/" + CVR);
        Path kotlinPackage = kotlinDir.resolve(PACKAGE.replace('.', '/'));
        // Both output trees are cleared completely, so records and accessor files from earlier
        // runs go away. This only happens once the whole XML has parsed without error.
        deleteTree(resourcesDir);
        deleteTree(kotlinDir);
        Files.createDirectories(cvrFile.getParent());
        Files.createDirectories(kotlinPackage);
        Files.write(cvrFile, cvr.toByteArray());

        // This is ceiling division. With 25 strings, perFile is 3, so files 0 to 7 get 3 each,
        // file 8 gets 1, and files 9 and 10 are empty. With no strings every list is empty, but
        // all 11 files are still written, so every collector exists.
        int perFile = (stringEntries.size() + STRING_COLLECTORS - 1) / STRING_COLLECTORS;
        for (int i = 0; i < STRING_COLLECTORS; i++) {
            int from = Math.min(i * perFile, stringEntries.size());
            int to = Math.min(from + perFile, stringEntries.size());
            writeAccessors(kotlinPackage, "String", i, "StringResource", stringEntries.subList(from, to), xml);
        }
        // All plurals go into a single file with index 0.
        writeAccessors(kotlinPackage, "Plurals", 0, "PluralStringResource", pluralEntries, xml);
        System.out.println("generated " + strings.size() + " strings and " + plurals.size() + " plurals");
    }

    private static Entry append(ByteArrayOutputStream cvr, String kind, String key, String value) {
        // The key is ASCII by its regex and the value is base64, so the byte length equals the
        // character count.
        byte[] record = (kind + "|" + key + "|" + value).getBytes(StandardCharsets.UTF_8);
        int offset = cvr.size();
        cvr.writeBytes(record);
        cvr.write('\n');
        return new Entry(kind, key, offset, record.length);
    }

    private static void writeAccessors(Path dir, String kind, int index, String type, List<Entry> entries, Path xml)
            throws IOException {
        String receiver = kind.equals("String") ? "string" : "plurals";
        StringBuilder kt = new StringBuilder();
        kt.append("// Generated by tools/GenerateResources.java from ").append(xml.getFileName())
            .append("; edit that file, not this one.\n")
            .append("@file:OptIn(InternalResourceApi::class)\n\n")
            .append("package ").append(PACKAGE).append("\n\n")
            .append("import org.jetbrains.compose.resources.InternalResourceApi\n")
            .append("import org.jetbrains.compose.resources.").append(type).append('\n')
            .append("import org.jetbrains.compose.resources.ResourceItem\n\n")
            .append("private const val MD: String = \"composeResources/").append(PACKAGE).append("/\"\n");
        // Each accessor lazily builds a resource whose id is "kind:key", using one ResourceItem
        // with no qualifiers that points at its record. ${MD} is emitted literally and becomes a
        // Kotlin string template.
        for (Entry e : entries) {
            kt.append("\ninternal val Res.").append(receiver).append('.').append(name(e.key())).append(": ")
                .append(type).append(" by lazy {\n")
                .append("    ").append(type).append("(\"").append(e.kind().equals("string") ? "string" : "plurals")
                .append(':').append(e.key()).append("\", \"").append(e.key()).append("\", setOf(\n")
                .append("            ResourceItem(emptySet(), \"${MD}").append(CVR).append("\", ")
                .append(e.offset()).append(", ").append(e.size()).append("),\n")
                .append("        ))\n")
                .append("}\n");
        }
        // The emitted name, for example _collectCommonMainString3Resources, must match the call in
        // ActualResourceCollectors.kt.
        kt.append("\n@InternalResourceApi\n")
            .append("internal fun _collectCommonMain").append(kind).append(index).append("Resources(map: MutableMap<String, ")
            .append(type).append(">) {\n");
        for (Entry e : entries) {
            kt.append("  map.put(\"").append(e.key()).append("\", Res.").append(receiver).append('.')
                .append(name(e.key())).append(")\n");
        }
        kt.append("}\n");
        Files.writeString(dir.resolve(kind + index + "_commonMain.kt"), kt.toString(), StandardCharsets.UTF_8);
    }

    private static String name(String key) {
        // Backticks go only on the Kotlin identifier; map keys and resource ids use the raw key.
        return KEYWORDS.contains(key) ? "`" + key + "`" : key;
    }

    private static String text(Element e) {
        // Whitespace collapses before unescaping, so a real line break in the XML becomes a space,
        // while the two characters \n survive to become a newline below.
        String s = e.getTextContent().strip().replaceAll("\\s+", " ");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash before any character yields that character, with n and t mapped to
            // newline and tab. A lone backslash at the end is kept as is.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        // Only element nodes are kept, so text, whitespace and comments between entries are
        // skipped.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) list.add(e);
        }
        return list;
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts each directory's contents before the directory itself, so every
            // directory is empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
