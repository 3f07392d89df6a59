/*
 * Tracks the last saved document and page and whether ink changed since then; needsSave is true
 * after reset or inkChanged, or when the document or page differs from the last saved pair.
 */
package kr.co.garrano.pdf;

final class SaveState {
    private String document;
    private int page = -1;
    private boolean changed = true;

    void reset() {
        document = null;
        page = -1;
        changed = true;
    }

    void inkChanged() {
        changed = true;
    }

    boolean needsSave(String currentDocument, int currentPage) {
        return changed || document == null || !document.equals(currentDocument) ||
                page != currentPage;
    }

    void saved(String currentDocument, int currentPage) {
        document = currentDocument;
        page = currentPage;
        changed = false;
    }
}
