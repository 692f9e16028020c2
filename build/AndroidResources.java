/*
 * Build step run by Maven (java build/AndroidResources.java <basedir> <framework-res.apk>), JDK only.
 * It unpacks the AARs that Maven copied into target/aars (classes into target/classes, test-only
 * ones into target/test-classes), packages the app's and the libraries' resources with Debian's
 * aapt into target/resources.apk, and writes the libraries' R classes to
 * target/generated-sources/r. The hand-written R.java stays the app's R.
 *
 * aapt1 wants attr as type 0x01, where R.java has anim; public.xml pins anim to 0x04, and this
 * step swaps types 0x01 and 0x04 in the packaged table, the compiled XML and the R classes.
 * Last, every name the hand-written R.java shares with aapt's R must have the same id.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * main runs every step in order. list and unpack gather each AAR's classes and resource
 * directories into the aapt argument list, and aapt runs once. Only after aapt exits with 0 are
 * the packaged apk and the generated R sources rewritten. The binary rewrite walks resources.arsc
 * and each compiled XML chunk by chunk through little-endian ByteBuffer offsets, changing ids in
 * place so that no chunk changes size. swapIds gives the R sources the same change as text, so the
 * library R classes agree with the apk. The methods share no state; each works on paths under
 * target.
 */
public class AndroidResources {
    private static final String APP_R = "com/cyritor/unobox/R.java";
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches an app id whose type byte is 0x01 or 0x04, capturing that digit and the four entry
     * digits; for example, 0x7f010005 gives "1" and "0005".
     */
    private static final Pattern SWAPPED_ID = Pattern.compile("0x7f0([14])([0-9a-fA-F]{4})");
    private static final Pattern R_CLASS = Pattern.compile("class (\\w+)");
    /**
     * Only fields written on one line as "static final int name = 0x..." are read, so array fields
     * are not matched.
     */
    private static final Pattern R_FIELD = Pattern.compile("static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");

    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory, and args[1] is the framework apk handed to aapt
        // with -I.
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path gen = target.resolve("aapt-r");
        Path rOut = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.apk");

        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        // list returns a sorted set, so the AAR order, the order of their -S arguments and the
        // --extra-packages list are the same on every run.
        for (String aar : list(target.resolve("aars/main"))) {
            Path res = target.resolve("aar-res").resolve(aar);
            // Classes go straight into target/classes, while each AAR's resources go to a
            // directory of their own so that aapt can take each one as a separate -S.
            String pkg = unpack(target.resolve("aars/main").resolve(aar), target.resolve("classes"), res);
            if (Files.isDirectory(res.resolve("res"))) {
                aapt.add("-S");
                aapt.add(res.resolve("res").toString());
            }
            // Only a library whose R.txt is non-empty gets an R class of its own.
            if (pkg != null) {
                packages.add(pkg);
            }
        }
        // Test AARs pass a null resource directory, so only their classes are unpacked and they
        // add nothing to aapt.
        for (String aar : list(target.resolve("aars/test"))) {
            unpack(target.resolve("aars/test").resolve(aar), target.resolve("test-classes"), null);
        }

        // Clearing both output directories keeps R files from an earlier run, such as one for a
        // library no longer present, from being walked or compiled.
        deleteTree(gen);
        deleteTree(rOut);
        Files.createDirectories(gen);
        // The library packages are joined with ':' so that aapt writes one R.java per package into
        // gen, beside the app's.
        aapt.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(),
                "-F", apk.toString()));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", aapt));
        }

        // The apk is rewritten before the R files are read; both rewrites must run for the ids in
        // the apk and in the R classes to match.
        swapApk(apk);
        try (Stream<Path> files = Files.walk(gen)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.endsWith("R.java"))::iterator) {
                // Separators are turned into '/' so that the path compares equal to APP_R on any
                // platform.
                String rel = gen.relativize(file).toString().replace('\\', '/');
                String text = swapIds(Files.readString(file));
                // The app's generated R is never written out; it is used only to check the
                // hand-written one.
                if (rel.equals(APP_R)) {
                    checkIds(Files.readString(base.resolve("src/main/java").resolve(APP_R)), text);
                } else {
                    Path out = rOut.resolve(rel);
                    Files.createDirectories(out.getParent());
                    Files.writeString(out, text);
                }
            }
        }
    }

    /**
     * A missing directory gives an empty set, so a build with no AARs still runs aapt on the app
     * alone.
     */
    private static TreeSet<String> list(Path dir) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).forEach(names::add);
            }
        }
        return names;
    }

    /** Unpacks one AAR; returns its package when it has resources of its own (a non-empty R.txt). */
    private static String unpack(Path aar, Path classes, Path resDir) throws Exception {
        // pkg and hasR are each set when their entry is met, so the result does not depend on the
        // order of entries in the AAR.
        String pkg = null;
        boolean hasR = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    // classes.jar and every jar under libs/ are merged into one class directory; a
                    // later file overwrites an earlier one with the same name.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unzip(in, classes);
                    } else if (name.startsWith("res/") && resDir != null) {
                        Path out = resDir.resolve(name);
                        Files.createDirectories(out.getParent());
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    } else if (name.equals("AndroidManifest.xml")) {
                        // The first package="..." attribute in the manifest text names the
                        // package; a manifest without one leaves pkg null.
                        Matcher m = PACKAGE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        pkg = m.find() ? m.group(1) : null;
                    } else if (name.equals("R.txt")) {
                        hasR = in.readAllBytes().length > 0;
                    }
                }
            }
        }
        return hasR ? pkg : null;
    }

    /**
     * The caller owns the jar stream and closes it. Each jar's manifest is skipped, so no
     * library's META-INF/MANIFEST.MF lands in the class directory.
     */
    private static void unzip(InputStream jar, Path dir) throws Exception {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            if (!entry.isDirectory() && !entry.getName().equals("META-INF/MANIFEST.MF")) {
                Path out = dir.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Paths are deleted in reverse sorted order, so each child, whose path sorts after its
     * parent's, is removed before the directory that holds it.
     */
    private static void deleteTree(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) files.sorted((a, b) -> b.compareTo(a))::iterator) {
                    Files.delete(p);
                }
            }
        }
    }

    // ---- the 0x01/0x04 type swap ----

    private static int swap(int id) {
        // The top 16 bits hold the package and type. Only app ids (0x7f) of type 0x01 or 0x04
        // change: 0x7f01002a becomes 0x7f04002a and back, while an id such as 0x0101xxxx is left
        // as it is.
        int type = id >>> 16;
        if (type == 0x7f01) {
            return (id & 0xffff) | 0x7f040000;
        }
        if (type == 0x7f04) {
            return (id & 0xffff) | 0x7f010000;
        }
        return id;
    }

    private static void swapRef(ByteBuffer b, int at) {
        b.putInt(at, swap(b.getInt(at)));
    }

    /** A Res_value: only references and attribute values hold ids. */
    private static void swapValue(ByteBuffer b, int at) {
        // In the 8-byte value, the data type byte sits at offset 3 and the data word at offset 4.
        int dataType = b.get(at + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            swapRef(b, at + 4);
        }
    }

    private static void swapTypeId(ByteBuffer b, int at) {
        int id = b.get(at) & 0xff;
        b.put(at, (byte) (id == 0x01 ? 0x04 : id == 0x04 ? 0x01 : id));
    }

    private static int u16(ByteBuffer b, int at) {
        return b.getShort(at) & 0xffff;
    }

    private static void swapApk(Path apk) throws Exception {
        // A LinkedHashMap keeps the entries in the apk's own order while the whole archive is held
        // in memory.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                try (InputStream in = zip.getInputStream(entry)) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                byte[] data = e.getValue();
                // The buffer wraps data, so the in-place swaps change the very bytes written
                // below.
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                ZipEntry entry = new ZipEntry(e.getKey());
                // The table is written stored (uncompressed). ZipOutputStream accepts a stored
                // entry only when its size and CRC are set before putNextEntry, and the CRC here
                // is taken after the swap.
                if (e.getKey().equals("resources.arsc")) {
                    swapTable(b);
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                } else if (e.getKey().endsWith(".xml") && data.length > 8 && u16(b, 0) == 0x0003) {
                    swapXml(b);
                }
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
        // The apk file is replaced only once the whole new archive has been built in memory.
        Files.write(apk, bytes.toByteArray());
    }

    private static void swapTable(ByteBuffer b) {
        // The header size at offset 2 gives the first child chunk and the total size at offset 4
        // gives the end. Each step moves on by the chunk size stored at pos + 4.
        for (int pos = u16(b, 2), end = b.getInt(4); pos < end; pos += b.getInt(pos + 4)) {
            if (u16(b, pos) == 0x0200) {
                swapPackage(b, pos);
            }
        }
    }

    private static void swapPackage(ByteBuffer b, int start) {
        // Offset 268 of the package header holds the offset of its pool of type names. Type ids
        // start at 1, so strings 0 and 3 name types 0x01 and 0x04.
        int typeStrings = start + b.getInt(start + 268);
        swapStrings(b, typeStrings, 0, 3);
        for (int pos = start + u16(b, start + 2), end = start + b.getInt(start + 4); pos < end; pos += b.getInt(pos + 4)) {
            int chunk = u16(b, pos);
            if (chunk == 0x0202) {
                // The type id byte sits at offset 8 in both kinds of chunk, and renumbering it
                // keeps the type spec paired with its type chunks.
                swapTypeId(b, pos + 8);
            } else if (chunk == 0x0201) {
                swapTypeId(b, pos + 8);
                // In a type chunk, offset 12 holds the entry count and offset 16 the start of the
                // entry data, and the offsets array begins right after the header.
                int count = b.getInt(pos + 12);
                int entries = pos + b.getInt(pos + 16);
                int offsets = pos + u16(b, pos + 2);
                for (int i = 0; i < count; i++) {
                    int offset = b.getInt(offsets + 4 * i);
                    // An offset of -1 marks an entry that has no value in this configuration.
                    if (offset == -1) {
                        continue;
                    }
                    int e = entries + offset;
                    int size = u16(b, e);
                    // Flag 0x0001 marks a map entry: its parent reference is at e + 8 and its item
                    // count at e + 12, followed at e + size by 12-byte items, each a name id and a
                    // value. For example, a style item naming attribute 0x7f010003 becomes
                    // 0x7f040003.
                    if ((u16(b, e + 2) & 0x0001) != 0) {
                        swapRef(b, e + 8);
                        int n = b.getInt(e + 12);
                        for (int m = e + size, j = 0; j < n; j++, m += 12) {
                            swapRef(b, m);
                            swapValue(b, m + 4);
                        }
                    } else {
                        // A plain entry's single value follows its header at e + size.
                        swapValue(b, e + size);
                    }
                }
            }
        }
    }

    /** Swaps strings i and j of a string pool by swapping their offsets; checks they are attr and anim. */
    private static void swapStrings(ByteBuffer b, int pool, int i, int j) {
        int offsets = pool + u16(b, pool + 2);
        String first = poolString(b, pool, i), second = poolString(b, pool, j);
        // The names are checked first, so the build stops on a table whose types 1 and 4 are not
        // attr and anim instead of renaming the wrong types.
        if (!first.equals("attr") || !second.equals("anim")) {
            throw new IllegalStateException("types 1 and 4 are " + first + " and " + second + ", not attr and anim");
        }
        int a = b.getInt(offsets + 4 * i);
        b.putInt(offsets + 4 * i, b.getInt(offsets + 4 * j));
        b.putInt(offsets + 4 * j, a);
        // Once two offsets are exchanged the strings are no longer in order, so the sorted flag,
        // bit 0 of the flags at pool + 16, is cleared.
        b.putInt(pool + 16, b.getInt(pool + 16) & ~1);
    }

    private static String poolString(ByteBuffer b, int pool, int index) {
        // A string starts at the pool's string data, whose offset is at pool + 20, plus that
        // string's own offset.
        int at = pool + b.getInt(pool + 20) + b.getInt(pool + u16(b, pool + 2) + 4 * index);
        // Flag 0x100 marks UTF-8 strings. Each one starts with a character count and then a byte
        // count, each one byte long, or two when the high bit is set. For "anim" the counts are 4
        // and 4, and the text starts at the third byte.
        if ((b.getInt(pool + 16) & 0x100) != 0) {
            at += (b.get(at) & 0x80) != 0 ? 2 : 1;
            int len = b.get(at) & 0xff;
            if ((len & 0x80) != 0) {
                len = ((len & 0x7f) << 8) | (b.get(at + 1) & 0xff);
                at++;
            }
            return new String(b.array(), at + 1, len, StandardCharsets.UTF_8);
        }
        // A UTF-16 string starts with its length in 16-bit units, so "attr" has length 4 and is
        // followed by 8 bytes of text.
        int len = u16(b, at);
        return new String(b.array(), at + 2, len * 2, StandardCharsets.UTF_16LE);
    }

    private static void swapXml(ByteBuffer b) {
        for (int pos = u16(b, 2), end = b.getInt(4); pos < end; pos += b.getInt(pos + 4)) {
            int chunk = u16(b, pos);
            int ext = pos + u16(b, pos + 2);
            // The resource map holds one id per attribute name string, so attribute ids move from
            // type 0x01 to 0x04 along with the table.
            if (chunk == 0x0180) {
                for (int p = ext; p < pos + b.getInt(pos + 4); p += 4) {
                    swapRef(b, p);
                }
            } else if (chunk == 0x0102) {
                // attributeStart, attributeSize and attributeCount follow the namespace and name
                // words of the element extension, and each attribute's typed value sits 12 bytes
                // into the attribute.
                int start = u16(b, ext + 8), size = u16(b, ext + 10), count = u16(b, ext + 12);
                for (int i = 0; i < count; i++) {
                    swapValue(b, ext + start + i * size + 12);
                }
            } else if (chunk == 0x0104) {
                // A text node's typed value follows its 4-byte data index.
                swapValue(b, ext + 4);
            }
        }
    }

    /**
     * appendReplacement copies the text between matches unchanged, so only the digit after 0x7f0
     * changes; for example, 0x7f040001 becomes 0x7f010001.
     */
    private static String swapIds(String java) {
        Matcher m = SWAPPED_ID.matcher(java);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, "0x7f0" + (m.group(1).equals("1") ? "4" : "1") + m.group(2));
        }
        return m.appendTail(out).toString();
    }

    // ---- the check of the hand-written R.java ----

    private static Map<String, String> ids(String java) {
        Map<String, String> ids = new HashMap<>();
        // Each field is keyed by the nearest class line above it, for example "anim.fade"; a field
        // before any class line gets an empty prefix.
        String type = "";
        for (String line : java.split("\n")) {
            Matcher c = R_CLASS.matcher(line);
            Matcher f = R_FIELD.matcher(line);
            if (c.find()) {
                type = c.group(1);
            } else if (f.find()) {
                // Ids are lowercased, so a difference in hex case alone is not reported as a
                // mismatch.
                ids.put(type + "." + f.group(1), f.group(2).toLowerCase());
            }
        }
        return ids;
    }

    /**
     * Only names present in both files are compared; a name found in just one of them is not
     * reported.
     */
    private static void checkIds(String handWritten, String generated) {
        Map<String, String> ours = ids(handWritten), theirs = ids(generated);
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, String> e : ours.entrySet()) {
            String id = theirs.get(e.getKey());
            if (id != null && !id.equals(e.getValue())) {
                wrong.add("R." + e.getKey() + " is " + e.getValue() + " in R.java but " + id + " in the apk");
            }
        }
        if (!wrong.isEmpty()) {
            // All mismatches are gathered before throwing, so one failed build lists every id that
            // needs pinning.
            throw new IllegalStateException("pin these in res/values/public.xml:\n" + String.join("\n", wrong));
        }
    }
}
