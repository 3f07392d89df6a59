/*
 * Searches a PDF's text page by page for one query and reports each page's result to a listener in
 * page order. Text comes from a PDFBox text stripper, is normalized, and is kept in a per-page
 * cache capped by a total character budget. Once every page is cached, a later run needs no PDF
 * parsing. The cache arrays are sized by the constructor's page count, and run rejects a file
 * whose page count differs. The current thread's interrupt flag is polled throughout, so an
 * interrupt stops the search with a CancellationException.
 */
package kr.co.garrano.pdf;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.Normalizer;
import java.util.concurrent.CancellationException;

final class DocumentTextSearch {
    /**
     * Called once per page with the 0-based page index, the snippet around the first match or
     * null, whether the normalized page text is non-empty, and whether extraction of that page was
     * cut short.
     */
    interface Listener {
        void page(int page, String hit, boolean text, boolean limited);
    }

    /**
     * Per-page limit, used both as the glyph count the stripper accepts and as the character count
     * PageBuffer keeps.
     */
    private static final int PAGE_CHARS = 196_608;
    /**
     * Total cached characters across all pages (3,145,728); pages past this budget are delivered
     * but not cached, so the fast path in run stays off.
     */
    private static final int CACHE_CHARS = 3 * 1024 * 1024;

    private final String[] cached;
    private final boolean[] clipped;
    /**
     * Number of non-null entries in cached; reaching cached.length enables the cache-only path in
     * run.
     */
    private int cachedPages;
    private int chars;

    DocumentTextSearch(int pages) {
        cached = new String[pages];
        clipped = new boolean[pages];
    }

    /**
     * Applies NFKC, drops zero-width space, BOM and soft hyphen, and collapses each whitespace run
     * into one space with none at either end; for example "  A \t B  " becomes "A B".
     */
    static String normalize(String value) {
        String text = Normalizer.normalize(value, Normalizer.Form.NFKC);
        StringBuilder out = new StringBuilder(text.length());
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\u200B' || ch == '\uFEFF' || ch == '\u00AD') continue;
            if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) {
                space = true;
            } else {
                // A space is written only before the next visible character, so leading and
                // trailing whitespace never reach the output.
                if (space && out.length() > 0) out.append(' ');
                out.append(ch);
                space = false;
            }
        }
        return out.toString();
    }

    static String queryKey(String query) {
        // Spaces are removed entirely because firstHit skips spaces in the page text, so "a b"
        // still matches the text "ab" and the other way round.
        return normalize(query).replace(" ", "");
    }

    String lastQuery = "";

    /**
     * Scans for the query character by character, ignoring case and skipping spaces in the text;
     * e.g. query "ab" in "x a b" starts at index 2, skips the space and ends with at = 5. It
     * returns up to 24 characters before the match and 38 after it, with "…" marking each cut end.
     */
    static String firstHit(String text, String query) {
        if (query.isEmpty()) return null;
        for (int start = 0; start < text.length(); start++) {
            if (!same(text.charAt(start), query.charAt(0))) continue;
            int at = start + 1;
            int matched = 1;
            while (at < text.length() && matched < query.length()) {
                char ch = text.charAt(at++);
                if (ch == ' ') continue;
                if (!same(ch, query.charAt(matched))) break;
                matched++;
            }
            // A partial match falls through to try the next start position; matched can only fall
            // short when the text ran out or a character differed.
            if (matched != query.length()) continue;
            int from = Math.max(0, start - 24);
            int to = Math.min(text.length(), at + 38);
            return (from > 0 ? "…" : "")
                    + text.substring(from, to)
                    + (to < text.length() ? "…" : "");
        }
        return null;
    }

    private static boolean same(char a, char b) {
        return a == b || Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    /**
     * Uses isInterrupted, which leaves the flag set, so every later check on the same thread also
     * throws.
     */
    private static void check() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    void run(Context context, File input, String query, Listener listener)
            throws IOException {
        String key = queryKey(query);
        if (key.isEmpty()) return;
        // Fast path only when every page is cached; otherwise the PDF is reopened, but already
        // cached pages skip glyph parsing in processPage.
        if (cachedPages == cached.length) {
            for (int page = 0; page < cached.length; page++) {
                check();
                deliver(page, cached[page], key, clipped[page], listener);
            }
            return;
        }

        // PDFBox on Android needs its resources initialized before a document is loaded.
        PDFBoxResourceLoader.init(context.getApplicationContext());
        // Buffers the document in temp files under the app cache directory instead of in heap
        // memory.
        try (PDDocument doc = PDDocument.load(input, MemoryUsageSetting
                .setupTempFileOnly().setTempDir(context.getCacheDir()))) {
            if (!doc.getCurrentAccessPermission().canExtractContent()) {
                throw new IOException("이 PDF는 본문 추출이 제한돼 있어요.");
            }
            // The cache is indexed by the page count given to the constructor, so a changed file
            // would put text under the wrong pages.
            if (doc.getNumberOfPages() != cached.length) {
                throw new IOException("PDF 쪽수가 바뀌었습니다. 문서를 다시 열어 주세요.");
            }

            PageBuffer buffer = new PageBuffer();
            class Extract extends PDFTextStripper {
                int nextPage;
                int scannedGlyphs;

                Extract() throws IOException {
                    setSortByPosition(true);
                    setLineSeparator(" ");
                    setWordSeparator(" ");
                }

                /**
                 * Caches a page only on its first emit and only if it fits the remaining
                 * CACHE_CHARS budget, then always delivers it.
                 */
                void emit(int page, String text, boolean limited) {
                    check();
                    if (cached[page] == null && chars + text.length()
                            <= CACHE_CHARS) {
                        cached[page] = text;
                        clipped[page] = limited;
                        chars += text.length();
                        cachedPages++;
                    }
                    deliver(page, text, key, limited, listener);
                }

                /**
                 * Emits empty text for each page from nextPage up to, but not including, through,
                 * so pages that processPage never saw still reach the listener in order.
                 */
                void blanks(int through) {
                    while (nextPage < through) emit(nextPage++, "", false);
                }

                @Override
                public void processPage(PDPage page) throws IOException {
                    check();
                    // getCurrentPageNo is 1-based; the cache and listener use 0-based indices.
                    int index = getCurrentPageNo() - 1;
                    blanks(index);
                    if (cached[index] == null) {
                        // The buffer and glyph counter are shared across pages and must be reset
                        // before each page's text is written.
                        buffer.reset();
                        scannedGlyphs = 0;
                        super.processPage(page);
                        emit(index, normalize(buffer.value.toString()),
                                buffer.clipped);
                    } else {
                        emit(index, cached[index], clipped[index]);
                    }
                    nextPage = index + 1;
                }

                @Override
                protected void processTextPosition(TextPosition glyph) {
                    // Polls for cancellation on glyphs 0, 256, 512 and so on, keeping the check
                    // cheap inside the per-glyph path.
                    if ((scannedGlyphs++ & 0xff) == 0) check();
                    // Glyphs past PAGE_CHARS are dropped and the page is marked clipped; parsing
                    // continues, but no more text is collected.
                    if (scannedGlyphs > PAGE_CHARS) {
                        buffer.clipped = true;
                        return;
                    }
                    super.processTextPosition(glyph);
                }
            }

            Extract extract = new Extract();
            extract.writeText(doc, buffer);
            // Covers pages after the last one processPage handled, so the listener hears about
            // every page.
            extract.blanks(cached.length);
        }
    }

    private static void deliver(
            int page, String text, String key, boolean limited, Listener listener) {
        // An empty page gets a null hit and a false text flag.
        listener.page(page, firstHit(text, key), !text.isEmpty(), limited);
    }

    /** Bounded writer collecting the text of one page. */
    static final class PageBuffer extends Writer {
        final StringBuilder value = new StringBuilder();
        boolean clipped;

        void reset() {
            value.setLength(0);
            clipped = false;
        }

        @Override
        public void write(char[] chunk, int offset, int length) {
            // Keeps only what fits within PAGE_CHARS; e.g. with 196,600 chars held, a 20-char
            // write keeps 8 and sets clipped.
            int available = Math.min(length, PAGE_CHARS - value.length());
            value.append(chunk, offset, available);
            if (available < length) clipped = true;
        }

        /**
         * The collected text stays in value for emit to read after each page, so flush and close
         * do nothing.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
