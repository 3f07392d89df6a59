package kr.co.garrano.pdf;

/** Immutable editor geometry. */
final class EditorPlacement {
    final int left;
    final int top;
    final int width;
    final int height;

    private EditorPlacement(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Clips the raw bounds to the page, falls back to the whole page when the
     * visible part is too small, and insets the result by a symmetrical margin.
     */
    static EditorPlacement bounds(
            int pageWidth, int pageHeight, int rawLeft, int rawTop,
            int rawWidth, int rawHeight, int viewportWidth, int minEditor) {
        int left = Math.max(0, rawLeft);
        int top = Math.max(0, rawTop);
        int right = Math.min(pageWidth, rawLeft + rawWidth);
        int bottom = Math.min(pageHeight, rawTop + rawHeight);

        // A visible span narrower than half the viewport (or than the page) is widened to the
        // whole page width. Height falls back the same way below minEditor*12.
        int edgeThreshold = Math.min(pageWidth, viewportWidth / 2);
        if (right - left < edgeThreshold) {
            left = 0;
            right = pageWidth;
        }
        if (bottom - top < Math.min(pageHeight, minEditor * 12)) {
            top = 0;
            bottom = pageHeight;
        }

        int visibleWidth = right - left;
        int visibleHeight = bottom - top;
        // The inset never takes the last pixel: visibleWidth 10 with minEditor 16 gives inset 4
        // and width 2.
        int inset = Math.min(minEditor, Math.max(0, (visibleWidth - 1) / 2));
        int vertical = Math.min(minEditor, Math.max(0, (visibleHeight - 1) / 2));
        return new EditorPlacement(
                left + inset, top + vertical, Math.max(1, visibleWidth - inset * 2),
                Math.max(1, visibleHeight - vertical * 2));
    }

    /**
     * The size is clamped to the bounds, with height at least 1. The box starts offset left of
     * and above the anchor, then is pushed back inside the bounds.
     */
    static EditorPlacement anchored(EditorPlacement bounds, int anchorLeft,
            int anchorTop, int preferredWidth, int preferredHeight, int offset) {
        int width = Math.min(bounds.width, preferredWidth);
        int height = Math.min(bounds.height, Math.max(1, preferredHeight));
        int left = Math.max(bounds.left,
                Math.min(anchorLeft - offset, bounds.left + bounds.width - width));
        int top = Math.max(bounds.top,
                Math.min(anchorTop - offset, bounds.top + bounds.height - height));
        return new EditorPlacement(left, top, width, height);
    }
}
