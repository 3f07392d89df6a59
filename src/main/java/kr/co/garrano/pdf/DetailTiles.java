/*
 * Works out which fixed-size squares of a higher-resolution copy of a zoomed page fall inside the
 * viewport. visible picks one detail width from the zoom, a byte budget and MAX_DIM, then walks
 * the SIZE grid over the visible area and returns one Tile per cell. Each Tile compares by page,
 * detail size and grid origin, so equal plans match.
 */
package kr.co.garrano.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Plans the detail tiles that cover the visible part of a zoomed page. */
final class DetailTiles {
    static final int SIZE = 512;
    static final int MAX_DIM = 1_048_576;

    private DetailTiles() {}

    /**
     * Pixel bounds reach one pixel past each edge of the SIZE cell, clamped to the detail image,
     * and bytes() counts four bytes per pixel over those bounds.
     */
    static final class Tile {
        final int page;
        final int width;
        final int height;
        final int x;
        final int y;

        Tile(int page, int width, int height, int x, int y) {
            this.page = page;
            this.width = width;
            this.height = height;
            this.x = x;
            this.y = y;
        }

        int left() { return Math.max(0, x - 1); }
        int top() { return Math.max(0, y - 1); }
        int right() { return Math.min(width, x + SIZE + 1); }
        int bottom() { return Math.min(height, y + SIZE + 1); }
        float scaleX(int viewWidth) { return width / (float) viewWidth; }
        float scaleY(int viewHeight) { return height / (float) viewHeight; }
        int bytes() {
            return (right() - left()) * (bottom() - top()) * 4;
        }

        @Override
        public int hashCode() {
            return (((page * 31 + width) * 31 + height) * 31 + x) * 31 + y;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Tile)) return false;
            Tile tile = (Tile) other;
            return page == tile.page && width == tile.width && height == tile.height
                    && x == tile.x && y == tile.y;
        }
    }

    static List<Tile> visible(int page, int baseWidth, int baseHeight,
                              float left, float top, float scaledWidth,
                              float scaledHeight, int viewWidth, int viewHeight,
                              long byteBudget) {
        // Returns nothing unless the page is zoomed more than 6% past its base width and some part
        // of it overlaps the view; a NaN scaledWidth also fails this test.
        if (page < 0 || baseWidth <= 0 || baseHeight <= 0
                || viewWidth <= 0 || viewHeight <= 0
                || !(scaledWidth > baseWidth * 1.06f)
                || !(scaledHeight > 0)
                || left >= viewWidth || top >= viewHeight
                || left + scaledWidth <= 0 || top + scaledHeight <= 0) {
            return Collections.emptyList();
        }
        // The detail width follows the zoom, limited by the byte budget for the
        // viewport and by MAX_DIM, and is rounded up to a multiple of a sharp step.
        double resolutionGain = Math.min(1.125, Math.sqrt(
                byteBudget * 0.63d / (4.0d * viewWidth * viewHeight)));
        double maxByPixels = Math.min(MAX_DIM,
                MAX_DIM * (double) baseWidth / baseHeight);
        // With a 1000x1400 base, scaledWidth 3000, a 1080x2000 view and a 64 MiB budget, the gain
        // caps at 1.125, so the request is 3375, already a multiple of the 125 step.
        double requestedWidth = scaledWidth * resolutionGain;
        double minimumSharpWidth = Math.max(16d, baseWidth / 8d);
        int width = (int) Math.min(
                Math.ceil(requestedWidth / minimumSharpWidth) * minimumSharpWidth,
                Math.min(maxByPixels, MAX_DIM));
        int height = Math.max(1, (int) Math.round(
                baseHeight * (double) width / baseWidth));
        // Skips detail when the chosen width is at most 3.5% above the base, for example when a
        // small budget keeps the gain low.
        if (width <= baseWidth * 1.035) return Collections.emptyList();
        // With left -1000, top -500 and scaledHeight 4200 in that example, the visible span maps
        // to x 1125 to 2340 and y 562 to 2813 in detail pixels.
        int firstX = Math.max(0, (int) Math.floor(-(double) left * width / scaledWidth));
        int firstY = Math.max(
                0, (int) Math.floor(-(double) top * height / scaledHeight));
        int lastX = Math.min(width,
                (int) Math.ceil(((double) viewWidth - left) * width / scaledWidth));
        int lastY = Math.min(height,
                (int) Math.ceil(((double) viewHeight - top) * height / scaledHeight));
        List<Tile> tiles = new ArrayList<>();
        // Loops start at the grid line at or before the first visible pixel, giving columns 1024
        // to 2048 and rows 512 to 2560, 15 tiles.
        for (int y = (firstY / SIZE) * SIZE; y < lastY; y += SIZE) {
            for (int x = (firstX / SIZE) * SIZE; x < lastX; x += SIZE) {
                tiles.add(new Tile(page, width, height, x, y));
            }
        }
        return tiles;
    }
}
