/*
 * Makes aapt give resources the ids that a given R.java holds. readR loads that file as type, then
 * field name, then id. main walks res/ and collects names per type from values files and from file
 * names, plus every "@+id/" name found in any XML file. It then writes an id item for each such
 * name that R knows and no values file declares. Last it writes a public entry with R's id in hex
 * for each collected name that R lists.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: writes a values/public.xml that gives each resource defined under res/ and named in the
 * hand-kept stencil R.java the id R.java gives it, so aapt's R and the hand-kept R agree.
 * Ids that layouts create with "@+id/" are declared here as values too, since aapt pins only those.
 * Usage: java PinIds.java R.java resDir out/values/public.xml
 */
public class PinIds {

    private static final Pattern CLASS = Pattern.compile("static final class (\\w+)");
    /**
     * Only decimal literals, optionally negative, are read; a field written in any other form is
     * not seen.
     */
    private static final Pattern FIELD = Pattern.compile("static final int (\\w+) = (-?\\d+);");
    /**
     * The array tags come before string and integer because \b holds between "string" and
     * "-array", so "string" tried first would match "<string-array". Closing tags never match.
     */
    private static final Pattern VALUE = Pattern.compile(
            "<(string-array|integer-array|string|color|dimen|style|bool|integer|attr|array|plurals|item)\\b([^>]*)>");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    private static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
    private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    public static void main(String[] args) throws IOException {
        Map<String, Map<String, Integer>> given = readR(Paths.get(args[0]));
        Path res = Paths.get(args[1]);
        // Maps type, then R field name (dots as underscores), to the name as written; the TreeMaps
        // keep the output sorted.
        Map<String, Map<String, String>> defined = new TreeMap<>();
        Set<String> newIds = new TreeSet<>();
        if (Files.isDirectory(res)) {
            try (Stream<Path> files = Files.walk(res)) {
                // The sorted walk fixes which name wins when two names share one R key, e.g. "a.b"
                // and "a_b".
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    String dir = file.getParent().getFileName().toString();
                    String type = dir.split("-")[0];
                    String fileName = file.getFileName().toString();
                    // Only XML is read. A PNG adds just its name, e.g. "icon.9.png" in drawable/
                    // gives drawable "icon", and adds no new ids.
                    String text = fileName.endsWith(".xml")
                            ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
                    if (type.equals("values")) {
                        readValues(text, defined);
                    } else {
                        String name = fileName.contains(".") ? fileName.substring(0, fileName.indexOf('.')) : fileName;
                        add(defined, type.equals("mipmap") ? "mipmap" : type, name);
                    }
                    Matcher m = NEW_ID.matcher(text);
                    while (m.find()) {
                        newIds.add(m.group(1));
                    }
                }
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Map<String, Integer> givenIds = given.getOrDefault("id", Map.of());
        for (String id : newIds) {
            // Creating "id" here lets the loop below also emit public entries for the ids declared
            // now.
            Map<String, String> ids = defined.computeIfAbsent("id", k -> new TreeMap<>());
            // Ids that R lacks would get no public entry, and ids that a values file already
            // declares would be declared twice.
            if (givenIds.containsKey(id) && !ids.containsKey(id)) {
                ids.put(id, id);
                out.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
            }
        }
        for (Map.Entry<String, Map<String, String>> type : defined.entrySet()) {
            // Types that R has no class for are left out, and so are names that R has no field
            // for.
            Map<String, Integer> ids = given.get(type.getKey());
            if (ids == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : type.getValue().entrySet()) {
                // The lookup uses the underscored key, so style "Theme.App" matches R field
                // Theme_App while its public entry keeps "Theme.App".
                Integer id = ids.get(entry.getKey());
                if (id != null) {
                    // The id written is R's own, e.g. 2131623936 becomes "0x7f0e0000".
                    out.append("    <public type=\"").append(type.getKey()).append("\" name=\"")
                            .append(entry.getValue()).append("\" id=\"0x")
                            .append(Integer.toHexString(id)).append("\"/>\n");
                }
            }
        }
        out.append("</resources>\n");
        Path target = Paths.get(args[2]);
        Files.createDirectories(target.getParent());
        Files.write(target, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Map<String, Integer>> readR(Path rJava) throws IOException {
        Map<String, Map<String, Integer>> given = new TreeMap<>();
        Map<String, Integer> current = null;
        for (String line : Files.readAllLines(rJava, StandardCharsets.UTF_8)) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) {
                // Styleable holds attribute index fields, not resource ids, so its fields go to no
                // map; a class name seen twice shares one map.
                current = c.group(1).equals("styleable") ? null : given.computeIfAbsent(c.group(1), k -> new TreeMap<>());
                continue;
            }
            Matcher f = FIELD.matcher(line);
            // Fields before the first class line are skipped; a repeated name keeps the later
            // value.
            if (current != null && f.find()) {
                current.put(f.group(1), Integer.parseInt(f.group(2)));
            }
        }
        return given;
    }

    private static void readValues(String text, Map<String, Map<String, String>> defined) {
        Matcher m = VALUE.matcher(text);
        while (m.find()) {
            Matcher name = NAME.matcher(m.group(2));
            if (!name.find() || name.group(1).startsWith("android:")) {
                continue;
            }
            String tag = m.group(1);
            String type;
            if (tag.equals("item")) {
                Matcher t = TYPE.matcher(m.group(2));
                if (!t.find()) {
                    continue; // an item inside a style or array
                }
                type = t.group(1);
            } else if (tag.endsWith("array")) {
                type = "array";
            } else {
                type = tag;
            }
            add(defined, type, name.group(1));
        }
    }

    private static void add(Map<String, Map<String, String>> defined, String type, String name) {
        // Dots become underscores as in R field names, while the map value keeps the original name
        // for public.xml.
        defined.computeIfAbsent(type, k -> new TreeMap<>()).put(name.replace('.', '_'), name);
    }
}
