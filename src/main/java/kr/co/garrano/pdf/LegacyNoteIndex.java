/*
 * Indexes an old single-file note document in one streaming pass. A byte-counting Scanner walks
 * the root JSON object and copies every field except pages into metadata. For each entry of the
 * pages object it records where the stroke array starts and how many bytes it spans. page() later
 * seeks to that range and parses only that array. It refuses to read if the file's size or
 * modification time differs from what the constructor recorded after its scan.
 */
package kr.co.garrano.pdf;

import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds an exact byte-range index for an old one-file note document.
 *
 * <p>The format stores every page as {@code {"NNNN":[strokes]}} inside the root "pages" object.
 * The document structure is scanned so that each page's stroke array can later be read back
 * directly from its byte range.
 */
final class LegacyNoteIndex {
    /**
     * Caps both a single scanned value and a page read back in page(), which also keeps the int
     * cast of a range length in range.
     */
    private static final int VALUE_LIMIT = 96 * 1024 * 1024;

    private final File file;
    /**
     * Size and modification time seen after the scan; page() compares them with the live file to
     * detect a changed source.
     */
    private long length;
    private long modified;

    /** Parsed root fields except pages, which is indexed rather than materialized. */
    final JSONObject metadata = new JSONObject();

    /** Page number to exact UTF-8 byte range containing that page's stroke array. */
    final Map<Integer, long[]> ranges = new LinkedHashMap<Integer, long[]>();

    /** Pages whose stroke array is non-empty. */
    final Set<Integer> annotated = new HashSet<Integer>();

    LegacyNoteIndex(File source, NoteBudget budget) throws Exception {
        file = source;
        try (FileInputStream input = new AtomicFile(source).openRead();
                Scanner scanner = new Scanner(input)) {
            scanner.expect('{');
            Set<String> keys = new HashSet<String>();
            boolean firstField = true;
            boolean hasPages = false;
            while (!scanner.at('}')) {
                if (!firstField) scanner.expect(',');
                String key = scanner.key();
                // Root keys must be unique, so a repeated key, including a second pages object,
                // aborts the load instead of overriding an earlier value.
                if (!keys.add(key)) {
                    throw new IOException("필기 정보가 중복되어 있습니다.");
                }
                scanner.expect(':');
                if ("pages".equals(key)) {
                    hasPages = true;
                    scanner.expect('{');
                    boolean firstPage = true;
                    while (!scanner.at('}')) {
                        if (!firstPage) scanner.expect(',');
                        // Page keys must be canonical integers (see number), and each may appear
                        // only once.
                        int page = number(scanner.key());
                        if (ranges.containsKey(page)) {
                            throw new IOException("필기 쪽 번호가 중복되었습니다.");
                        }
                        scanner.expect(':');
                        // Whitespace is skipped first so start is the offset of the array's
                        // opening byte, not of the gap before it.
                        scanner.space();
                        long start = scanner.position;
                        String raw = scanner.value();
                        // Parsing here checks that the slice is a JSON array; a page value of any
                        // other type fails the whole load.
                        JSONArray strokes = new JSONArray(raw);
                        budget.include(page, strokes);
                        // The range is {offset, length} in bytes because Scanner counts bytes;
                        // e.g. an array occupying bytes 120 through 139 gives {120, 20}.
                        ranges.put(page, new long[] { start, scanner.position - start });
                        if (strokes.length() > 0) annotated.add(page);
                        firstPage = false;
                    }
                    scanner.expect('}');
                } else {
                    // Wrapping the raw text as the value of a one-field object lets org.json parse
                    // any value type, scalar or container, with one call.
                    metadata.put(key, new JSONObject("{\"value\":" + scanner.value() + "}").get("value"));
                }
                firstField = false;
            }
            scanner.expect('}');
            scanner.space();
            // Any non-whitespace byte after the closing brace, or a root without pages, makes the
            // document invalid.
            if (scanner.peek() != -1 || !hasPages) {
                throw new IOException("필기 데이터가 올바르지 않습니다.");
            }
        }
        this.length = source.length();
        this.modified = source.lastModified();
    }

    /**
     * Returns a copy, so callers can change the set without touching ranges.
     */
    Set<Integer> pages() {
        return new HashSet<Integer>(ranges.keySet());
    }

    JSONArray page(int page) throws Exception {
        long[] range = ranges.get(page);
        // A page missing from the index reads as no strokes rather than an error.
        if (range == null) return new JSONArray();
        if (!file.isFile() || file.length() != length || file.lastModified() != modified) {
            throw new IOException("필기 원본이 바뀌었습니다. 자료를 다시 열어 주세요.");
        }
        if (range[1] > VALUE_LIMIT) throw new IOException("이 쪽의 필기 데이터가 너무 큽니다.");
        byte[] bytes = new byte[(int) range[1]];
        try (RandomAccessFile random = new RandomAccessFile(file, "r")) {
            random.seek(range[0]);
            random.readFully(bytes);
        }
        return new JSONArray(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Accepts only a canonical decimal in [0, MAX_PAGES): "7" passes, while "007" and "+7" parse
     * to 7 but fail the round-trip comparison with String.valueOf. Parse and range failures alike
     * surface as IOException.
     */
    static int number(String text) throws IOException {
        try {
            int page = Integer.parseInt(text);
            if (page < 0 || page >= SolutionPages.MAX_PAGES || !String.valueOf(page).equals(text)) {
                throw new NumberFormatException();
            }
            return page;
        } catch (NumberFormatException error) {
            throw new IOException("필기 쪽 번호가 올바르지 않습니다.", error);
        }
    }

    /**
     * One-byte-lookahead reader that counts consumed bytes in position, which makes the recorded
     * ranges byte offsets rather than character offsets.
     */
    private static final class Scanner implements Closeable {
        private final InputStream in;
        /**
         * -2 means nothing is buffered; -1 is end of stream, so EOF stays cached across repeated
         * peeks.
         */
        private int look = -2;
        long position;

        Scanner(InputStream input) {
            in = new BufferedInputStream(input, 64 * 1024);
        }

        int peek() throws IOException {
            if (look == -2) look = in.read();
            return look;
        }

        int take() throws IOException {
            int value = peek();
            look = -2;
            if (value != -1) position++;
            return value;
        }

        /**
         * Treats every byte up to and including space, control bytes too, as whitespace.
         */
        void space() throws IOException {
            while (peek() >= 0 && peek() <= ' ') take();
        }

        boolean at(char expected) throws IOException {
            space();
            return peek() == expected;
        }

        void expect(char expected) throws IOException {
            space();
            if (take() != expected) throw new IOException("필기 JSON 형식이 올바르지 않습니다.");
        }

        /**
         * Captures the quoted key with value(), then decodes its escapes by parsing it as the only
         * element of an array.
         */
        String key() throws Exception {
            space();
            if (peek() != '"') throw new IOException("필기 항목 이름이 올바르지 않습니다.");
            String raw = value();
            return new JSONArray("[" + raw + "]").getString(0);
        }

        /**
         * Copies one JSON value's raw bytes without parsing it. Strings and containers end at the
         * byte that closes them, while bare scalars such as 123 or true end before the next comma,
         * closing bracket or whitespace.
         */
        String value() throws IOException {
            space();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int first = peek();
            if (first < 0) throw new EOFException("필기 JSON이 잘렸습니다.");
            boolean container = first == '{' || first == '[';
            int depth = 0;
            boolean inQuote = false;
            boolean escaped = false;
            while (true) {
                int value = peek();
                if (value < 0) throw new EOFException("필기 JSON이 잘렸습니다.");
                // The size test forces the first byte to be consumed even when it is a delimiter,
                // so every call advances.
                if (!inQuote && depth == 0 && output.size() > 0
                        && (value == ',' || value == '}' || value == ']' || value <= ' ')) {
                    break;
                }
                value = take();
                output.write(value);
                if (output.size() > VALUE_LIMIT) {
                    throw new IOException("이 쪽의 필기 데이터가 너무 큽니다.");
                }
                // Escape tracking keeps \" from closing a string, and quote tracking keeps
                // brackets inside strings from changing depth. For ["a]",[1]], depth goes to 1,
                // stays 1 through the quoted ], rises to 2 and returns to 0 at the last ], where
                // the loop stops.
                if (inQuote) {
                    if (escaped) escaped = false;
                    else if (value == '\\') escaped = true;
                    else if (value == '"') inQuote = false;
                } else if (value == '"') {
                    inQuote = true;
                } else if (value == '{' || value == '[') {
                    depth++;
                } else if (value == '}' || value == ']') {
                    depth--;
                }
                // A closer with no opener, such as a value starting with ], is rejected here.
                if (depth < 0) throw new IOException("필기 JSON 형식이 올바르지 않습니다.");
                if (!inQuote && depth == 0 && (container || first == '"')) break;
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
