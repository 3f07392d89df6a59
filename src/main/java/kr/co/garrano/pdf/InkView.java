/*
 * Displays one page bitmap with an editable annotation layer. Pen and highlighter polylines, text
 * boxes, images and shapes are held as strokes in 0..1 page coordinates and exchanged as JSON
 * arrays. Input is routed by tool type: stylus pointers draw, erase, lasso, place shapes or move
 * text, while fingers pan and pinch-zoom, or write when finger writing is on. In continuous mode a
 * ContinuousProvider supplies neighbor pages drawn above and below the active page, and the active
 * page switches as scrolling brings another page under the view center. Each committed edit pushes
 * a JSON snapshot or a tail marker onto a per-page undo list kept per document.
 */
package kr.co.garrano.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InkView extends View {
    /**
     * Undo and redo entries starting with this prefix carry a JSON array holding exactly one
     * serialized stroke, and applying one appends that stroke. The REMOVE_TAIL marker below drops
     * the last stroke instead, so adding a single stroke never needs a full page snapshot.
     */
    private static final String APPEND_TAIL = "append-tail:";
    private static final String REMOVE_TAIL = "remove-tail";
    /**
     * pushHistory trims each undo or redo list once it holds more than this many entries, or more
     * than MAX_HISTORY_CHARS characters counted from the newest entry. The newest entry is kept
     * even when it alone is larger than the character limit.
     */
    private static final int MAX_HISTORY_STATES = 30;
    private static final int MAX_HISTORY_CHARS = 600_000;
    /**
     * copyLasso refuses a selection whose serialized JSON is longer than this many characters,
     * which keeps the shared clipboard string bounded.
     */
    private static final int MAX_CLIPBOARD_CHARS = 8 * 1024 * 1024;
    /**
     * pageHistories holds undo state for at most this many pages of one document, and the least
     * recently used page is evicted first.
     */
    private static final int MAX_HISTORY_PAGES = 8;
    /**
     * zoomMode values. getReadingViewport also stores them as a float in the first slot of its
     * array, and restoreReadingViewport accepts only these three.
     */
    private static final int FIT_PAGE = 0;
    private static final int FIT_WIDTH = 1;
    private static final int CUSTOM_ZOOM = 2;
    /**
     * Continuous page index that pendingScrollDelta belongs to, or -1 when no scroll is deferred.
     * The delta is applied again only while this still equals continuousIndex.
     */
    private int pendingScrollPage = -1;
    /**
     * Budgets for the inkGeometry path cache of the active page. Strokes that arrive after either
     * cap is reached are redrawn from their points on every frame instead of being cached.
     */
    private static final int MAX_CACHED_PATHS = 2_048;
    private static final int MAX_CACHED_POINTS = 120_000;
    /**
     * Budgets for the neighborInk map: at most four neighbor pages keep parsed strokes, each with
     * its own path cache capped in paths and total points.
     */
    private static final int MAX_NEIGHBOR_INK_PAGES = 4;
    private static final int MAX_NEIGHBOR_CACHED_PATHS = 1_024;
    private static final int MAX_NEIGHBOR_CACHED_POINTS = 60_000;
    /**
     * Byte budget for the static decoded image cache, estimated as width × height × 4 for each
     * bitmap.
     */
    private static final int MAX_IMAGE_CACHE_BYTES = 8 * 1024 * 1024;
    /**
     * Static, so one lasso clipboard is shared by every InkView in the process, and always
     * accessed under CLIPBOARD_LOCK. The bounds array holds left, top, right, bottom and the
     * source page aspect (height / width).
     */
    private static String sessionClipboard;
    private static float[] sessionClipboardBounds;
    /**
     * Access-ordered LinkedHashMap keyed by the encoded image string, so iteration starts at the
     * least recently used bitmap when decodedImage evicts.
     */
    private static final LinkedHashMap<String, Bitmap> IMAGE_CACHE =
            new LinkedHashMap<>(8, 0.75f, true);
    private static long imageCacheBytes;
    /**
     * Eraser radii as fractions of the page width, indexed by eraserSize (0..2). Erasing adds half
     * the hit stroke's width to the chosen radius.
     */
    private static final float[] ERASER_RADII = { 0.005f, 0.012f, 0.027f };
    private static final Object CLIPBOARD_LOCK = new Object();
    /**
     * True from a text tap or beginTextEntry until finishTextEntry. While set, page normalization,
     * image insertion and lasso selection stay disabled.
     */
    private boolean textDialogOpen;
    private ContinuousProvider continuousProvider;
    /**
     * continuousIndex is the active page's index in the provider's sequence, and continuousCount
     * bounds neighbor lookups and the scroll clamping at both ends.
     */
    private int continuousIndex;
    private int continuousCount;
    /**
     * In continuous mode every page is drawn at this on-screen width in pixels, and each page's
     * height follows its own aspect. A value of 0 means unset, so pageW falls back to fit × zoom.
     */
    private float continuousWidth;
    /**
     * Reentrancy guard held while the provider's activatePage runs. While it is set,
     * normalizeActivePage and nested activatePage calls return at once.
     */
    private boolean continuousSwitching;
    /**
     * Set while scrolling is held back waiting for a neighbor page. onDraw then shows a loading
     * status line.
     */
    private boolean waitingForPage;
    /**
     * Scroll that normalizeActivePage removed because a neighbor page was missing. panBy or
     * onNeighborReady add it back once the page can be shown.
     */
    private float pendingScrollDelta;

    /**
     * Parsed ink and path caches for recently drawn neighbor pages, keyed by page index and
     * access-ordered for eviction in drawNeighbor.
     */
    private final LinkedHashMap<Integer, NeighborInk> neighborInk =
            new LinkedHashMap<>(MAX_NEIGHBOR_INK_PAGES, 0.75f, true);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pageEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Active page image. Its pixel width and height form the coordinate space in which ink paths
     * and text layout are built.
     */
    private Bitmap bitmap;
    /**
     * Annotations of the active page in drawing order. Text editing callers refer to strokes by
     * their index in this list, so removal and insertion order matter.
     */
    private final ArrayList<Stroke> strokes = new ArrayList<>();
    /**
     * Per-page undo state for historyDocument, access-ordered so setHistoryContext can evict the
     * least recently used page.
     */
    private final LinkedHashMap<Integer, PageHistory> pageHistories =
            new LinkedHashMap<>(MAX_HISTORY_PAGES, 0.75f, true);
    /**
     * History list currently used by undo, redo and checkpoint. It is either an entry of
     * pageHistories or a detached instance when no context is set.
     */
    private PageHistory pageHistory = new PageHistory();
    private int historyPage = -1;
    private String historyDocument;
    /**
     * One-shot flag: setStrokes keeps the current pageHistory only when it is set, then clears it.
     * setHistoryContext or restoreHistory must therefore run right before setStrokes for undo to
     * survive a page load.
     */
    private boolean historyContextSet;
    /**
     * Stroke being drawn by the pen. newLine appends it to strokes at once so it renders live, and
     * activeStrokePath never caches it because it grows on every sample.
     */
    private Stroke current;
    /**
     * Copy of strokes taken when a finger writing gesture starts. It lets finishGesture roll the
     * finger's ink back when the touch becomes a pinch, and getStrokes returns it while the
     * gesture is open.
     */
    private ArrayList<Stroke> fingerBase;
    /**
     * Strokes as they were before the first erase of the current segment. finishSegment serializes
     * it as the undo entry because erasing can remove or split any stroke.
     */
    private ArrayList<Stroke> eraseBase;
    /**
     * Previous eraser position in page coordinates, so eraseBetween can fill the gap between touch
     * samples.
     */
    private Point lastErasePoint;
    /**
     * Undo entry to push when a pen segment ends: REMOVE_TAIL for a new line, since undoing only
     * has to drop the appended stroke.
     */
    private String pendingBefore;
    /**
     * Set when the current segment removed or split anything. This decides whether an eraser
     * segment produces an undo entry.
     */
    private boolean erased;
    private String eraserMode = "partial";
    private int eraserSize = 1;
    private String mode = "pen", selectionMode = "freehand";
    private int color = Color.BLACK;
    private int markerOpacity = 80;
    private boolean eraseOnlyHighlights;
    /**
     * width is the pen width in page-width units (clamped .001..08). zoom multiplies the fitted
     * page size in single-page mode (1..5). panX and panY offset the page center from the view
     * center in pixels.
     */
    private float width = .004f, zoom = 1f, panX = 0, panY = 0;
    /**
     * Current zoom mode. Fit modes are applied again when the bitmap or view size changes, while
     * CUSTOM_ZOOM keeps the current scale.
     */
    private int zoomMode = FIT_WIDTH;
    /**
     * pendingPageFit marks a fit still owed to a new bitmap or size. It waits in
     * applyPendingPageFit until the view has a non-zero size.
     */
    private boolean pendingPageFit, readOnly, zoomLocked;
    /**
     * Kind of the open stylus segment: 0 none, 1 pen or highlighter, 2 eraser, 3 lasso, 5 shape,
     * and 4 for a held stylus whose input is ignored, such as after the barrel is released in
     * text, lasso or shape mode.
     */
    private int gestureKind = 0;
    private Runnable changed, historyChanged, viewChanged;
    /**
     * Pointer ids, -1 when none. stylusPointer owns editing, fingerPointer pans, textPointer
     * tracks a text-mode gesture, and textDragIndex is the strokes index of the text being
     * dragged.
     */
    private int stylusPointer = -1, fingerPointer = -1, textPointer = -1, textDragIndex = -1;
    /**
     * lastX and lastY are the last pan position in screen pixels. The textDown and textDragStart
     * values are the screen touch-down point and the dragged text's original anchor in page
     * coordinates.
     */
    private float lastX, lastY, textDownX, textDownY, textDragStartX, textDragStartY;
    private Stroke textDragOriginal;
    private Stroke textDragPreview;
    private Stroke textEntryPreview;
    private int textEntryPreviewIndex = -1;
    /**
     * Optional extra renderer called inside onDraw for each drawn page, with the canvas already
     * mapped to that page's bitmap pixels.
     */
    private DetailLayer detailLayer;

    /**
     * Only stores the layer and redraws; the layer's beginFrame, drawPage and endFrame are driven
     * from onDraw.
     */
    public void setDetailLayer(DetailLayer layer) {
        detailLayer = layer;
        invalidate();
    }
    private boolean textEntryPreviewActive;
    /**
     * textMoved turns a tap into a drag once the pointer leaves an 8dp slop. suppressFingerGesture
     * is set once a stylus takes part, and finger input is then ignored until a new ACTION_DOWN.
     */
    private boolean textMoved, multiFinger, focusValid, suppressFingerGesture;
    /**
     * True while the text gesture pointer is a stylus. It blocks page normalization and lets a
     * barrel press turn the gesture into erasing.
     */
    private boolean textStylusActive;

    /**
     * Last centroid of a multi-finger pan in screen pixels, valid only while focusValid is set.
     */
    private float focusX, focusY;
    private final ScaleGestureDetector scaleDetector;
    private TextTapListener textTapListener;
    /**
     * Cached Paths of active-page polylines in bitmap pixel coordinates, keyed by stroke identity.
     * geometryPoints counts the cached points against MAX_CACHED_POINTS.
     */
    private final IdentityHashMap<Stroke, Path> inkGeometry = new IdentityHashMap<>();
    private final Paint activeStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * geometryWidth and geometryHeight record the bitmap size the cached paths were built for, and
     * a different size clears the cache.
     */
    private int geometryPoints;
    private float geometryWidth, geometryHeight;
    /**
     * Bumped each time the path cache is cleared. Strokes compare it with their own boundsEpoch to
     * know when their cached bounding box must be recomputed.
     */
    private long geometryEpoch;
    /**
     * Eraser cursor position in screen pixels, drawn while erasing or while a stylus hovers with
     * eraser intent.
     */
    private boolean eraserCursorVisible;
    private float eraserCursorX, eraserCursorY;
    /**
     * Screen point where a pen segment resumed after a barrel release. sample starts a new line
     * there only once the stylus moves.
     */
    private float resumeX, resumeY;

    /**
     * Vertical gap between continuous pages: 16dp, converted to pixels.
     */
    private float gap() {
        return 16f * getResources().getDisplayMetrics().density;
    }

    /**
     * Entering, changing or leaving continuous mode drops any deferred scroll and the neighbor ink
     * cache, since indices may now name other pages. A null provider leaves continuous mode: the
     * text dialog flag is cleared and the shared width reset so pageW falls back to fit × zoom.
     * The count is clamped to at least 0.
     */
    public void setContinuousProvider(
            ContinuousProvider provider, int index, int count) {
        pendingScrollDelta = 0;
        pendingScrollPage = -1;
        waitingForPage = false;
        neighborInk.clear();
        if (provider == null) textDialogOpen = false;
        continuousProvider = provider;
        continuousIndex = index;
        continuousCount = Math.max(0, count);
        if (provider == null) continuousWidth = 0;
        invalidate();
        notifyViewChanged();
    }

    /**
     * Installs a newly activated page at the current scale, keeping the shared width, or the
     * current page width if none was set yet. pageTop is the screen y of the page's top edge, and
     * panY is solved from top() = (height − pageH) / 2 + panY. Example: view 1000 tall, page 1400
     * tall, pageTop −200 gives panY = −200 − (−200) = 0. A null bitmap is ignored.
     */
    public void setContinuousPage(
            Bitmap nextBitmap, JSONArray nextInk, int index, float pageTop) {
        if (nextBitmap == null) return;
        float previousWidth = continuousWidth > 0 ? continuousWidth : pageW();
        bitmap = nextBitmap;
        continuousIndex = index;
        continuousWidth = Math.max(1f, previousWidth);
        pendingPageFit = false;
        setStrokes(nextInk);
        panY = pageTop - (getHeight() - pageH()) / 2f;
        invalidate();
        notifyViewChanged();
    }

    /**
     * Called when a neighbor has loaded. Nothing happens while the stylus is drawing or a text
     * gesture or dialog is open, so the page under the pen never changes. Otherwise a scroll
     * deferred on this same page is added back before normalizing, which may now switch pages.
     */
    public void onNeighborReady() {
        if (continuousProvider == null || stylusPointer != -1
                || textStylusActive || textDialogOpen) return;
        if (pendingScrollPage == continuousIndex && pendingScrollDelta != 0) {
            panY += pendingScrollDelta;
            pendingScrollDelta = 0;
            pendingScrollPage = -1;
            waitingForPage = false;
        }
        normalizeActivePage();
        invalidate();
    }

    /**
     * Drops the deferred scroll, so the view stays where normalizeActivePage clamped it, and hides
     * the loading status.
     */
    public void onNeighborFailed() {
        pendingScrollDelta = 0;
        pendingScrollPage = -1;
        waitingForPage = false;
        invalidate();
    }

    /**
     * Number of neighbors to walk in each direction: view height / gap + 4, clamped to 8..512.
     * Example: 2000px height at density 2.5 gives gap 40, so 50 + 4 = 54 pages at most.
     */
    private int visibleNeighborLimit() {
        return Math.min(512, Math.max(8,
                (int) Math.ceil(getHeight()
                        / Math.max(1f, gap())) + 4));
    }

    /**
     * Clamps the size to a valid ERASER_RADII index, 0..2.
     */
    public void setEraserSize(int size) {
        eraserSize = Math.max(0, Math.min(ERASER_RADII.length - 1, size)); invalidate();
    }
    public int getEraserSize() { return eraserSize; }

    /**
     * A mode change cancels any open gesture and selection first. notifyHistory runs even without
     * a change because canUndo and canRedo depend on readOnly.
     */
    public void setReadOnly(boolean value) {
        if (value != readOnly) {
            endInputSession();
            resetLasso();
        }
        readOnly = value;
        notifyHistory();
        invalidate();
    }

    public boolean isReadOnly() { return readOnly; }

    /**
     * Locking stops pinch, zoom buttons and fit calls, but restoreReadingViewport still applies a
     * saved scale.
     */
    public void setZoomLocked(boolean value) {
        zoomLocked = value;
        invalidate();
        notifyViewChanged();
    }

    public boolean isZoomLocked() { return zoomLocked; }

    /**
     * Any value other than "rectangle" means freehand. A change cancels the open gesture and
     * clears the selection, since a half-drawn path of the old shape cannot carry over.
     */
    public void setSelectionMode(String value) {
        String next = "rectangle".equals(value) ? "rectangle" : "freehand";
        if (!next.equals(selectionMode)) { finishGesture(true); resetLasso(); }
        selectionMode = next;
    }

    public String getSelectionMode() { return selectionMode; }

    /**
     * Order matters: setBitmap resets the selection, text gestures and pan and fits the page, then
     * setStrokes loads the ink and resolves the history context.
     */
    public void setPage(Bitmap b, JSONArray j) {
        setBitmap(b);
        setStrokes(j);
    }

    public JSONArray getInk() { return getStrokes(); }

    // True while a stylus pen or eraser segment is still open.
    public boolean hasUncommittedInk() {
        return stylusPointer != -1 && fingerBase == null
                && (gestureKind == 1 || gestureKind == 2);
    }

    /**
     * Cancels the open gesture (finger ink is rolled back), the text gesture, any pinch and the
     * deferred scroll. The synthetic cancel event reaches the scale detector so the next pinch
     * starts fresh, and is recycled in finally even if the detector throws.
     */
    public void endInputSession() {
        finishGesture(true);
        cancelTextGesture();
        MotionEvent cancel = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        try {
            scaleDetector.onTouchEvent(cancel);
        } finally {
            cancel.recycle();
        }
        fingerPointer = -1;
        multiFinger = false;
        focusValid = false;
        suppressFingerGesture = false;
        barrelFromGeneric = false;
        pendingScrollDelta = 0;
        pendingScrollPage = -1;
        waitingForPage = false;
        eraserCursorVisible = false;
        notifyHistory();
        invalidate();
    }

    public void setTool(String tool) { setMode(tool); }
    public void setOnInkChanged(Runnable r) { setOnChange(r); }
    public void setOnTextTap(TextTapListener listener) { textTapListener = listener; }

    public String getViewLabel() {
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) return "";
        // Percent is the on-screen page width relative to the view width. Example: a 1350px page
        // in a 1080px view shows 125.
        int percent = Math.round(pageW() * 100f / getWidth());
        // Each fit label is used only while the page still matches that fit within 1.5px;
        // otherwise only the percent is returned.
        if (zoomMode == FIT_WIDTH && Math.abs(pageW() - getWidth()) < 1.5f) {
            return "\ud3ed \ub9de\ucda4 \u00b7 " + percent + "%";
        }
        if (zoomMode == FIT_PAGE && pageW() <= getWidth() + 1.5f
                && pageH() <= getHeight() + 1.5f) {
            return "\uc804\uccb4 \ubcf4\uae30 \u00b7 " + percent + "%";
        }
        return percent + "%";
    }

    public void setOnViewChanged(Runnable r) { viewChanged = r; notifyViewChanged(); }
    private void notifyViewChanged() { if (viewChanged != null) viewChanged.run(); }

    /**
     * Called by a host opening its own text editor; finishTextEntry clears the flag.
     */
    public void beginTextEntry() { textDialogOpen = true; }

    /**
     * Lets the host forward touches while a text dialog is open so fingers can still pan and pinch
     * through the read-only path without editing ink. Any non-finger pointer aborts: the pinch is
     * cancelled, finger state reset, and false returned so the caller can handle the event itself.
     */
    public boolean navigateTextEntry(MotionEvent event) {
        if (bitmap == null || !textDialogOpen) return false;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (event.getToolType(i) != MotionEvent.TOOL_TYPE_FINGER) {
                cancelScale(event);
                fingerPointer = -1; multiFinger = false;
                focusValid = false; suppressFingerGesture = false;
                return false;
            }
        }
        boolean handled = onReadOnlyTouch(event);
        int action = event.getActionMasked();
        // Once the gesture ends, the navigation state is cleared so the next forwarded gesture
        // starts clean.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            cancelScale(event);
            fingerPointer = -1; multiFinger = false;
            focusValid = false; suppressFingerGesture = false;
        }
        notifyViewChanged();
        return handled;
    }

    /**
     * Screen x for an editor over text: the existing text's anchor when index names a non-empty
     * stroke, otherwise the tap x clamped to 0..0.85 as putText clamps new text.
     */
    float editorAnchorX(float x, int index) {
        float anchor = index >= 0 && index < strokes.size() && !strokes.get(index).points.isEmpty()
                ? strokes.get(index).points.get(0).x : Math.max(0, Math.min(.85f, x));
        return left() + pageW() * anchor;
    }

    /**
     * Same as editorAnchorX for y, where new text is clamped to 0..0.95.
     */
    float editorAnchorY(float y, int index) {
        float anchor = index >= 0 && index < strokes.size() && !strokes.get(index).points.isEmpty()
                ? strokes.get(index).points.get(0).y : Math.max(0, Math.min(.95f, y));
        return top() + pageH() * anchor;
    }

    /**
     * Clears the preview and dialog flag, then runs onNeighborReady so a scroll deferred while
     * typing is applied and the active page normalized.
     */
    public void finishTextEntry() {
        clearTextEntryPreview();
        textDialogOpen = false;
        onNeighborReady();
    }

    boolean previewTextEntry(float x, float y, int index, String text, int textColor, float size) {
        return previewTextEntry(x, y, index, text, textColor, size, getTextBoxWidth(index));
    }

    /**
     * Builds an unsaved text stroke for live display. While the preview is active, onDraw hides
     * the stroke at index and draws this one in its place. Blank text leaves the preview active
     * but empty, so the edited text disappears and true is returned. Text that cannot be placed
     * returns false with no preview.
     */
    boolean previewTextEntry(float x, float y, int index, String text, int textColor, float size,
            float boxWidth) {
        textEntryPreviewActive = true;
        textEntryPreviewIndex = index;
        textEntryPreview = null;
        if (bitmap == null || text == null || text.trim().isEmpty()) {
            invalidate();
            return true;
        }
        if (!canPlaceText(x, y, index, text, size, boxWidth)) {
            invalidate();
            return false;
        }
        Stroke preview = new Stroke();
        preview.text = text;
        preview.color = textColor;
        preview.width = .004f;
        preview.textSize = Math.max(.005f, Math.min(.2f, size));
        preview.textBoxWidth = boxWidth;
        // An existing text keeps its anchor while being edited; new text anchors at the tap
        // clamped to 0..0.85 and 0..0.95.
        if (index >= 0 && index < strokes.size() && strokes.get(index).text != null) {
            Point start = strokes.get(index).points.get(0);
            preview.points.add(new Point(start.x, start.y));
        } else {
            preview.points.add(new Point(Math.max(0, Math.min(.85f, x)), Math.max(0, Math.min(.95f, y))));
        }
        // May move the anchor up so every wrapped line stays on the page.
        keepTextInsidePage(preview);
        textEntryPreview = preview;
        invalidate();
        return true;
    }

    void clearTextEntryPreview() {
        textEntryPreview = null;
        textEntryPreviewActive = false;
        textEntryPreviewIndex = -1;
        invalidate();
    }

    /**
     * Screen rectangle of the preview: the widest line and total line height are measured in
     * bitmap pixels, then scaled by pageW / bitmap width and pageH / bitmap height. Returns null
     * without a preview or page.
     */
    float[] textEntryPreviewBounds() {
        Stroke preview = textEntryPreview;
        if (preview == null || bitmap == null || preview.points.isEmpty()) return null;
        Paint measurer = new Paint(Paint.ANTI_ALIAS_FLAG);
        float widest = 0;
        for (String line : textLines(preview, bitmap.getWidth(), measurer)) {
            widest = Math.max(widest, measurer.measureText(line));
        }
        float x = left() + preview.points.get(0).x * pageW();
        float y = top() + preview.points.get(0).y * pageH();
        return new float[] { x, y, widest * pageW() / bitmap.getWidth() + x,
                textHeight(preview, bitmap.getWidth()) * pageH() / bitmap.getHeight() + y };
    }

    /**
     * Text size is a fraction of page width; .035 is the default for new text.
     */
    public float getTextSize(int index) {
        return index >= 0 && index < strokes.size() && strokes.get(index).text != null
                ? strokes.get(index).textSize : .035f;
    }

    /**
     * Room right of the anchor, at least 0.03. Example: an anchor at 0.85 allows a box 0.15 wide.
     */
    float maxTextBoxWidth(int index, float x) {
        float start = index >= 0 && index < strokes.size() && strokes.get(index).text != null
                ? strokes.get(index).points.get(0).x : Math.max(0, Math.min(.85f, x));
        return Math.max(.03f, 1 - start);
    }

    /**
     * 0 means no explicit box, and wrapping then runs to the page's right edge.
     */
    public float getTextBoxWidth(int index) {
        return index >= 0 && index < strokes.size() && strokes.get(index).text != null
                ? strokes.get(index).textBoxWidth : 0;
    }

    /**
     * New text defaults to the current pen color.
     */
    public int getTextColor(int index) {
        return index >= 0 && index < strokes.size() && strokes.get(index).text != null
                ? strokes.get(index).color : color;
    }

    public boolean canPlaceText(float x, float y, int index, String text, float size) {
        return canPlaceText(x, y, index, text, size, getTextBoxWidth(index));
    }

    /**
     * Measures at bitmap pixel scale and rejects an explicit box that runs past the right edge,
     * text with more wrapped lines than fit in the page height, or a line wider than the box by
     * over 0.5px. Wrapping asks for maxLines + 1 lines so it stops as soon as overflow is shown.
     * Example: page 1000px tall with 40px lines allows 25 lines.
     */
    public boolean canPlaceText(float x, float y, int index, String text, float size, float boxWidth) {
        if (readOnly || bitmap == null || !validTextBoxWidth(boxWidth)) return false;
        if (text == null || text.trim().isEmpty()) return true;
        Stroke probe = new Stroke();
        probe.text = text;
        probe.textSize = Math.max(.005f, Math.min(.2f, size));
        probe.textBoxWidth = boxWidth;
        if (index >= 0 && index < strokes.size() && strokes.get(index).text != null) {
            probe.points.add(strokes.get(index).points.get(0));
        } else {
            probe.points.add(new Point(Math.max(0, Math.min(.85f, x)), Math.max(0, Math.min(.95f, y))));
        }
        float startX = probe.points.get(0).x;
        // A tolerance of 1e-6 keeps a box ending exactly at the page edge from failing on float
        // rounding.
        if (boxWidth > 0 && startX + boxWidth > 1.000001f) return false;
        Paint measurer = new Paint(Paint.ANTI_ALIAS_FLAG);
        measurer.setTextSize(Math.max(1, probe.textSize * bitmap.getWidth()));
        Paint.FontMetrics metrics = measurer.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent + metrics.leading;
        int maxLines = Math.max(0, (int) Math.floor(bitmap.getHeight() / lineHeight));
        ArrayList<String> lines = wrappedTextLines(text, probe.textSize, startX, bitmap.getWidth(),
                measurer, boxWidth, maxLines + 1);
        if (lines.size() > maxLines) return false;
        if (boxWidth > 0) {
            for (String line : lines) {
                // A line can be wider than the box when breakText fits nothing and one code point
                // is forced onto the line.
                if (measurer.measureText(line) > bitmap.getWidth() * boxWidth + .5f) return false;
            }
        }
        return true;
    }

    /**
     * Accepts 0 (automatic width) or a width from 0.03 to 1; NaN and infinities fail every
     * comparison.
     */
    private static boolean validTextBoxWidth(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value)
                && (value == 0 || value >= .03f && value <= 1);
    }

    /**
     * An explicit width is cut to the room left of the anchor; automatic width uses that room
     * minus a .003 margin. Example: left 0.4 gives 0.597 automatically, and a preferred 0.8
     * becomes 0.6.
     */
    static float effectiveTextBoxWidth(float left, float preferredWidth) {
        float room = 1 - left;
        return preferredWidth > 0 ? Math.min(preferredWidth, Math.max(0, room))
                : Math.max(0, room - .003f);
    }

    /**
     * Height of the wrapped block in bitmap pixels, as line count × (descent − ascent + leading).
     * textLines has already set the measurer's text size.
     */
    private static float textHeight(Stroke s, float pageWidth) {
        Paint measurer = new Paint(Paint.ANTI_ALIAS_FLAG);
        ArrayList<String> lines = textLines(s, pageWidth, measurer);
        Paint.FontMetrics metrics = measurer.getFontMetrics();
        return lines.size() * (metrics.descent - metrics.ascent + metrics.leading);
    }

    /**
     * Moves the anchor up so the block's bottom stays on the page. Text taller than the page
     * yields a negative limit and is pinned at the top. Needs a bitmap and at least one point.
     */
    private void keepTextInsidePage(Stroke s) {
        float pageHeight = bitmap.getHeight();
        Point start = s.points.get(0);
        start.y = Math.max(0, Math.min(start.y, (pageHeight - textHeight(s, bitmap.getWidth())) / pageHeight));
    }

    public void putText(float x, float y, int index, String text, int textColor, float size) {
        putText(x, y, index, text, textColor, size, getTextBoxWidth(index));
    }

    /**
     * Commits text. Blank text on an existing index deletes that stroke, while blank new text is
     * ignored. A full snapshot is taken before any change so undo restores the previous text
     * exactly.
     */
    public void putText(float x, float y, int index, String text, int textColor, float size,
            float boxWidth) {
        if (readOnly) return;
        resetLasso();
        if (bitmap == null) return;
        if (text == null) text = "";
        // Editing applies only when index names a text stroke; any other index places new text at
        // the clamped tap point.
        boolean editing = index >= 0 && index < strokes.size() && strokes.get(index).text != null;
        if (!editing && text.trim().isEmpty()) return;
        if (!canPlaceText(x, y, index, text, size, boxWidth)) return;
        checkpoint();
        if (editing) {
            if (text.trim().isEmpty()) {
                strokes.remove(index);
            } else {
                Stroke s = strokes.get(index);
                s.text = text;
                s.textBoxWidth = boxWidth;
                s.color = textColor;
                s.textSize = Math.max(.005f, Math.min(.2f, size));
                keepTextInsidePage(s);
            }
        } else {
            Stroke s = new Stroke();
            s.color = textColor;
            s.width = .004f;
            s.text = text;
            s.textBoxWidth = boxWidth;
            s.textSize = Math.max(.005f, Math.min(.2f, size));
            s.points.add(new Point(Math.max(0, Math.min(.85f, x)), Math.max(0, Math.min(.95f, y))));
            keepTextInsidePage(s);
            strokes.add(s);
        }
        invalidate();
        notifyChange();
    }

    /**
     * Quick-scale and stylus scaling are disabled, so only two-finger pinches reach onScale.
     * onScale declines while a stylus is editing or zoom is locked.
     */
    public InkView(Context c) {
        super(c); setBackgroundColor(Color.rgb(231, 234, 238));
        scaleDetector = new ScaleGestureDetector(c,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                if (stylusPointer != -1 || zoomLocked) return false;
                // Continuous mode scales the shared page width within 0.25×..5× the view width and
                // holds the focus point fixed. oldCenterX here is the page's horizontal center, width
                // / 2 + panX.
                if (continuousProvider != null && bitmap != null) {
                    pendingScrollDelta = 0;
                    pendingScrollPage = -1; waitingForPage = false;
                    float oldW = pageW();
                    float nextW = Math.max(getWidth() * .25f,
                            Math.min(getWidth() * 5f,
                                    oldW * detector.getScaleFactor()));
                    float oldCenterX = getWidth() / 2f + panX;
                    float oldTop = top();
                    float ratio = nextW / oldW;
                    panX = detector.getFocusX()
                            - (detector.getFocusX() - oldCenterX) * ratio
                            - getWidth() / 2f;
                    continuousWidth = nextW;
                    // Keeps the focus row fixed using top() = (height − pageH) / 2 + panY.
                    // Example: focus y 500, old top 100, ratio 2 gives new top 500 − 400 × 2 =
                    // −300.
                    panY = detector.getFocusY()
                            - (detector.getFocusY() - oldTop) * ratio
                            - (getHeight() - pageH()) / 2f;
                    zoomMode = CUSTOM_ZOOM;
                    clampPan(); invalidate(); notifyViewChanged();
                    return true;
                }
                // Single-page mode scales zoom within 1..5 of the fitted size. oldCenterX and oldCenterY
                // are the page center, and focus − (focus − center) × ratio keeps the point under
                // the fingers in place.
                float oldZoom = zoom;
                // Zoom never drops below the fitted size, so a single page cannot shrink smaller
                // than the view allows.
                zoom = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor()));
                zoomMode = CUSTOM_ZOOM;
                float oldCenterX = getWidth() / 2f + panX;
                float oldCenterY = getHeight() / 2f + panY;
                float zoomRatio = zoom / oldZoom;
                panX = detector.getFocusX() - (detector.getFocusX() - oldCenterX) * zoomRatio
                        - getWidth() / 2f;
                panY = detector.getFocusY() - (detector.getFocusY() - oldCenterY) * zoomRatio
                        - getHeight() / 2f;
                clampPan(); invalidate(); notifyViewChanged(); return true;
            }
        }); scaleDetector.setQuickScaleEnabled(false); scaleDetector.setStylusScaleEnabled(false);
    }

    /**
     * Called on a text-mode tap with the tapped page point and the index of the topmost text hit,
     * or −1 with an empty string. textDialogOpen is set before the call.
     */
    public interface TextTapListener {
        void onTextTap(float x, float y, int index, String text);
    }

    /**
     * getPage returning null, or a page with a missing or recycled bitmap, is treated as not
     * ready: drawing stops at it and scrolling past it is deferred. activatePage asks for index to
     * become active with its top at pageTop. Exceptions from either are caught and treated as null
     * or false.
     */
    public interface ContinuousProvider {
        ContinuousPage getPage(int index);
        boolean activatePage(int index, float pageTop);
    }

    /**
     * beginFrame runs once per onDraw and drawPage once for each drawn page, with the canvas
     * already scaled to that page's bitmap pixels and clipped, plus the page's screen rectangle.
     * endFrame follows the active page with its index.
     */
    public interface DetailLayer {
        void beginFrame();
        void drawPage(Canvas canvas, int pageIndex, Bitmap pageBitmap,
                float left, float top, float width, float height,
                int viewWidth, int viewHeight);
        void endFrame(int activePage);
    }

    public static final class ContinuousPage {
        public final Bitmap bitmap;
        public final JSONArray ink;
        /**
         * When true, drawNeighbor skips the detail layer for this page.
         */
        public final boolean precomposited;
        public ContinuousPage(Bitmap pageBitmap, JSONArray pageInk) {
            this(pageBitmap, pageInk, false);
        }
        public ContinuousPage(Bitmap pageBitmap, JSONArray pageInk,
                boolean composited) {
            bitmap = pageBitmap;
            ink = pageInk;
            precomposited = composited;
        }
    }

    /**
     * Parsed strokes of one neighbor page plus their path cache. drawNeighbor reuses it only while
     * the provider returns the same JSONArray instance, compared by identity.
     */
    private static final class NeighborInk {
        final JSONArray source;
        final ArrayList<Stroke> parsed;
        final IdentityHashMap<Stroke, Path> geometry = new IdentityHashMap<>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int geometryPoints;
        float geometryWidth, geometryHeight;

        NeighborInk(JSONArray source) {
            this.source = source;
            parsed = parseStrokes(source);
        }

        /**
         * width and height are the neighbor bitmap's pixel size; when it changes, every cached
         * path is dropped, because paths hold absolute coordinates.
         */
        void draw(Canvas canvas, float width, float height) {
            if (width != geometryWidth || height != geometryHeight) {
                geometry.clear();
                geometryPoints = 0;
                geometryWidth = width;
                geometryHeight = height;
            }
            for (Stroke stroke : parsed) {
                Path path = null;
                if (stroke.text == null && stroke.image == null && stroke.points.size() > 1) {
                    path = geometry.get(stroke);
                    // Past either budget, strokes are drawn from a temporary path each frame
                    // instead of being cached.
                    if (path == null && geometry.size() < MAX_NEIGHBOR_CACHED_PATHS
                            && stroke.points.size() <= MAX_NEIGHBOR_CACHED_POINTS - geometryPoints) {
                        path = buildPath(stroke, width, height, 0, 0);
                        geometry.put(stroke, path);
                        geometryPoints += stroke.points.size();
                    }
                }
                drawStroke(canvas, width, height, stroke, paint, 0, 0, path);
            }
        }
    }

    /**
     * Opaque snapshot for captureHistory and restoreHistory. The ink and per-page lists stay
     * private so only restoreHistory reads them.
     */
    public static final class HistoryState {
        public final String document;
        public final int page;
        private final JSONArray currentInk;
        private final LinkedHashMap<Integer, PageHistory> histories;

        private HistoryState(
                String document, int page, JSONArray currentInk,
                LinkedHashMap<Integer, PageHistory> histories) {
            this.document = document;
            this.page = page;
            this.currentInk = currentInk;
            this.histories = histories;
        }
    }

    /**
     * Drops the selection, text gestures and preview, and resets pan so the new page starts
     * centered. In continuous mode the shared width is recomputed for the zoom mode, while custom
     * zoom keeps the previous width unless none was set.
     */
    public void setBitmap(Bitmap b) {
        resetLasso(); cancelTextGesture(); clearTextEntryPreview(); bitmap = b; panY = 0; panX = 0;
        pendingPageFit = b != null;
        if (continuousProvider != null && b != null
                && getWidth() > 0 && getHeight() > 0) {
            // Width fitting the page inside the view. Example: 1000×1400 bitmap in a 1080×1920
            // view gives min(1.08, 1.371) × 1000 = 1080.
            float fitW = b.getWidth() * Math.min((float) getWidth()
                    / b.getWidth(), (float) getHeight() / b.getHeight());
            if (zoomMode == FIT_WIDTH) {
                continuousWidth = getWidth();
            } else if (zoomMode == FIT_PAGE) {
                continuousWidth = fitW;
            } else if (continuousWidth <= 0) {
                continuousWidth = fitW;
            }
        }
        applyPendingPageFit();
        invalidate(); notifyViewChanged();
    }
    /**
     * A new document clears all stored pages. Looking a page up moves it to most recent, and
     * creating one evicts the eldest beyond eight. historyContextSet is raised so the next
     * setStrokes keeps this history instead of resetting it.
     */
    public void setHistoryContext(String document, int page) {
        if (document == null) { clearHistoryContext(); return; }
        if (!document.equals(historyDocument)) {
            pageHistories.clear(); historyDocument = document;
        }
        PageHistory existing = pageHistories.get(page);
        if (existing == null) {
            existing = new PageHistory(); pageHistories.put(page, existing);
            while (pageHistories.size() > MAX_HISTORY_PAGES) {
                Integer eldest = pageHistories.keySet().iterator().next();
                pageHistories.remove(eldest);
            }
        }
        pageHistory = existing; historyPage = page; historyContextSet = true;
        pendingBefore = null;
        notifyHistory();
    }
    public void clearHistoryContext() {
        pageHistories.clear(); historyDocument = null; historyPage = -1;
        pageHistory = new PageHistory(); historyContextSet = false; pendingBefore = null;
        notifyHistory();
    }
    /**
     * Copies at most MAX_HISTORY_CHARS × MAX_HISTORY_PAGES characters in total. Pages are visited
     * from most to least recently used so recent pages keep their entries when the budget runs
     * out, then reinserted in original order so the LRU order survives. getStrokes returns the
     * pre-gesture ink while finger writing is open.
     */
    public HistoryState captureHistory() {
        if (historyDocument == null || historyPage < 0) return null;
        LinkedHashMap<Integer, PageHistory> snapshot =
                new LinkedHashMap<>(MAX_HISTORY_PAGES, 0.75f, true);
        ArrayList<Integer> pages = new ArrayList<>(pageHistories.keySet());
        // The histories are read from a copy, because a get on the live access-ordered map would
        // reorder it.
        ArrayList<PageHistory> histories = new ArrayList<>(pageHistories.values());
        long remaining = (long) MAX_HISTORY_CHARS * MAX_HISTORY_PAGES;
        for (int i = pages.size() - 1; i >= 0; i--) {
            int page = pages.get(i); PageHistory source = histories.get(i);
            PageHistory copy = new PageHistory();
            remaining = retainHistoryList(source.undo, copy.undo, remaining);
            remaining = retainHistoryList(source.redo, copy.redo, remaining);
            snapshot.put(page, copy);
        }
        LinkedHashMap<Integer, PageHistory> ordered =
                new LinkedHashMap<>(MAX_HISTORY_PAGES, 0.75f, true);
        for (int page : pages) ordered.put(page, snapshot.get(page));
        return new HistoryState(historyDocument, historyPage, getStrokes(), ordered);
    }
    /**
     * Copies the newest contiguous run of entries that fits the remaining budget, stopping at the
     * first that does not. Example: lengths [100, 500, 200] with 600 left keeps only [200] and
     * returns 400.
     */
    private static long retainHistoryList(
            ArrayList<String> source, ArrayList<String> destination, long remaining) {
        int start = source.size();
        for (int i = source.size() - 1; i >= 0; i--) {
            String entry = source.get(i);
            int length = entry.length();
            if (length > remaining) break;
            remaining -= length; start = i;
        }
        destination.addAll(source.subList(start, source.size()));
        return remaining;
    }
    /**
     * Restores only into the document and page the state was taken from. The lists are copied so
     * one state can be restored more than once. The saved ink is loaded afterwards, and
     * historyContextSet makes setStrokes keep the restored history.
     */
    public boolean restoreHistory(
            HistoryState state, String document, int page) {
        if (state == null || document == null
                || !document.equals(state.document) || page != state.page) return false;
        pageHistories.clear();
        historyDocument = document; historyPage = page;
        for (Map.Entry<Integer, PageHistory> entry
                : state.histories.entrySet()) {
            PageHistory copy = new PageHistory();
            copy.undo.addAll(entry.getValue().undo);
            copy.redo.addAll(entry.getValue().redo);
            pageHistories.put(entry.getKey(), copy);
        }
        // The active page may have been evicted from the snapshot's budget, so an empty history is
        // created for it.
        PageHistory active = pageHistories.get(page);
        if (active == null) {
            active = new PageHistory(); pageHistories.put(page, active);
        }
        pageHistory = active; historyContextSet = true;
        setStrokes(state.currentInk);
        notifyChange(); notifyHistory();
        return true;
    }
    /**
     * Abandons any open gesture without recording history, then loads the ink. The history is
     * reset unless a context was just set, and the one-shot flag is cleared either way.
     */
    public void setStrokes(JSONArray j) {
        clearTextEntryPreview();
        fingerPointer=stylusPointer=-1; fingerBase=null; eraseBase=null;
        pendingBefore=null; current=null; gestureKind=0;
        shapeStart=null; shapePreview=null; load(j);
        if (!historyContextSet) pageHistory = new PageHistory();
        historyContextSet = false;
        invalidate(); notifyHistory();
    }
    public void setEraserMode(String value) {
        eraserMode = "stroke".equals(value) ? "stroke" : "partial";
    }
    public String getEraserMode() { return eraserMode; }
    public void setOnHistoryChanged(Runnable r) { historyChanged = r; notifyHistory(); }
    public boolean canUndo() { return !readOnly && !pageHistory.undo.isEmpty(); }
    public boolean canRedo() { return !readOnly && !pageHistory.redo.isEmpty(); }
    /**
     * While finger writing is open, the pre-gesture base is returned so tentative ink that may be
     * rolled back is never exposed.
     */
    public JSONArray getStrokes() { return fingerBase != null ? serialize(fingerBase) : serialize(); }

    /**
     * On a real change only shape gestures are cancelled; pen and eraser segments already under
     * way keep going with their existing kind. Unknown mode strings behave as the pen in kind().
     */
    public void setMode(String m) { if (!m.equals(mode)) { if (gestureKind == 5) finishGesture(true); cancelTextGesture(); resetLasso(); } mode = m; }
    public static boolean isShapeTool(String m) {
        return "shape-line".equals(m) || "shape-arrow".equals(m) || "shape-rect".equals(m);
    }
    public void setColor(int c) { color = c; }
    /**
     * Alpha 1..255 applied to new highlighter strokes.
     */
    public void setMarkerOpacity(int alpha) {
        markerOpacity = Math.max(1, Math.min(255, alpha));
    }
    public void setEraseOnlyHighlights(boolean value) {
        eraseOnlyHighlights = value;
    }
    public void setWidth(float f) { width = Math.max(.001f, Math.min(.08f, f)); }
    public void setOnChange(Runnable r) { changed = r; }

    /**
     * Zoom that makes the page as wide as the view, kept within 1..5. Example: a page fitted by
     * height at 800px in a 1080px view needs 1.35.
     */
    private float widthFitZoom() {
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) return 1f;
        return Math.max(1f, Math.min(5f, getWidth() / (bitmap.getWidth() * fit())));
    }

    /**
     * Runs only once the view has a size. Continuous mode sets the shared width for the mode and
     * puts the page top at the view top, since panY = −(h − pageH) / 2 makes top() 0. Single-page
     * mode picks the zoom, and panY = overflow / 2 also aligns the top. Example: page 2000 tall in
     * a 1500 view gives panY 250.
     */
    private void applyPendingPageFit() {
        if (!pendingPageFit || bitmap == null || getWidth() <= 0 || getHeight() <= 0) return;
        if (continuousProvider != null) {
            float fitWidth = bitmap.getWidth() * Math.min(
                    (float) getWidth() / bitmap.getWidth(),
                    (float) getHeight() / bitmap.getHeight());
            if (zoomMode == FIT_WIDTH) continuousWidth = getWidth();
            else if (zoomMode == FIT_PAGE) continuousWidth = fitWidth;
            else if (continuousWidth <= 0) continuousWidth = fitWidth;
            panX = 0; panY = -(getHeight() - pageH()) / 2f;
            clampPan(); pendingPageFit = false; return;
        }
        if (zoomMode == FIT_WIDTH) zoom = widthFitZoom();
        else if (zoomMode == FIT_PAGE) zoom = 1f;
        panX = 0; panY = Math.max(0, (pageH() - getHeight()) / 2f);
        clampPan(); pendingPageFit = false;
    }

    /**
     * A size change refits the page so fit modes stay exact after rotation or resizing.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (bitmap != null && (w != ow || h != oh)) {
            pendingPageFit = true; applyPendingPageFit(); notifyViewChanged();
        }
    }

    /**
     * In continuous mode the shared width is set to the whole-page fit and the page top aligned to
     * the view top; single-page mode simply returns to zoom 1 centered.
     */
    public void fitPage() {
        if (zoomLocked) return;
        if (bitmap == null) return;
        if (continuousProvider != null) {
            zoomMode = FIT_PAGE;
            continuousWidth = bitmap.getWidth() * Math.min(
                    (float) getWidth() / bitmap.getWidth(),
                    (float) getHeight() / bitmap.getHeight());
            panX = 0; panY = -(getHeight() - pageH()) / 2f;
            clampPan(); invalidate(); notifyViewChanged(); return;
        }
        zoomMode = FIT_PAGE;
        zoom = 1f; panY = 0; panX = 0; pendingPageFit = false; invalidate(); notifyViewChanged();
    }
    /**
     * Returns [zoom mode, page width / view width, normalized x, normalized y of the page point
     * under the view center], or null without a laid-out page.
     */
    public float[] getReadingViewport() {
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0
                || pageW() <= 0 || pageH() <= 0) return null;
        return new float[] { zoomMode, pageW() / getWidth(),
                (getWidth() * .5f - left()) / pageW(),
                (getHeight() * .5f - top()) / pageH() };
    }
    /**
     * Inverse of getReadingViewport. The relative width is clamped to 0.25..5 and single-page zoom
     * to 1..5. Since center x = 0.5 − panX / pageW, panX = (0.5 − x) × pageW puts the saved point
     * back at the center before clamping.
     */
    public void restoreReadingViewport(float[] state) {
        if (state == null || state.length != 4 || bitmap == null
                || getWidth() <= 0 || getHeight() <= 0) return;
        for (float value : state) {
            if (Float.isNaN(value) || Float.isInfinite(value)) return;
        }
        int mode = (int) state[0];
        if (mode != FIT_PAGE && mode != FIT_WIDTH
                && mode != CUSTOM_ZOOM) return;
        zoomMode = mode;
        float fitScreenWidth = bitmap.getWidth() * fit();
        float width = mode == FIT_PAGE ? fitScreenWidth
                : mode == FIT_WIDTH ? getWidth()
                : getWidth() * Math.max(0.25f, Math.min(5f, state[1]));
        if (continuousProvider != null) continuousWidth = width;
        else zoom = Math.max(1f,
                Math.min(5f, width / fitScreenWidth));
        panX = (.5f - state[2]) * pageW();
        panY = (.5f - state[3]) * pageH();
        pendingPageFit = false;
        clampPan(); invalidate(); notifyViewChanged();
    }
    /**
     * Fitting is routed through applyPendingPageFit so it is deferred until the view has a size.
     */
    public void fitWidth() {
        if (zoomLocked) return;
        if (bitmap == null) return;
        zoomMode = FIT_WIDTH;
        pendingPageFit = true;
        applyPendingPageFit();
        invalidate(); notifyViewChanged();
    }
    /**
     * Continuous mode scales the shared width within 0.25..5× the view width, keeping the row at
     * the view's vertical center fixed and scaling horizontal pan by the same ratio. Single-page
     * mode scales zoom within 1..5 and both pans about the view center.
     */
    private void changeZoom(float multiplier) {
        if (zoomLocked || bitmap == null || getWidth() <= 0 || getHeight() <= 0) return;
        if (continuousProvider != null) {
            float oldWidth = pageW(), oldTop = top();
            continuousWidth = Math.max(getWidth() * .25f, Math.min(
                    getWidth() * 5f, oldWidth * multiplier));
            float ratio = continuousWidth / oldWidth;
            float cy = getHeight() / 2f;
            panX *= ratio;
            panY = cy - (cy - oldTop) * ratio - (getHeight() - pageH()) / 2f;
            zoomMode = CUSTOM_ZOOM;
            clampPan(); invalidate(); notifyViewChanged(); return;
        }
        float old = zoom; zoomMode = CUSTOM_ZOOM;
        zoom = Math.max(1f, Math.min(5f, zoom * multiplier));
        float ratio = zoom / old; panX *= ratio; panY *= ratio;
        clampPan(); invalidate(); notifyViewChanged();
    }
    public void zoomIn() { changeZoom(1.25f); }
    public void zoomOut() { changeZoom(.80f); }
    private void notifyHistory() { if (historyChanged != null) historyChanged.run(); }
    /**
     * Walks from the newest entry backwards summing lengths. At the first entry beyond 30 counted,
     * or where the total passes the character limit (never the newest alone), that entry and
     * everything older is removed. Example: with 31 entries the oldest goes; with a newest of 400k
     * and the next of 300k chars, only the newest remains.
     */
    private void pushHistory(ArrayList<String> target, String entry) {
        target.add(entry); int totalChars = 0;
        for (int i = target.size() - 1; i >= 0; i--) {
            totalChars += target.get(i).length();
            if (target.size() - i > MAX_HISTORY_STATES
                    || (totalChars > MAX_HISTORY_CHARS && i < target.size() - 1)) {
                target.subList(0, i + 1).clear();
                break;
            }
        }
    }
    public void undo() {
        if (readOnly) return;
        applyHistory(pageHistory.undo, pageHistory.redo);
    }
    public void redo() {
        if (readOnly) return;
        applyHistory(pageHistory.redo, pageHistory.undo);
    }

    /**
     * Handles three entry kinds. REMOVE_TAIL drops the last stroke and pushes it back as
     * APPEND_TAIL; APPEND_TAIL appends its one stroke and pushes REMOVE_TAIL; anything else is a
     * full snapshot swapped with the current ink. The entry is removed only after it applied, so a
     * malformed one stays. Nothing happens while the stylus is down.
     */
    private void applyHistory(ArrayList<String> source, ArrayList<String> oppositeTarget) {
        cancelTextGesture();
        if (source.isEmpty() || stylusPointer != -1) return;
        String entry = source.get(source.size() - 1);
        try {
            // Tail markers are pushed only right after a stroke is appended, and other edits take
            // full snapshots first, so the last stroke is the one the marker refers to.
            if (REMOVE_TAIL.equals(entry)) {
                if (strokes.isEmpty()) return;
                Stroke removed = strokes.get(strokes.size() - 1);
                String undoEntry = APPEND_TAIL
                        + serialize(Collections.singletonList(removed)).toString();
                resetLasso(); pushHistory(oppositeTarget, undoEntry);
                strokes.remove(strokes.size() - 1); forgetPath(removed);
            } else if (entry != null && entry.startsWith(APPEND_TAIL)) {
                JSONArray saved = new JSONArray(entry.substring(APPEND_TAIL.length()));
                ArrayList<Stroke> restored = parseStrokes(saved);
                if (restored.size() != 1) return;
                resetLasso(); pushHistory(oppositeTarget, REMOVE_TAIL);
                strokes.add(restored.get(0));
            } else {
                JSONArray snapshot = new JSONArray(entry);
                pushHistory(oppositeTarget, serialize().toString());
                load(snapshot);
            }
            source.remove(source.size() - 1); invalidate(); notifyChange(); notifyHistory();
        } catch (Exception ignored) { }
    }
    /**
     * Full snapshot before an in-place edit, and the redo list is cleared because it no longer
     * follows from the new state. Cached paths are cleared since edits such as lasso moves mutate
     * points directly.
     */
    private void checkpoint() {
        invalidateInkGeometry();
        pushHistory(pageHistory.undo, serialize().toString());
        pageHistory.redo.clear();
        notifyHistory();
    }
    private void notifyChange() {
        if (changed != null) changed.run();
    }
    /**
     * Each stroke becomes an object with color, width, highlighter flag and points as [x, y]
     * pairs. Opacity is written only for highlighters that differ from 80, text fields only for
     * text, image fields only for images. A stroke that fails to serialize is skipped.
     */
    private JSONArray serialize() { return serialize(strokes); }
    private static JSONArray serialize(Iterable<Stroke> source) {
        JSONArray a = new JSONArray();
        for (Stroke s : source) try { JSONObject o = new JSONObject()
                .put("color", s.color).put("width", s.width).put("highlighter", s.highlighter);
            if (s.highlighter && s.opacity != 80) o.put("opacity", s.opacity);
            if (s.text != null) o.put("text", s.text).put("textSize", s.textSize);
            if (s.text != null && s.textBoxWidth > 0) o.put("textBoxWidth", s.textBoxWidth);
            if (s.image != null) o.put("image", s.image).put("imageW", s.imageW)
                    .put("imageH", s.imageH).put("imagePixelsW", s.imagePixelsW)
                    .put("imagePixelsH", s.imagePixelsH);
            JSONArray p = new JSONArray(); for (Point pt : s.points) p.put(new JSONArray()
                    .put(pt.x).put(pt.y)); a.put(o.put("points", p)); } catch (Exception ignored) {}
        return a;
    }

    /**
     * Clears cached paths and the selection before replacing strokes, since both refer to stroke
     * identities that are about to disappear.
     */
    private void load(JSONArray j) {
        invalidateInkGeometry(); resetLasso(); strokes.clear(); current = null;
        strokes.addAll(parseStrokes(j));
    }

    /**
     * Null yields an empty list. Each entry is parsed on its own, so malformed ones are skipped
     * and strokes without points dropped. Opacity defaults to 80 and is clamped to 1..255; text
     * size defaults to .035.
     */
    private static ArrayList<Stroke> parseStrokes(JSONArray j) {
        ArrayList<Stroke> list = new ArrayList<>(); if (j == null) return list;
        for (int i = 0; i < j.length(); i++) try { JSONObject o = j.getJSONObject(i);
            Stroke s = new Stroke(); s.color = o.getInt("color");
            s.width = (float) o.getDouble("width");
            s.highlighter = o.optBoolean("highlighter", false);
            s.opacity = Math.max(1, Math.min(255, o.optInt("opacity", 80)));
            if (o.has("text")) {
                s.text = o.getString("text");
                s.textSize = (float) o.optDouble("textSize", .035);
                s.textBoxWidth = (float) o.optDouble("textBoxWidth", 0);
            }
            if (o.has("image")) {
                s.image = o.getString("image");
                s.imageW = (float) o.getDouble("imageW");
                s.imageH = (float) o.getDouble("imageH");
                s.imagePixelsW = o.getInt("imagePixelsW");
                s.imagePixelsH = o.getInt("imagePixelsH");
            }
            JSONArray p = o.getJSONArray("points"); for (int k = 0; k < p.length(); k++) {
                JSONArray pt = p.getJSONArray(k);
                s.points.add(new Point((float) pt.getDouble(0), (float) pt.getDouble(1)));
            } if (!s.points.isEmpty()) list.add(s); } catch (Exception ignored) { }
        return list;
    }

    /**
     * Scale that fits the whole bitmap inside the view; 1 when no page is set.
     */
    private float fit() {
        return bitmap == null ? 1 : Math.min((float) getWidth() / bitmap.getWidth(),
                (float) getHeight() / bitmap.getHeight());
    }

    /**
     * On-screen page width: the shared width in continuous mode once set, otherwise bitmap width ×
     * fit × zoom. pageH keeps the bitmap's aspect, and left and top center the page before adding
     * the pan.
     */
    private float pageW() {
        if (bitmap == null) return 0;
        if (continuousProvider != null && continuousWidth > 0) return continuousWidth;
        return bitmap.getWidth() * fit() * zoom;
    }

    private float pageH() { return bitmap == null ? 0 : pageW() * bitmap.getHeight() / bitmap.getWidth(); }
    private float left() { return (getWidth() - pageW()) / 2f + panX; }
    private float top() { return (getHeight() - pageH()) / 2f + panY; }

    /**
     * Horizontally the page may pan until its edge meets the view edge, and a narrower page stays
     * centered because the limit is 0. Example: 1350px page in a 1080px view allows panX in ±135.
     * Single-page mode limits vertical pan the same way.
     */
    private void clampPan() {
        float mx = Math.max(0, (pageW() - getWidth()) / 2f); float my = Math.max(0, (pageH() - getHeight()) / 2f);
        panX = Math.max(-mx, Math.min(mx, panX));
        // Continuous mode clamps vertically only at the ends: the first page's top may not move
        // below the view top, and the last page's bottom not above the view bottom. A single page
        // shorter than the view is pinned to the top.
        if (continuousProvider != null && bitmap != null) {
            float top = top();
            if (continuousIndex == 0 && top > 0) top = 0;
            if (continuousIndex == continuousCount - 1
                    && top + pageH() < getHeight()) {
                top = continuousCount == 1 && pageH() < getHeight()
                        ? 0 : getHeight() - pageH();
            }
            panY = top - (getHeight() - pageH()) / 2f;
            return;
        }
        panY = Math.max(-my, Math.min(my, panY));
    }

    /**
     * Returns null for out-of-range indices, missing or recycled bitmaps, or when the provider
     * throws, so callers treat all of these as not ready.
     */
    private ContinuousPage neighbor(int index) {
        if (continuousProvider == null || index < 0 || index >= continuousCount) return null;
        try {
            ContinuousPage page = continuousProvider.getPage(index);
            return page == null || page.bitmap == null || page.bitmap.isRecycled() ? null : page;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Neighbor height at the shared width, using that neighbor's own aspect ratio.
     */
    private float neighborHeight(ContinuousPage page) {
        return pageW() * page.bitmap.getHeight() / page.bitmap.getWidth();
    }

    /**
     * Two rectangles drawn behind the page: one shifted down (1dp higher, 3dp lower, 1dp wider
     * each side) and one 0.5dp larger on every side. The page bitmap drawn afterwards covers their
     * centers, leaving only the edges visible.
     */
    private void drawPaperEdge(Canvas canvas, float left, float top,
                               float width, float height) {
        float density = getResources().getDisplayMetrics().density;
        pageEdgePaint.setStyle(Paint.Style.FILL);
        pageEdgePaint.setColor(0x140d2e2a);
        canvas.drawRect(left - density, top + density,
                left + width + density, top + height + 3 * density,
                pageEdgePaint);
        pageEdgePaint.setColor(0xffd4ddda);
        canvas.drawRect(left - .5f * density, top - .5f * density,
                left + width + .5f * density,
                top + height + .5f * density, pageEdgePaint);
    }

    /**
     * Skips pages entirely off-screen. The canvas is mapped so bitmap pixels scale to the shared
     * width at (left, top), and the page is clipped before the detail layer and ink draw.
     */
    private void drawNeighbor(Canvas canvas, ContinuousPage page, int index, float top) {
        if (page == null || top >= getHeight() || top + neighborHeight(page) <= 0) return;
        drawPaperEdge(canvas, left(), top, pageW(), neighborHeight(page));
        canvas.save(); canvas.translate(left(), top);
        float scale = pageW() / page.bitmap.getWidth();
        canvas.scale(scale, scale);
        canvas.clipRect(0, 0, page.bitmap.getWidth(), page.bitmap.getHeight());
        canvas.drawBitmap(page.bitmap, 0, 0, imagePaint);
        if (detailLayer != null && !page.precomposited) {
            detailLayer.drawPage(canvas, index, page.bitmap, left(), top,
                    pageW(), neighborHeight(page), getWidth(), getHeight());
        }
        if (page.ink != null && page.ink.length() > 0) {
            NeighborInk ink = neighborInk.get(index);
            // Parsed ink is rebuilt whenever the provider hands back a different JSONArray
            // instance, and the eldest entry is evicted beyond four pages. A page without ink
            // drops its entry.
            if (ink == null || ink.source != page.ink) {
                ink = new NeighborInk(page.ink);
                neighborInk.put(index, ink);
                while (neighborInk.size() > MAX_NEIGHBOR_INK_PAGES) {
                    neighborInk.remove(neighborInk.keySet().iterator().next());
                }
            }
            ink.draw(canvas, page.bitmap.getWidth(), page.bitmap.getHeight());
        } else neighborInk.remove(index);
        canvas.restore();
    }

    /**
     * Sets the guard for the duration of the provider call and clears it in finally, even when the
     * provider throws, which counts as failure.
     */
    private boolean activatePage(int index, float pageTop) {
        if (continuousProvider == null || continuousSwitching
                || index < 0 || index >= continuousCount) return false;
        continuousSwitching = true;
        try { return continuousProvider.activatePage(index, pageTop); }
        catch (Exception ignored) { return false; }
        finally { continuousSwitching = false; }
    }

    /**
     * Finds which page lies under the view's vertical center and asks the provider to activate it.
     * Nothing runs while the stylus is drawing, a text gesture or dialog is open, or a switch is
     * already in progress.
     */
    private void normalizeActivePage() {
        if (continuousProvider == null || bitmap == null
                || continuousSwitching || stylusPointer != -1
                || textStylusActive || textDialogOpen) return;
        float center = getHeight() / 2f;
        int target = continuousIndex;
        float targetTop = top();
        float targetHeight = pageH();
        boolean waiting = false;
        // Steps down while the current page's bottom plus half a gap is above the center, and up
        // while its top minus half a gap is below it. Example: center 1000, top −2000, height 1400
        // puts the bottom at −600, so the next page starts at −600 + gap. A missing neighbor stops
        // the walk and marks waiting.
        for (int passes = 0; passes < visibleNeighborLimit(); passes++) {
            if (target < continuousCount - 1
                    && targetTop + targetHeight + gap() / 2f < center) {
                ContinuousPage next = neighbor(target + 1);
                if (next == null) { waiting = true; break; }
                targetTop += targetHeight + gap();
                targetHeight = neighborHeight(next); target++;
                continue;
            }
            if (target > 0 && targetTop - gap() / 2f > center) {
                ContinuousPage previous = neighbor(target - 1);
                if (previous == null) { waiting = true; break; }
                targetHeight = neighborHeight(previous);
                targetTop -= gap() + targetHeight; target--;
                continue;
            }
            break;
        }
        boolean pageSwitchFailed = target != continuousIndex
                && !activatePage(target, targetTop);
        // If waiting, or the switch failed, the active page is pulled back so its edge sits half a
        // gap past the center. A clamp made while waiting is remembered as pendingScrollDelta for
        // onNeighborReady or the next pan; a failed switch just drops the scroll.
        if (waiting || pageSwitchFailed) {
            float previousScroll = panY;
            float currentTop = top();
            // Example: center 1000, gap 40 and active top 1300 sets the top to 1020, so 280 pixels
            // of scroll become the pending delta.
            if (currentTop > gap() / 2f + center) {
                panY = center + gap() / 2f - (getHeight() - pageH()) / 2f;
            } else if (currentTop + pageH() < center - gap() / 2f) {
                panY = center - gap() / 2f - pageH() - (getHeight() - pageH()) / 2f;
            }
            if (!pageSwitchFailed && Math.abs(previousScroll - panY) > .01f) {
                pendingScrollDelta = previousScroll - panY;
                pendingScrollPage = continuousIndex;
                waitingForPage = true;
            } else {
                pendingScrollDelta = 0; pendingScrollPage = -1;
                waitingForPage = false;
            }
        } else {
            pendingScrollDelta = 0; pendingScrollPage = -1;
            waitingForPage = false;
        }
    }

    /**
     * Makes the page under a screen point active before editing begins there. Returns true when
     * the point is already on the active page, outside the page column, or on no page (such as a
     * gap). Returns false only when a needed neighbor is missing or activation failed, and callers
     * then drop the input.
     */
    private boolean activateAt(float screenX, float screenY) {
        if (continuousProvider == null || bitmap == null
                || screenX < left() || screenX > left() + pageW()) return true;
        float previousTop = top();
        if (screenY >= previousTop && screenY <= previousTop + pageH()) return true;
        float top = previousTop;
        // Walks upward only while the page above still reaches into the view (top > 0), mirroring
        // what onDraw draws.
        for (int offset = 1; offset <= visibleNeighborLimit()
                && continuousIndex - offset >= 0 && top > 0;
                offset++) {
            ContinuousPage page = neighbor(continuousIndex - offset);
            if (page == null) return false;
            top -= gap() + neighborHeight(page);
            if (screenY >= top && screenY <= top + neighborHeight(page)) {
                return activatePage(continuousIndex - offset, top);
            }
        }
        // Walks downward from the active page's bottom while the next page starts inside the view.
        top = previousTop + pageH();
        for (int offset = 1; offset <= visibleNeighborLimit()
                && continuousIndex + offset < continuousCount
                && top < getHeight(); offset++) {
            ContinuousPage page = neighbor(continuousIndex + offset);
            if (page == null) return false;
            top += gap();
            if (screenY >= top && screenY <= top + neighborHeight(page)) {
                return activatePage(continuousIndex + offset, top);
            }
            top += neighborHeight(page);
        }
        return true;
    }

    /**
     * Draws neighbors above and below the active page, then the active page with its detail layer
     * and ink in bitmap pixel space, then previews, and finally the selection overlay and eraser
     * cursor in screen space.
     */
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c); if (bitmap == null || bitmap.isRecycled()) return;
        if (detailLayer != null) detailLayer.beginFrame();
        // Pages above are placed by subtracting gap and height from the active top, and the walk
        // stops at the first missing neighbor, matching activateAt's geometry.
        if (continuousProvider != null) {
            float top = top();
            for (int offset = 1;
                    offset <= visibleNeighborLimit()
                            && continuousIndex - offset >= 0
                            && top > 0; offset++) {
                ContinuousPage page = neighbor(continuousIndex - offset);
                if (page == null) break;
                top -= gap() + neighborHeight(page);
                drawNeighbor(c, page, continuousIndex - offset, top);
            }
            top = top() + pageH();
            for (int offset = 1;
                    offset <= visibleNeighborLimit()
                            && continuousIndex + offset < continuousCount
                            && top < getHeight(); offset++) {
                ContinuousPage page = neighbor(continuousIndex + offset);
                if (page == null) break;
                top += gap();
                drawNeighbor(c, page, continuousIndex + offset, top);
                top += neighborHeight(page);
            }
        }
        drawPaperEdge(c, left(), top(), pageW(), pageH());
        c.save(); c.translate(left(), top());
        c.scale(pageW() / bitmap.getWidth(), pageH() / bitmap.getHeight());
        c.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        c.drawBitmap(bitmap, 0, 0, imagePaint);
        if (detailLayer != null) {
            detailLayer.drawPage(c, continuousIndex, bitmap,
                    left(), top(), pageW(), pageH(),
                    getWidth(), getHeight());
            detailLayer.endFrame(continuousIndex);
        }
        // True while a stylus text drag has a preview and the dragged stroke is still at its
        // recorded index. The original is then hidden and the preview drawn on top.
        boolean movingOriginalText = textDragPreview != null && textDragIndex >= 0
                && textDragIndex < strokes.size()
                && strokes.get(textDragIndex) == textDragOriginal;
        prepareInkGeometry(bitmap.getWidth(), bitmap.getHeight());
        // During a resize, selected strokes are replaced by their preview copies, and unselected
        // ones keep their cached paths.
        if (lassoResizing && resizePreview != null) {
            for (Stroke s : strokes) {
                Stroke preview = resizePreview.get(s);
                drawStroke(c, bitmap.getWidth(), bitmap.getHeight(),
                        preview != null ? preview : s, activeStrokePaint, 0, 0,
                        preview == null
                                ? activeStrokePath(s, bitmap.getWidth(),
                                        bitmap.getHeight()) : null);
            }
        } else if (lassoMoving && (lassoDx != 0 || lassoDy != 0)) {
            // During a move, selected polylines reuse their cached path under a translated canvas;
            // text and images are shifted through drawStroke's offsets instead.
            for (Stroke s : strokes) {
                boolean selected = lassoSelected.contains(s);
                Path path = activeStrokePath(s, bitmap.getWidth(),
                        bitmap.getHeight());
                if (selected && s.text == null && s.image == null) {
                    c.save();
                    c.translate(lassoDx * bitmap.getWidth(),
                            lassoDy * bitmap.getHeight());
                    drawStroke(c, bitmap.getWidth(), bitmap.getHeight(), s,
                            activeStrokePaint, 0, 0, path);
                    c.restore();
                } else {
                    drawStroke(c, bitmap.getWidth(), bitmap.getHeight(),
                            s, activeStrokePaint, selected ? lassoDx : 0,
                            selected ? lassoDy : 0, path);
                }
            }
        } else {
            // The skipped index is the text being edited in the entry preview, which draws in its
            // slot, or the original of a dragged text, which is drawn later from its preview.
            drawActiveStrokes(c, bitmap.getWidth(), bitmap.getHeight(),
                    textEntryPreviewActive ? textEntryPreviewIndex
                            : movingOriginalText ? textDragIndex : -1);
        }
        // New-text previews, with no existing index to replace, are drawn above every stroke.
        if (textEntryPreview != null && (textEntryPreviewIndex < 0
                || textEntryPreviewIndex >= strokes.size())) {
            drawStroke(c, bitmap.getWidth(), bitmap.getHeight(), textEntryPreview,
                    activeStrokePaint, 0, 0);
        }
        if (shapePreview != null && !shapePreview.points.isEmpty()) {
            drawStroke(c, bitmap.getWidth(), bitmap.getHeight(), shapePreview,
                    activeStrokePaint, 0, 0);
        }
        if (movingOriginalText) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textDragPreview.color);
            drawTextStroke(c, bitmap.getWidth(), bitmap.getHeight(),
                    textDragPreview, textPaint);
        }
        c.restore();
        drawLassoOverlay(c);
        drawEraserCursor(c);
        // Draws a fixed status string centered horizontally, 12dp above the bottom but at least
        // 22dp from the top.
        if (waitingForPage) {
            Paint status = new Paint(Paint.ANTI_ALIAS_FLAG);
            float density = getResources().getDisplayMetrics().density;
            status.setColor(0xff147d75); status.setTextSize(13f
                    * getResources().getDisplayMetrics().scaledDensity);
            status.setTextAlign(Paint.Align.CENTER);
            c.drawText("페이지 불러오는 중…", getWidth() / 2f,
                    Math.max(22 * density, getHeight() - 12 * density), status);
        }
    }

    /**
     * Clearing the cache also invalidates every stroke's cached bounding box through the epoch.
     */
    private void invalidateInkGeometry() {
        inkGeometry.clear();
        geometryPoints = 0;
        geometryEpoch++;
    }

    /**
     * Removes one stroke's path and returns its points to the budget, so single-stroke undo does
     * not clear the whole cache.
     */
    private void forgetPath(Stroke stroke) {
        if (inkGeometry.remove(stroke) != null) {
            geometryPoints -= stroke.points.size();
        }
    }

    /**
     * Polyline through the stroke's points scaled to w × h after adding the offsets; needs at
     * least one point.
     */
    private static Path buildPath(Stroke s, float w, float h,
                                  float offsetX, float offsetY) {
        Path path = new Path();
        Point first = s.points.get(0);
        path.moveTo((first.x + offsetX) * w,
                (first.y + offsetY) * h);
        for (int i = 1; i < s.points.size(); i++) {
            Point point = s.points.get(i);
            path.lineTo((point.x + offsetX) * w,
                    (point.y + offsetY) * h);
        }
        return path;
    }

    /**
     * Clears cached paths only when the target pixel size changes.
     */
    private void prepareInkGeometry(float width, float height) {
        if (width != geometryWidth || height != geometryHeight) {
            invalidateInkGeometry();
            geometryWidth = width;
            geometryHeight = height;
        }
    }

    /**
     * No path is cached for the live stroke, text, images or single points. Past either budget
     * null is returned, and drawStroke builds a throwaway path.
     */
    private Path activeStrokePath(Stroke stroke, float width, float height) {
        if (stroke == current || stroke.text != null || stroke.image != null
                || stroke.points.size() <= 1) return null;
        Path path = inkGeometry.get(stroke);
        if (path == null && inkGeometry.size() < MAX_CACHED_PATHS
                && stroke.points.size() <= MAX_CACHED_POINTS - geometryPoints) {
            path = buildPath(stroke, width, height, 0, 0);
            inkGeometry.put(stroke, path); geometryPoints += stroke.points.size();
        }
        return path;
    }

    /**
     * Draws strokes in order, putting the text entry preview in the skipped index's slot so it
     * keeps that stroke's stacking position.
     */
    private void drawActiveStrokes(Canvas c, float w, float h, int skipIndex) {
        prepareInkGeometry(w, h);
        for (int i = 0; i < strokes.size(); i++) {
            if (i == skipIndex) {
                if (textEntryPreviewActive && textEntryPreview != null) {
                    drawStroke(c, w, h, textEntryPreview, activeStrokePaint, 0, 0);
                }
                continue;
            }
            Stroke s = strokes.get(i);
            drawStroke(c, w, h, s, activeStrokePaint, 0, 0,
                    activeStrokePath(s, w, h));
        }
    }

    /**
     * Renders the active page's strokes to an outside canvas of w × h pixels without the path
     * cache.
     */
    public void drawInk(Canvas c, float w, float h) {
        renderStrokes(c, w, h, strokes);
    }

    /**
     * Parses and renders a JSON ink array without a view.
     */
    public static void drawInk(Canvas c, float w, float h, JSONArray j) {
        renderStrokes(c, w, h, parseStrokes(j));
    }

    private static void renderStrokes(Canvas c, float w, float h,
                                      ArrayList<Stroke> source) {
        renderStrokes(c, w, h, source, -1);
    }

    /**
     * One Paint is shared across strokes; drawStroke resets it for each one.
     */
    private static void renderStrokes(Canvas c, float w, float h,
                                      ArrayList<Stroke> source, int skipIndex) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < source.size(); i++) {
            if (i != skipIndex) drawStroke(c, w, h, source.get(i), paint, 0, 0);
        }
    }

    /**
     * Synchronized because the cache and its byte count are static. A hit refreshes LRU order.
     * After adding, the oldest entries are evicted until the estimate fits, but the map is never
     * emptied, so the new bitmap always survives. Decode failure or OutOfMemoryError returns null.
     */
    private static synchronized Bitmap decodedImage(String encoded) {
        Bitmap cached = IMAGE_CACHE.get(encoded);
        if (cached != null && !cached.isRecycled()) return cached;
        try {
            byte[] png = EmbeddedImage.decode(encoded);
            Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (decoded == null) return null;
            IMAGE_CACHE.put(encoded, decoded);
            imageCacheBytes += (long) decoded.getWidth()
                    * decoded.getHeight() * 4L;
            Iterator<Map.Entry<String, Bitmap>> iterator =
                    IMAGE_CACHE.entrySet().iterator();
            while (imageCacheBytes > MAX_IMAGE_CACHE_BYTES
                    && IMAGE_CACHE.size() > 1 && iterator.hasNext()) {
                Bitmap old = iterator.next().getValue();
                imageCacheBytes -= (long) old.getWidth()
                        * old.getHeight() * 4L;
                iterator.remove();
            }
            return decoded;
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Height / width of the page, or 1.414 when no page is set.
     */
    public float getPageAspect() {
        return bitmap == null ? 1.414f : (float) bitmap.getHeight() / bitmap.getWidth();
    }

    /**
     * Validates and parses one JSON image item, and accepts it only if its image decodes. The
     * image is inserted after a checkpoint and becomes the only selection so it can be moved or
     * resized at once. Any exception or OutOfMemoryError returns false.
     */
    public boolean addImage(JSONObject item) {
        if (readOnly || bitmap == null || stylusPointer != -1
                || textDialogOpen) return false;
        try {
            EmbeddedImage.validateItem(item);
            ArrayList<Stroke> parsed = parseStrokes(
                    new JSONArray().put(item));
            if (parsed.size() != 1) return false;
            Stroke image = parsed.get(0);
            if (decodedImage(image.image) == null) return false;
            checkpoint(); resetLasso(); strokes.add(image);
            lassoSelected.add(image); refreshLassoBounds();
            notifyChange(); notifyHistory(); invalidate(); return true;
        } catch (Exception | OutOfMemoryError ignored) { return false; }
    }

    private static void drawStroke(Canvas c, float w, float h,
                                   Stroke s, Paint p, float dx, float dy) {
        drawStroke(c, w, h, s, p, dx, dy, null);
    }

    /**
     * Paint is reset first because callers share it. Images are drawn with their top-left at the
     * first point and scaled to imageW × imageH page fractions; text is handed to drawTextStroke.
     */
    private static void drawStroke(Canvas c, float w, float h,
                                   Stroke s, Paint p, float dx, float dy,
                                   Path cachedPath) {
        if (s.points.isEmpty()) return; p.reset();
        p.setAntiAlias(true); p.setColor(s.color);
        Point first = s.points.get(0);
        if (s.image != null) {
            Bitmap decoded = decodedImage(s.image);
            if (decoded == null) return;
            c.save();
            c.translate((first.x + dx) * w, (first.y + dy) * h);
            c.scale(s.imageW * w / decoded.getWidth(),
                    s.imageH * h / decoded.getHeight());
            p.setFilterBitmap(true);
            c.drawBitmap(decoded, 0, 0, p);
            c.restore();
            return;
        }
        if (s.text != null) {
            if (dx == 0 && dy == 0) {
                drawTextStroke(c, w, h, s, p);
            } else {
                // An offset text is drawn through a temporary copy so the stored anchor is not
                // moved.
                Stroke shifted = new Stroke();
                shifted.text = s.text; shifted.textSize = s.textSize;
                shifted.textBoxWidth = s.textBoxWidth;
                shifted.points.add(new Point(first.x + dx, first.y + dy));
                drawTextStroke(c, w, h, shifted, p);
            }
            return;
        }
        // Only highlighters change alpha. Stroke width scales with page width, at least 0.1px.
        if (s.highlighter) p.setAlpha(s.opacity); p.setStrokeWidth(Math.max(.1f, s.width * w));
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE);
        // A single point is drawn as a filled dot with the stroke's diameter.
        if (s.points.size() == 1) {
            p.setStyle(Paint.Style.FILL);
            c.drawCircle((first.x + dx) * w, (first.y + dy) * h, Math.max(.1f, s.width * w / 2f), p);
            return;
        }
        Path path = cachedPath != null ? cachedPath : buildPath(s, w, h, dx, dy);
        c.drawPath(path, p);
    }

    /**
     * Caches wrapped lines on the stroke, keyed by the text reference, page width, size, anchor x
     * and box width, so any new text string forces a rewrap. It also sets p's text size, which
     * callers rely on when measuring afterwards.
     */
    private static ArrayList<String> textLines(Stroke s, float pageWidth, Paint p) {
        float x = s.points.get(0).x;
        p.setTextSize(Math.max(1, s.textSize * pageWidth));
        if (s.layoutLines == null || s.layoutText != s.text
                || s.layoutWidth != pageWidth
                || s.layoutSize != s.textSize || s.layoutX != x
                || s.layoutBoxWidth != s.textBoxWidth) {
            s.layoutLines = wrappedTextLines(s.text, s.textSize, x, pageWidth, p, s.textBoxWidth);
            s.layoutText = s.text; s.layoutWidth = pageWidth;
            s.layoutSize = s.textSize; s.layoutX = x;
            s.layoutBoxWidth = s.textBoxWidth;
        }
        return s.layoutLines;
    }
    /**
     * Overloads default the box width to 0 (wrap to page edge) and the line limit to unlimited.
     */
    static ArrayList<String> wrappedTextLines(
            String text, float size, float left, float pageWidth, Paint p) {
        return wrappedTextLines(text, size, left, pageWidth, p, 0, Integer.MAX_VALUE);
    }
    static ArrayList<String> wrappedTextLines(
            String text, float size, float left, float pageWidth, Paint p,
            float preferredWidth) {
        return wrappedTextLines(text, size, left, pageWidth, p, preferredWidth,
                Integer.MAX_VALUE);
    }
    private static ArrayList<String> wrappedTextLines(
            String text, float size, float left, float pageWidth, Paint p, int maximumLines) {
        return wrappedTextLines(text, size, left, pageWidth, p, 0, maximumLines);
    }
    /**
     * Wraps text greedily to the available width (at least 1px), stopping once maximumLines lines
     * exist. Example: "ab\n\ncd" yields at least three lines, the middle one empty.
     */
    private static ArrayList<String> wrappedTextLines(
            String text, float size, float left, float pageWidth, Paint p,
            float preferredWidth, int maximumLines) {
        ArrayList<String> out = new ArrayList<>();
        p.setTextSize(Math.max(1, size * pageWidth));
        float availableWidth = Math.max(1, effectiveTextBoxWidth(left, preferredWidth) * pageWidth);
        // CRLF and CR become LF, and split with −1 keeps trailing empty paragraphs, so blank lines
        // survive.
        for (String paragraph : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            if (paragraph.isEmpty()) {
                out.add("");
                if (out.size() >= maximumLines) return out;
                continue;
            }
            char[] chars = paragraph.toCharArray();
            int index = 0;
            while (index < chars.length) {
                int remaining = chars.length - index;
                int lineStart = index;
                int count = p.breakText(chars, index,
                        remaining, availableWidth, null);
                // When nothing fits the width, one whole code point is forced onto the line so the
                // loop always advances.
                if (count < 1) {
                    count = Character.charCount(paragraph.codePointAt(index));
                }
                index = Math.min(chars.length, index + count);
                // Never split a surrogate pair across lines.
                if (index < chars.length && index > lineStart
                        && Character.isHighSurrogate(chars[index - 1])
                        && Character.isLowSurrogate(chars[index])) index--;
                // If stepping back from a surrogate pair left nothing on the line, the whole pair
                // is taken even though it overflows.
                if (index <= lineStart) {
                    index = Math.min(chars.length, lineStart
                            + Character.charCount(
                            paragraph.codePointAt(lineStart)));
                }
                out.add(paragraph.substring(lineStart, index));
                if (out.size() >= maximumLines) return out;
            }
        }
        return out;
    }
    /**
     * Lines draw top-down from the anchor; the baseline is y − ascent, ascent being negative, so
     * the anchor marks the top of the first line. An explicit box clips horizontally, and drawing
     * stops once a baseline passes the page bottom.
     */
    private static void drawTextStroke(Canvas c, float w, float h, Stroke s, Paint p) {
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(Math.max(1, s.textSize * w));
        Paint.FontMetrics m = p.getFontMetrics();
        float lineHeight = m.descent - m.ascent + m.leading;
        float startX = s.points.get(0).x * w;
        float y = s.points.get(0).y * h;
        c.save();
        c.clipRect(s.textBoxWidth > 0 ? startX : 0, 0,
                s.textBoxWidth > 0
                        ? Math.min(w, startX + s.textBoxWidth * w) : w, h);
        for (String line : textLines(s, w, p)) {
            if (y - m.ascent > h) break;
            c.drawText(line, startX, y - m.ascent, p);
            y += lineHeight;
        }
        c.restore();
    }
    /**
     * Hit box of a text in bitmap pixels: its wrapped block, at least half the text size wide, cut
     * off at the page bottom, padded by 0.35 × text size. Example: size .035 on a 1000px-wide page
     * pads by 12.25px.
     */
    private boolean hitText(Stroke s, Point stored) {
        if (s.text == null || s.points.isEmpty() || bitmap == null) return false;
        float pageWidth = bitmap.getWidth();
        float pageHeight = bitmap.getHeight();
        Paint measurer = new Paint(Paint.ANTI_ALIAS_FLAG);
        ArrayList<String> lines = textLines(s, pageWidth, measurer);
        Paint.FontMetrics metrics = measurer.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent + metrics.leading;
        float maxLineWidth = 0;
        for (String line : lines) {
            maxLineWidth = Math.max(maxLineWidth, measurer.measureText(line));
        }
        float x = stored.x * pageWidth, y = stored.y * pageHeight;
        float left = s.points.get(0).x * pageWidth;
        float top = s.points.get(0).y * pageHeight;
        float padding = s.textSize * pageWidth * .35f;
        return x >= left - padding
                && x <= left + Math.max(
                maxLineWidth, s.textSize * pageWidth * .5f) + padding
                && y >= top - padding
                && y <= Math.min(pageHeight,
                top + lines.size() * lineHeight) + padding;
    }

    /**
     * Lasso path in page coordinates while a selection is being drawn. lassoSelected keeps the
     * chosen strokes in insertion order.
     */
    private final ArrayList<Point> lassoPath = new ArrayList<>();
    private final LinkedHashSet<Stroke> lassoSelected = new LinkedHashSet<>();
    private final Paint lassoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * lassoDx and lassoDy are the live drag offset in page fractions, applied to the stored points
     * only when the move ends.
     */
    private float lassoStartX, lassoStartY, lassoDx, lassoDy;
    /**
     * Handle being dragged: 0..3 are corners (top-left, top-right, bottom-left, bottom-right) and
     * 4 is the width handle of a single text; −1 means none.
     */
    private int resizeHandle = -1;
    private float resizeAnchorX, resizeAnchorY;
    private float resizeDownX, resizeDownY, resizeVx, resizeVy;
    /**
     * Preview copies keyed by the original selected strokes during a resize, or null while the
     * drag is below the 3dp threshold.
     */
    private IdentityHashMap<Stroke, Stroke> resizePreview;
    /**
     * Padded page-fraction bounds of the selection from refreshLassoBounds; an empty selection
     * leaves them inverted (1, 1, 0, 0).
     */
    private float lassoLeft, lassoTop, lassoRight, lassoBottom;
    private boolean lassoMoving, lassoGestureActive, lassoResizing;

    /**
     * Ends every lasso gesture and selection without committing anything.
     */
    private void resetLasso() {
        lassoPath.clear();
        lassoSelected.clear();
        lassoMoving = lassoGestureActive = lassoResizing = false;
        resizePreview = null;
        resizeHandle = -1;
        lassoDx = lassoDy = 0;
        invalidate();
    }
    /**
     * Selection commands need an editable page in lasso mode, with no stylus editing, no lasso
     * drag and no text dialog.
     */
    private boolean selectionReady() {
        return !readOnly && bitmap != null && "lasso".equals(mode)
                && stylusPointer == -1 && !lassoGestureActive && !textDialogOpen;
    }
    public int lassoSelectionSize() { return lassoSelected.size(); }
    /**
     * Paste also needs a history document, so no clipboard is offered without one.
     */
    public boolean hasLassoClipboard() {
        synchronized (CLIPBOARD_LOCK) {
            return sessionClipboard != null && historyDocument != null;
        }
    }
    public static void clearSessionClipboard() {
        synchronized (CLIPBOARD_LOCK) {
            sessionClipboard = null;
            sessionClipboardBounds = null;
        }
    }
    /**
     * Maps each point about the anchor to the target with separate horizontal and vertical scales.
     * Pen width, text size and box width are page-width units, so they follow the horizontal
     * scale, while image height follows the vertical one. Called with (0, 0, 0, 0, 1, 1) it makes
     * an independent deep copy; layout caches are not copied.
     */
    private static Stroke transformedCopy(
            Stroke source, float anchorX, float anchorY,
            float targetX, float targetY, float scale,
            float verticalScale) {
        Stroke copy = new Stroke();
        copy.color = source.color; copy.highlighter = source.highlighter;
        copy.opacity = source.opacity; copy.width = source.width * scale;
        copy.text = source.text; copy.textSize = source.textSize * scale;
        copy.textBoxWidth = source.textBoxWidth > 0
                ? source.textBoxWidth * scale : 0;
        copy.image = source.image;
        copy.imageW = source.imageW * scale;
        copy.imageH = source.imageH * verticalScale;
        copy.imagePixelsW = source.imagePixelsW;
        copy.imagePixelsH = source.imagePixelsH;
        for (Point point : source.points) {
            copy.points.add(new Point(
                    targetX + (point.x - anchorX) * scale,
                    targetY + (point.y - anchorY) * verticalScale));
        }
        return copy;
    }
    private static boolean safeScale(Stroke stroke) {
        // Negated comparisons reject NaN as well as out-of-range values.
        if (!(stroke.width > 0) || !(stroke.width <= 1)) return false;
        if (stroke.text != null && (!(stroke.textSize >= .005f)
                || !(stroke.textSize <= .2f) || (stroke.textBoxWidth != 0
                && (!(stroke.textBoxWidth >= .03f) || !(stroke.textBoxWidth <= 1)
                        || stroke.points.get(0).x
                                + stroke.textBoxWidth > 1.000001f)))) {
            return false;
        }
        if (stroke.image != null && (!(stroke.imageW > 0)
                || !(stroke.imageW <= 1) || !(stroke.imageH > 0)
                || !(stroke.imageH <= 1)
                || stroke.points.get(0).x + stroke.imageW > 1.000001f
                || stroke.points.get(0).y + stroke.imageH > 1.000001f)) {
            return false;
        }
        for (Point point : stroke.points) {
            if (!(point.x >= -.00001f && point.x <= 1.00001f
                    && point.y >= -.00001f && point.y <= 1.00001f)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Checks ranges, then clamps tiny overshoots (within 1e-5) back to 0..1, mutating the stroke.
     * For text it also confirms the wrapped block fits the page height and each line the page
     * width, with 0.5px tolerance.
     */
    private boolean fitsLassoLayout(Stroke stroke) {
        if (!safeScale(stroke)) return false;
        for (Point point : stroke.points) {
            point.x = Math.max(0, Math.min(1, point.x));
            point.y = Math.max(0, Math.min(1, point.y));
        }
        if (stroke.text == null) return true;
        float pageWidth = bitmap.getWidth(), pageHeight = bitmap.getHeight();
        Point start = stroke.points.get(0);
        Paint measurer = new Paint(Paint.ANTI_ALIAS_FLAG);
        ArrayList<String> lines = textLines(stroke, pageWidth, measurer);
        Paint.FontMetrics metrics = measurer.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent + metrics.leading;
        if (start.y * pageHeight + lines.size() * lineHeight
                > pageHeight + .5f) return false;
        for (String line : lines) {
            if (start.x * pageWidth + measurer.measureText(line)
                    > pageWidth + .5f) return false;
        }
        return true;
    }
    /**
     * Selection ink with its page-fraction bounds and the source page's aspect (height / width),
     * so pasting onto a differently shaped page keeps proportions.
     */
    private static final class LassoClip {
        ArrayList<Stroke> ink;
        float left, top, right, bottom, aspect;
    }
    /**
     * With copy false, ink holds the live selected strokes, which is enough here because every
     * caller serializes or transforms them into new strokes.
     */
    private LassoClip selectedClip(boolean copy) {
        if (!selectionReady() || lassoSelected.isEmpty()
                || historyDocument == null) return null;
        refreshLassoBounds();
        LassoClip clip = new LassoClip();
        clip.left = lassoLeft; clip.top = lassoTop;
        clip.right = lassoRight; clip.bottom = lassoBottom;
        clip.aspect = (float) bitmap.getHeight() / bitmap.getWidth();
        clip.ink = new ArrayList<>(lassoSelected.size());
        for (Stroke stroke : lassoSelected) {
            clip.ink.add(copy ? transformedCopy(stroke,
                    0, 0, 0, 0, 1, 1) : stroke);
        }
        return clip;
    }
    /**
     * Serializes the selection and stores it with its bounds under the lock. notifyHistory runs so
     * paste availability can refresh.
     */
    public boolean copyLasso() {
        LassoClip clip = selectedClip(false);
        if (clip == null) return false;
        try {
            String json = serialize(clip.ink).toString();
            if (json.length() > MAX_CLIPBOARD_CHARS) return false;
            synchronized (CLIPBOARD_LOCK) {
                sessionClipboard = json;
                sessionClipboardBounds = new float[] {
                        clip.left, clip.top, clip.right, clip.bottom, clip.aspect };
            }
            notifyHistory(); return true;
        } catch (Exception | OutOfMemoryError ignored) { return false; }
    }
    /**
     * Converts the clip's height to this page's units through the aspect ratios, shrinks the whole
     * clip uniformly if it exceeds the page, and places it. The insert is all or nothing: one
     * failing copy aborts before any change. Example: a 0.4 × 0.3 box from aspect 1.5 onto aspect
     * 1.2 becomes 0.4 × 0.375.
     */
    private boolean insertClip(LassoClip clip, boolean duplicate) {
        if (clip == null || !selectionReady()) return false;
        float aspect = (float) bitmap.getHeight() / bitmap.getWidth();
        float pageWidth = clip.right - clip.left;
        float pageHeight = (clip.bottom - clip.top) * clip.aspect / aspect;
        float scale = Math.min(1,
                1 / Math.max(.000001f, Math.max(pageWidth, pageHeight)));
        float width = pageWidth * scale, height = pageHeight * scale;
        float offset = .022f;
        // Duplicates shift right by 0.022 page widths and down by the same screen distance; pastes
        // center on the page point under the view center.
        float left = duplicate ? clip.left + offset
                : point(getWidth() / 2f, getHeight() / 2f).x - width / 2f;
        float top = duplicate ? clip.top + offset / aspect
                : point(getWidth() / 2f, getHeight() / 2f).y - height / 2f;
        // Placement is clamped so the whole clip lies on the page.
        left = Math.max(0, Math.min(1 - width, left));
        top = Math.max(0, Math.min(1 - height, top));
        ArrayList<Stroke> next = new ArrayList<>(clip.ink.size());
        for (Stroke source : clip.ink) {
            Stroke copy = transformedCopy(source, clip.left, clip.top,
                    left, top, scale, clip.aspect * scale / aspect);
            if (!fitsLassoLayout(copy)) return false;
            next.add(copy);
        }
        // The inserted copies become the new selection, so they can be moved right away.
        checkpoint(); strokes.addAll(next);
        lassoSelected.clear(); lassoSelected.addAll(next); refreshLassoBounds();
        notifyChange(); notifyHistory(); invalidate(); return true;
    }
    public boolean pasteLasso() {
        if (!selectionReady() || historyDocument == null) return false;
        String clipboard; float[] bounds;
        // The bounds are cloned under the lock, so a concurrent copy cannot change them while
        // parsing.
        synchronized (CLIPBOARD_LOCK) {
            clipboard = sessionClipboard;
            bounds = sessionClipboardBounds == null ? null : sessionClipboardBounds.clone();
        }
        if (clipboard == null || bounds == null) return false;
        try {
            LassoClip clip = new LassoClip();
            clip.ink = parseStrokes(new JSONArray(clipboard));
            clip.left = bounds[0]; clip.top = bounds[1];
            clip.right = bounds[2]; clip.bottom = bounds[3];
            clip.aspect = bounds[4];
            return insertClip(clip, false);
        } catch (Exception | OutOfMemoryError ignored) { return false; }
    }
    /**
     * Duplicates from the live selection, offset slightly, on the same page.
     */
    public boolean duplicateLasso() { return insertClip(selectedClip(false), true); }
    public boolean deleteLasso() {
        if (!selectionReady() || lassoSelected.isEmpty()) return false;
        checkpoint(); strokes.removeAll(lassoSelected);
        resetLasso(); notifyChange(); notifyHistory(); return true;
    }
    /**
     * Images keep their color. If no selected stroke would change, nothing is recorded and false
     * is returned.
     */
    public boolean recolorLasso(int nextColor) {
        if (!selectionReady() || lassoSelected.isEmpty()) return false;
        boolean different = false;
        for (Stroke stroke : lassoSelected) {
            if (stroke.image == null && stroke.color != nextColor)
                different = true;
        }
        if (!different) return false;
        checkpoint();
        for (Stroke stroke : lassoSelected) {
            if (stroke.image == null) stroke.color = nextColor;
        }
        notifyChange(); notifyHistory(); invalidate(); return true;
    }
    /**
     * Scales the selection by a factor in (0, 4], excluding 1, about the center of its bounds,
     * shifted to stay on the page. It fails if the scaled box exceeds the page or any copy fails
     * layout; replacements keep their positions in stroke order.
     */
    public boolean scaleLasso(float requested) {
        LassoClip clip = selectedClip(false);
        if (clip == null || !(requested > 0) || !(requested <= 4)
                || requested == 1) return false;
        float pageWidth = clip.right - clip.left;
        float pageHeight = clip.bottom - clip.top;
        pageWidth *= requested; pageHeight *= requested;
        if (pageWidth > 1.000001f || pageHeight > 1.000001f) return false;
        float left = (clip.left + clip.right - pageWidth) / 2f;
        float top = (clip.top + clip.bottom - pageHeight) / 2f;
        left = Math.max(0, Math.min(1 - pageWidth, left));
        top = Math.max(0, Math.min(1 - pageHeight, top));
        IdentityHashMap<Stroke, Stroke> replacements = new IdentityHashMap<>();
        for (Stroke stroke : clip.ink) {
            Stroke copy = transformedCopy(stroke, clip.left, clip.top,
                    left, top, requested, requested);
            if (!fitsLassoLayout(copy)) return false;
            replacements.put(stroke, copy);
        }
        checkpoint(); lassoSelected.clear();
        for (int i = 0; i < strokes.size(); i++) {
            Stroke replacement = replacements.get(strokes.get(i));
            if (replacement != null) {
                strokes.set(i, replacement);
                lassoSelected.add(replacement);
            }
        }
        refreshLassoBounds(); notifyChange(); notifyHistory(); invalidate();
        return true;
    }
    public boolean hasPageAnnotations() { return !strokes.isEmpty(); }

    /**
     * Checkpoint before clearing lets undo restore every stroke; refused while any gesture or text
     * dialog is active.
     */
    public boolean clearPageAnnotations() {
        if (readOnly || bitmap == null || strokes.isEmpty()
                || stylusPointer != -1 || lassoGestureActive || textDialogOpen)
            return false;
        resetLasso(); cancelTextGesture(); checkpoint(); strokes.clear();
        notifyChange(); invalidate(); return true;
    }

    /**
     * Screen box around the selection, including the live move offset or resize preview, padded by
     * 4dp per side and at least 48dp wide and tall around the same center, so handles stay
     * reachable on tiny selections.
     */
    public float[] getSelectionBounds() {
        if (bitmap == null || lassoSelected.isEmpty() || !"lasso".equals(mode))
            return null;
        float left = lassoLeft, top = lassoTop;
        float right = lassoRight, bottom = lassoBottom;
        if (lassoResizing && resizePreview != null) {
            left = top = 1; right = bottom = 0; float[] b = new float[4];
            for (Stroke source : lassoSelected) {
                Stroke preview = resizePreview.get(source);
                lassoBounds(preview != null ? preview : source, b, true);
                left = Math.min(left, b[0]); top = Math.min(top, b[1]);
                right = Math.max(right, b[2]); bottom = Math.max(bottom, b[3]);
            }
        } else {
            left += lassoDx; right += lassoDx;
            top += lassoDy; bottom += lassoDy;
        }
        float density = getResources().getDisplayMetrics().density;
        float centerX = left() + pageW() * (left + right) / 2f;
        float centerY = top() + pageH() * (top + bottom) / 2f;
        float width = Math.max(48 * density,
                pageW() * (right - left) + density * 8);
        float height = Math.max(48 * density,
                pageH() * (bottom - top) + density * 8);
        return new float[] {
                centerX - width / 2, centerY - height / 2,
                centerX + width / 2, centerY + height / 2 };
    }

    private boolean singleTextSelected() {
        return lassoSelected.size() == 1
                && lassoSelected.iterator().next().text != null;
    }

    /**
     * The width handle of a single text selection, at the box's right-middle, is checked before
     * the corners; the hit radius is 11dp.
     */
    private int selectionHandleAt(float x, float y) {
        float[] bounds = getSelectionBounds();
        if (bounds == null) return -1;
        float radius = 11 * getResources().getDisplayMetrics().density;
        if (singleTextSelected() && Math.hypot(x - bounds[2],
                y - (bounds[1] + bounds[3]) / 2f) <= radius) return 4;
        float[][] handles = {
                { bounds[0], bounds[1] }, { bounds[2], bounds[1] },
                { bounds[0], bounds[3] }, { bounds[2], bounds[3] } };
        for (int index = 0; index < handles.length; index++) {
            if (Math.hypot(x - handles[index][0], y - handles[index][1])
                    <= radius) return index;
        }
        return -1;
    }

    /**
     * The anchor is the corner opposite the dragged one. resizeVx and resizeVy point from anchor
     * to dragged corner in screen pixels; a degenerate selection gets a 48dp horizontal vector so
     * the later division stays stable.
     */
    private void beginSelectionResize(int handle, float x, float y) {
        lassoResizing = true; lassoMoving = false;
        resizeHandle = handle; resizePreview = null;
        resizeDownX = x; resizeDownY = y;
        resizeAnchorX = handle == 0 || handle == 2 ? lassoRight : lassoLeft;
        resizeAnchorY = handle < 2 ? lassoBottom : lassoTop;
        resizeVx = handle == 0 || handle == 2
                ? lassoLeft - lassoRight : lassoRight - lassoLeft;
        resizeVx *= pageW();
        resizeVy = handle < 2
                ? lassoTop - lassoBottom : lassoBottom - lassoTop;
        resizeVy *= pageH();
        if (Math.abs(resizeVx) + Math.abs(resizeVy) < .1f) {
            resizeVx = 48 * getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Drags under 3dp clear the preview. Otherwise factor = 1 + (drag · corner vector) /
     * |vector|², clamped to 0.08..8. Example: vector (200, 100) and drag (50, 25) give 12500 /
     * 50000 = 0.25, so factor 1.25. If any copy fails layout, the previous preview stays.
     */
    private void previewSelectionResize(float x, float y) {
        if (!lassoResizing || lassoSelected.isEmpty()) return;
        float dx = x - resizeDownX, dy = y - resizeDownY;
        if (Math.hypot(dx, dy) < 3 * getResources().getDisplayMetrics().density) {
            resizePreview = null; invalidate(); return;
        }
        IdentityHashMap<Stroke, Stroke> replacements = new IdentityHashMap<>();
        float denominator = Math.max(1,
                resizeVx * resizeVx + resizeVy * resizeVy);
        float factor = (resizeVx * dx + resizeVy * dy) / denominator;
        factor = Math.max(.08f, Math.min(8, 1 + factor));
        try {
            for (Stroke source : lassoSelected) {
                Stroke copy;
                // The width handle changes only the text box width by the horizontal drag, leaving
                // the text size unchanged.
                if (resizeHandle == 4) {
                    copy = transformedCopy(source, 0, 0, 0, 0, 1, 1);
                    Point start = source.points.get(0);
                    float baseWidth = source.textBoxWidth > 0
                            ? source.textBoxWidth
                            : Math.max(.03f, 1 - start.x - .003f);
                    copy.textBoxWidth = Math.max(.03f,
                            Math.min(1 - start.x,
                                    baseWidth + dx / pageW()));
                } else {
                    copy = transformedCopy(source, resizeAnchorX, resizeAnchorY,
                            resizeAnchorX, resizeAnchorY, factor, factor);
                }
                if (!fitsLassoLayout(copy)) return;
                replacements.put(source, copy);
            }
            resizePreview = replacements; invalidate();
        } catch (OutOfMemoryError ignored) { resizePreview = null; invalidate(); }
    }

    /**
     * Commits a non-empty preview after a checkpoint, swapping originals in place so stacking
     * order holds, and selects the replacements.
     */
    private void endSelectionResize(boolean cancelled) {
        if (!cancelled && resizePreview != null && !resizePreview.isEmpty()) {
            checkpoint();
            LinkedHashSet<Stroke> selected = new LinkedHashSet<>();
            for (int i = 0; i < strokes.size(); i++) {
                Stroke replacement = resizePreview.get(strokes.get(i));
                if (replacement != null) {
                    strokes.set(i, replacement); selected.add(replacement);
                }
            }
            lassoSelected.clear(); lassoSelected.addAll(selected);
            refreshLassoBounds(); notifyChange();
        }
        resizePreview = null; lassoResizing = false; resizeHandle = -1;
    }

    /**
     * A handle hit starts a resize even outside the page. A touch within the selection bounds plus
     * 8dp slop starts a move, and anything else starts a new selection path.
     */
    private void beginLassoGesture(float x, float y) {
        if (bitmap == null || readOnly) return;
        int handle = selectionHandleAt(x, y);
        if (handle >= 0) {
            lassoGestureActive = true; lassoPath.clear(); lassoDx = lassoDy = 0;
            beginSelectionResize(handle, x, y); return;
        }
        if (!valid(x, y)) return; Point point = point(x, y);
        float slop = 8 * getResources().getDisplayMetrics().density;
        lassoGestureActive = true; lassoDx = lassoDy = 0;
        lassoStartX = point.x; lassoStartY = point.y;
        lassoMoving = !lassoSelected.isEmpty()
                && point.x >= lassoLeft - slop / pageW()
                && point.x <= lassoRight + slop / pageW()
                && point.y >= lassoTop - slop / pageH()
                && point.y <= lassoBottom + slop / pageH();
        lassoPath.clear(); if (!lassoMoving) lassoPath.add(point);
        invalidate();
    }

    /**
     * A move ignores the first 3dp of travel, then clamps the offset so the selection box stays on
     * the page. Rectangle mode rebuilds a four-corner path; freehand appends points at least 2dp
     * apart.
     */
    private void moveLassoGesture(float x, float y) {
        if (!lassoGestureActive || bitmap == null) return;
        if (lassoResizing) { previewSelectionResize(x, y); return; }
        Point point = point(x, y);
        if (lassoMoving) {
            if (lassoDx == 0 && lassoDy == 0
                    && Math.hypot((point.x - lassoStartX) * pageW(),
                    (point.y - lassoStartY) * pageH())
                    < 3 * getResources().getDisplayMetrics().density) return;
            lassoDx = Math.max(-lassoLeft, Math.min(
                    1 - lassoRight, point.x - lassoStartX));
            lassoDy = Math.max(-lassoTop, Math.min(
                    1 - lassoBottom, point.y - lassoStartY));
        } else if ("rectangle".equals(selectionMode)) {
            lassoPath.clear(); lassoPath.add(new Point(lassoStartX, lassoStartY));
            lassoPath.add(new Point(point.x, lassoStartY)); lassoPath.add(point);
            lassoPath.add(new Point(lassoStartX, point.y));
        } else {
            Point last = lassoPath.get(lassoPath.size() - 1);
            if (Math.hypot((point.x - last.x) * pageW(), (point.y - last.y) * pageH())
                    < 2 * getResources().getDisplayMetrics().density) return;
            // At 384 points every second point after the first is removed, because each removal
            // shifts the next point into the skipped index, halving the path.
            if (lassoPath.size() >= 384) {
                for (int i = 1; i < lassoPath.size(); i++) lassoPath.remove(i);
            }
            lassoPath.add(point);
        } invalidate();
    }

    /**
     * Even-odd ray casting test. A point lying on an edge within a small tolerance counts as
     * inside.
     */
    private static boolean insideLasso(ArrayList<Point> poly, float x, float y) {
        boolean inside = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            Point a = poly.get(j), b = poly.get(i);
            double abx = b.x - a.x, aby = b.y - a.y;
            if (Math.abs((x - a.x) * aby - (y - a.y) * abx) <= 1.0e-8
                    && x >= Math.min(a.x, b.x) - 1.0e-7
                    && x <= Math.max(a.x, b.x) + 1.0e-7
                    && y >= Math.min(a.y, b.y) - 1.0e-7
                    && y <= Math.max(a.y, b.y) + 1.0e-7) return true;
            if ((a.y > y) != (b.y > y) && x < abx * (y - a.y) / aby + a.x) inside = !inside;
        }
        return inside;
    }

    /**
     * True only for a proper crossing of the segment with a lasso edge; touching endpoints and
     * collinear overlaps do not count.
     */
    private boolean cutsLasso(float startX, float startY, float endX, float endY) {
        double directionX = endX - startX, directionY = endY - startY;
        for (int i = 0, j = lassoPath.size() - 1; i < lassoPath.size(); j = i++) {
            Point a = lassoPath.get(j), b = lassoPath.get(i);
            if (Math.max(startX, endX) < Math.min(a.x, b.x)
                    || Math.min(startX, endX) > Math.max(a.x, b.x)
                    || Math.max(startY, endY) < Math.min(a.y, b.y)
                    || Math.min(startY, endY) > Math.max(a.y, b.y)) continue;
            double segmentX = b.x - a.x, segmentY = b.y - a.y;
            double startGap = (a.y - startY) * directionX - (a.x - startX) * directionY;
            double endGap = (b.y - startY) * directionX - (b.x - startX) * directionY;
            double localStart = (startY - a.y) * segmentX
                    - (startX - a.x) * segmentY;
            double localEnd = (endY - a.y) * segmentX - (endX - a.x) * segmentY;
            if (startGap * endGap < 0 && localStart * localEnd < 0) return true;
        }
        return false;
    }

    /**
     * All four corners inside and no box edge crossing the path, so a concave lasso cannot cut
     * through a box whose corners all lie inside.
     */
    private boolean boxInLasso(float[] b) {
        if (!(insideLasso(lassoPath, b[0], b[1])
                && insideLasso(lassoPath, b[2], b[1])
                && insideLasso(lassoPath, b[2], b[3])
                && insideLasso(lassoPath, b[0], b[3]))) return false;
        return !cutsLasso(b[0], b[1], b[2], b[1]) && !cutsLasso(b[2], b[1], b[2], b[3])
                && !cutsLasso(b[2], b[3], b[0], b[3]) && !cutsLasso(b[0], b[3], b[0], b[1]);
    }

    /**
     * Page-fraction bounds of a stroke. Images use their rectangle. Text uses the widest line,
     * widened to its box and .003 when padded. Polylines use their point extremes, padded by half
     * the width with the vertical pad scaled by the page aspect. A polyline without points leaves
     * the inverted box.
     */
    private void lassoBounds(Stroke stroke, float[] b, boolean padded) {
        b[0] = b[1] = 1; b[2] = b[3] = 0;
        if (stroke.image != null) {
            Point p = stroke.points.get(0);
            b[0] = p.x; b[1] = p.y;
            b[2] = p.x + stroke.imageW; b[3] = p.y + stroke.imageH;
            return;
        }
        if (stroke.text != null) {
            Point p = stroke.points.get(0);
            float pageWidth = bitmap.getWidth(), pageHeight = bitmap.getHeight();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ArrayList<String> lines = textLines(stroke, pageWidth, paint);
            Paint.FontMetrics m = paint.getFontMetrics();
            float wide = 0;
            for (String line : lines) wide = Math.max(wide, paint.measureText(line));
            if (padded && stroke.textBoxWidth > 0)
                wide = Math.max(wide, stroke.textBoxWidth * pageWidth);
            b[0] = p.x; b[1] = p.y; b[2] = Math.min(1, p.x + wide / pageWidth + (padded ? .003f : 0));
            b[3] = Math.min(1, p.y + lines.size() * (m.descent - m.ascent + m.leading) / pageHeight);
            return;
        }
        for (Point p : stroke.points) {
            b[0] = Math.min(b[0], p.x); b[1] = Math.min(b[1], p.y);
            b[2] = Math.max(b[2], p.x); b[3] = Math.max(b[3], p.y);
        }
        if (padded) {
            float horizontal = stroke.width / 2;
            float vertical = bitmap.getWidth() * horizontal / bitmap.getHeight();
            b[0] = Math.max(0, b[0] - horizontal); b[1] = Math.max(0, b[1] - vertical);
            b[2] = Math.min(1, b[2] + horizontal); b[3] = Math.min(1, b[3] + vertical);
        }
    }

    /**
     * Union of the padded bounds of every selected stroke.
     */
    private void refreshLassoBounds() {
        lassoLeft = lassoTop = 1; lassoRight = lassoBottom = 0;
        float[] b = new float[4];
        for (Stroke s : lassoSelected) {
            lassoBounds(s, b, true);
            lassoLeft = Math.min(lassoLeft, b[0]); lassoTop = Math.min(lassoTop, b[1]);
            lassoRight = Math.max(lassoRight, b[2]); lassoBottom = Math.max(lassoBottom, b[3]);
        }
    }

    /**
     * The shoelace sum (twice the signed area) is converted to pixels², and paths enclosing less
     * than 18dp² are treated as taps and select nothing. Strokes are pre-filtered by the lasso's
     * bounding box, then kept when their box lies in the lasso, or for polylines when every point
     * is inside and no segment crosses the path.
     */
    private void selectEnclosedInk() {
        if (lassoPath.size() < 3) return;
        float l = 1, t = 1, r = 0, b = 0; double area = 0;
        for (int i = 0, j = lassoPath.size() - 1; i < lassoPath.size(); j = i++) {
            Point a = lassoPath.get(j), p = lassoPath.get(i);
            area += a.x * p.y - a.y * p.x;
            l = Math.min(l, p.x); t = Math.min(t, p.y); r = Math.max(r, p.x); b = Math.max(b, p.y);
        }
        float density = getResources().getDisplayMetrics().density;
        if (Math.abs(area) * pageW() * pageH() < 18 * density * density) return;
        float[] box = new float[4];
        for (Stroke s : strokes) {
            if (s.points.isEmpty()) continue; lassoBounds(s, box, false);
            boolean inBounds = !(box[0] < l - 1e-6) && !(box[1] < t - 1e-6)
                    && !(box[2] > r + 1e-6) && !(box[3] > b + 1e-6);
            if (!inBounds) continue;
            boolean full = boxInLasso(box);
            if (!full && s.text == null && s.image == null) {
                full = true; Point previous = null;
                for (Point point : s.points) {
                    if (!insideLasso(lassoPath, point.x, point.y)
                            || (previous != null && cutsLasso(
                            previous.x, previous.y, point.x, point.y))) {
                        full = false; break;
                    }
                    previous = point;
                }
            }
            if (full) lassoSelected.add(s);
        } refreshLassoBounds();
    }

    /**
     * A lasso tap replaces the selection with what the path encloses. A real move shifts every
     * point of the selection after a checkpoint, clamped to the page.
     */
    private void endLassoGesture(boolean cancelled) {
        if (!lassoGestureActive) return;
        if (lassoResizing) {
            endSelectionResize(cancelled); lassoGestureActive = false;
            notifyHistory(); invalidate(); return;
        }
        if (!cancelled) {
            if (!lassoMoving) { lassoSelected.clear(); selectEnclosedInk(); }
            else if (lassoDx != 0 || lassoDy != 0) {
                checkpoint();
                for (Stroke stroke : lassoSelected) {
                    for (Point point : stroke.points) {
                        point.x = Math.max(0, Math.min(1, point.x + lassoDx));
                        point.y = Math.max(0, Math.min(1, point.y + lassoDy));
                    }
                } refreshLassoBounds(); notifyChange();
            }
        }
        lassoPath.clear();
        lassoGestureActive = lassoMoving = false; lassoDx = lassoDy = 0;
        notifyHistory(); invalidate();
    }

    /**
     * While a path is being drawn it is filled and outlined, clipped to the page. Otherwise the
     * selection box is drawn with four round corner handles and, for one text, a bar at the
     * right-middle marking the width handle.
     */
    private void drawLassoOverlay(Canvas c) {
        if (readOnly || !"lasso".equals(mode) || bitmap == null
                || (lassoPath.isEmpty() && lassoSelected.isEmpty())) return;
        float l = left(), t = top(), w = pageW(), h = pageH();
        float density = getResources().getDisplayMetrics().density;
        c.save(); lassoPaint.setStyle(Paint.Style.FILL);
        if (!lassoPath.isEmpty()) {
            c.clipRect(l, t, l + w, t + h); Path path = new Path();
            Point first = lassoPath.get(0); path.moveTo(l + first.x * w, t + first.y * h);
            for (int i = 1; i < lassoPath.size(); i++) {
                Point p = lassoPath.get(i); path.lineTo(l + p.x * w, t + p.y * h);
            }
            lassoPaint.setColor(0x19147d75); c.drawPath(path, lassoPaint);
            lassoPaint.setStyle(Paint.Style.STROKE); lassoPaint.setStrokeWidth(2 * density);
            lassoPaint.setColor(0xff147d75); c.drawPath(path, lassoPaint);
            c.restore(); return;
        }
        float[] b = getSelectionBounds();
        if (b == null) { c.restore(); return; }
        lassoPaint.setColor(0x12147d75);
        c.drawRect(b[0], b[1], b[2], b[3], lassoPaint);
        lassoPaint.setColor(0xff147d75); lassoPaint.setStyle(Paint.Style.STROKE);
        lassoPaint.setStrokeWidth(1.6f * density); c.drawRect(b[0], b[1], b[2], b[3], lassoPaint);
        float[][] corners = { { b[0], b[1] }, { b[2], b[1] }, { b[0], b[3] }, { b[2], b[3] } };
        lassoPaint.setStyle(Paint.Style.FILL);
        for (float[] corner : corners) {
            lassoPaint.setColor(0xffffffff);
            c.drawCircle(corner[0], corner[1], 6 * density, lassoPaint);
            lassoPaint.setColor(0xff147d75);
            c.drawCircle(corner[0], corner[1], 3.8f * density, lassoPaint);
        }
        if (singleTextSelected()) {
            float centerY = (b[1] + b[3]) / 2;
            lassoPaint.setColor(0xff147d75);
            c.drawRect(b[2] - 3f * density, centerY - 7 * density,
                    b[2] + 3f * density, centerY + 7 * density, lassoPaint);
        }
        c.restore();
    }

    /**
     * The eraser end of a stylus counts as a stylus pointer too.
     */
    private boolean stylus(MotionEvent e, int i) {
        int type = e.getToolType(i);
        return type == MotionEvent.TOOL_TYPE_STYLUS
                || type == MotionEvent.TOOL_TYPE_ERASER;
    }
    private boolean valid(float x, float y) { return pageW() > 0 && x >= left()
            && x <= left() + pageW() && y >= top() && y <= top() + pageH(); }
    /**
     * Screen pixels to page fractions, clamped to 0..1 so touches just off the page land on its
     * edge.
     */
    private Point point(float x, float y) {
        return new Point(Math.max(0, Math.min(1, (x - left()) / pageW())),
                Math.max(0, Math.min(1, (y - top()) / pageH())));
    }
    // Distance from (x, y) to segment ab, with y scaled to page-width units.
    private float distance(float x, float y, Point a, Point b) {
        float aspect = pageH() / pageW();
        float ay = a.y * aspect, by = b.y * aspect, py = y * aspect;
        float dx = b.x - a.x, dy = by - ay;
        float len = dx * dx + dy * dy, t = len == 0 ? 0 : Math.max(0, Math.min(1,
                ((x - a.x) * dx + (py - ay) * dy) / len)); return (float) Math.hypot(
                x - (a.x + dx * t), py - (ay + t * dy)); }
    /**
     * Empty stroke with the same look, used for the pieces left by partial erasing.
     */
    private Stroke fragmentOf(Stroke s) { Stroke f = new Stroke(); f.color = s.color;
        f.width = s.width; f.highlighter = s.highlighter; f.opacity = s.opacity; return f; }
    private static Point interpolate(Point a, Point b, float t) {
        return new Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }
    /**
     * Skips a point equal, within 1e-6, to the previous one, since adjacent pieces share their
     * split points.
     */
    private static void appendDistinct(Stroke stroke, Point point) {
        if (stroke.points.isEmpty()) { stroke.points.add(point); return; }
        Point previous = stroke.points.get(stroke.points.size() - 1);
        if (Math.abs(previous.x - point.x) > 1e-6f
                || Math.abs(previous.y - point.y) > 1e-6f) stroke.points.add(point);
    }
    /**
     * Splits a polyline where the eraser circle removes it. For each segment, |a + t·d − p|² = r²
     * is solved with y scaled to page-width units, roots in (0, 1) split it, and each piece's
     * midpoint decides whether it survives. Example: segment x 0..0.1 through p at 0.05 with r
     * 0.01 gives roots 0.4 and 0.6, keeping two fragments.
     */
    private ArrayList<Stroke> clipStroke(Stroke s, Point p, float radius) {
        ArrayList<Stroke> fragments = new ArrayList<>();
        float aspect = pageH() / pageW();
        // A single dot is kept whole or removed whole.
        if (s.points.size() == 1) {
            if (distance(p.x, p.y, s.points.get(0), s.points.get(0)) > radius) {
                fragments.add(s);
            }
            return fragments;
        }
        Stroke current = null;
        for (int i = 1; i < s.points.size(); i++) {
            Point a = s.points.get(i - 1), b = s.points.get(i);
            double dx = b.x - a.x, dy = (b.y - a.y) * aspect;
            double x = a.x - p.x, y = (a.y - p.y) * aspect;
            double aa = dx * dx + dy * dy;
            double bb = 2 * (dx * x + dy * y);
            double cc = x * x + y * y - radius * radius;
            // Split points where the segment crosses the eraser circle.
            ArrayList<Float> boundaries = new ArrayList<>();
            boundaries.add(0f);
            if (aa > 1e-16) {
                double discriminant = bb * bb - 4 * aa * cc;
                if (discriminant > 0) {
                    double root = Math.sqrt(discriminant);
                    double first = (-bb - root) / (2 * aa);
                    double second = (-bb + root) / (2 * aa);
                    if (first > 0 && first < 1) boundaries.add((float) first);
                    if (second > 0 && second < 1) boundaries.add((float) second);
                }
            }
            boundaries.add(1f);
            for (int j = 1; j < boundaries.size(); j++) {
                float from = boundaries.get(j - 1), to = boundaries.get(j);
                float middle = (from + to) / 2;
                double px = x + middle * dx, py = y + middle * dy;
                // A piece outside the circle extends the current fragment, while one inside closes
                // it, so the next surviving piece starts a new stroke.
                if (px * px + py * py >= radius * radius) {
                    if (current == null) current = fragmentOf(s);
                    appendDistinct(current, interpolate(a, b, from));
                    appendDistinct(current, interpolate(a, b, to));
                } else if (current != null) {
                    if (!current.points.isEmpty()) fragments.add(current);
                    current = null;
                }
            }
        }
        if (current != null && !current.points.isEmpty()) fragments.add(current);
        return fragments;
    }
    /**
     * During finger writing the base is the pre-gesture list, so undo returns to before the
     * gesture.
     */
    private void captureEraseBase() {
        if (eraseBase == null) eraseBase = fingerBase != null
                ? fingerBase : new ArrayList<>(strokes);
    }
    /**
     * Rejects strokes whose bounding box lies farther than the radius from p. The box is cached on
     * the stroke and recomputed when the epoch or point count changes.
     */
    private boolean outsideEraser(Stroke s, Point p, float radius, float aspect) {
        if (s.points.isEmpty()) return true;
        if (s.boundsEpoch != geometryEpoch || s.boundsCount != s.points.size()) {
            Point first = s.points.get(0);
            s.xMin = s.xMax = first.x; s.yMin = s.yMax = first.y;
            for (int i = 1; i < s.points.size(); i++) {
                Point point = s.points.get(i);
                s.xMin = Math.min(s.xMin, point.x);
                s.xMax = Math.max(s.xMax, point.x);
                s.yMin = Math.min(s.yMin, point.y);
                s.yMax = Math.max(s.yMax, point.y);
            }
            s.boundsEpoch = geometryEpoch; s.boundsCount = s.points.size();
        }
        return p.x - s.xMax > radius || s.xMin - p.x > radius
                || (p.y - s.yMax) * aspect > radius || (s.yMin - p.y) * aspect > radius;
    }
    /**
     * Any erase first clears the selection. Strokes are visited from the top of the stack down, so
     * removals and inserted fragments never shift strokes not yet visited.
     */
    private void erase(Point p) {
        if (!lassoSelected.isEmpty() || lassoGestureActive) resetLasso();
        float aspect = pageH() / pageW();
        for (int i = strokes.size() - 1; i >= 0; i--) {
            Stroke s = strokes.get(i);
            // Highlight-only erasing skips pens and text, and leaves images erasable.
            if (eraseOnlyHighlights
                    && (!s.highlighter || s.text != null)) continue;
            float radius = ERASER_RADII[eraserSize] + s.width / 2;
            boolean hit = false;
            // Images and text are removed only whole and only in stroke mode; partial mode leaves
            // them untouched.
            if (s.image != null) {
                Point topLeft = s.points.get(0);
                if ("stroke".equals(eraserMode) && p.x >= topLeft.x
                        && p.x <= topLeft.x + s.imageW
                        && p.y >= topLeft.y
                        && p.y <= topLeft.y + s.imageH) {
                    captureEraseBase(); strokes.remove(i); erased = true;
                }
            } else if (s.text != null) {
                if ("stroke".equals(eraserMode) && hitText(s, p)) {
                    captureEraseBase(); strokes.remove(i); erased = true;
                }
            } else if (!outsideEraser(s, p, radius, aspect)) {
                if (s.points.size() == 1) {
                    hit = distance(p.x, p.y, s.points.get(0), s.points.get(0)) < radius;
                } else for (int j = 1; j < s.points.size(); j++) {
                    if (distance(p.x, p.y, s.points.get(j - 1), s.points.get(j)) < radius) {
                        hit = true; break;
                    }
                }
                // Partial mode puts the fragments at the removed stroke's index, keeping its
                // stacking position.
                if (hit) { captureEraseBase(); forgetPath(s); strokes.remove(i);
                    if (!"stroke".equals(eraserMode))
                        strokes.addAll(i, clipStroke(s, p, radius));
                    erased = true; }
            }
        }
    }
    /**
     * Erases along the straight line between samples so fast strokes leave no gaps. Step = half
     * the radius (at least .002), capped at 2000 steps. Example: distance 0.1 with radius .012
     * gives 17 steps.
     */
    private void eraseBetween(Point from, Point to) {
        float aspect = pageH() / pageW();
        double distance = Math.hypot(to.x - from.x, (to.y - from.y) * aspect);
        int steps = Math.max(1, Math.min(2000, (int) Math.ceil(
                distance / Math.max(.002f, ERASER_RADII[eraserSize] * .5f))));
        for (int i = 1; i <= steps; i++) {
            erase(interpolate(from, to, i / (float) steps));
        }
    }

    private boolean fingerWritingEnabled;
    /**
     * Switching while a finger gesture is open rolls that gesture back.
     */
    public void setFingerWritingEnabled(boolean enabled) {
        if (enabled != fingerWritingEnabled && fingerBase != null) finishGesture(true);
        fingerWritingEnabled = enabled;
    }

    /**
     * Set by a stylus button press seen through generic motion events and cleared on release,
     * cancel or gesture end.
     */
    private boolean barrelFromGeneric;
    /**
     * Eraser tip, a pressed stylus button, or a button press reported through generic events.
     */
    private boolean barrel(MotionEvent e, int i) {
        return stylus(e, i) && (e.getToolType(i) == MotionEvent.TOOL_TYPE_ERASER
                || (e.getButtonState() & (MotionEvent.BUTTON_SECONDARY
                | MotionEvent.BUTTON_STYLUS_PRIMARY)) != 0 || barrelFromGeneric);
    }
    /**
     * Maps the eraser flag and mode to a gesture kind: eraser 2, lasso 3, shape tools 5, anything
     * else the pen.
     */
    private int kind(boolean eraser) { return eraser || "eraser".equals(mode) ? 2
            : "lasso".equals(mode) ? 3
            : isShapeTool(mode) ? 5
            :1; }
    /**
     * Shape gestures keep their start point and a stroke rebuilt on each move, added to strokes
     * only when the gesture finishes.
     */
    private Point shapeStart;
    private Stroke shapePreview;

    private static Point boundedShapePoint(float x, float y) {
        return new Point(Math.max(0, Math.min(1, x)),
                Math.max(0, Math.min(1, y)));
    }

    /**
     * Rebuilds the shape from start and current point. Under 3dp, or a rectangle thinner than 3dp,
     * leaves it empty so nothing is committed. Rectangles close by repeating the start. Arrow
     * heads are min(40% of the line, width × 4 clamped to .018..055 page widths) long. Example:
     * width .004 gives .016, clamped to .018, or 18px on a 1000px page.
     */
    private void previewShape(float x, float y) {
        if (shapeStart == null || shapePreview == null || pageW() <= 0
                || pageH() <= 0) return;
        Point end = point(x, y), start = shapeStart;
        ArrayList<Point> points = shapePreview.points; points.clear();
        float dx = (end.x - start.x) * pageW();
        float dy = (end.y - start.y) * pageH();
        float length = (float) Math.hypot(dx, dy);
        float density = getResources().getDisplayMetrics().density;
        if (length < 3 * density || ("shape-rect".equals(mode)
                && (Math.abs(dx) < 3 * density
                || Math.abs(dy) < 3 * density))) return;
        points.add(start);
        if ("shape-rect".equals(mode)) {
            points.add(new Point(end.x, start.y)); points.add(end);
            points.add(new Point(start.x, end.y));
            points.add(new Point(start.x, start.y));
        } else {
            points.add(end);
            if ("shape-arrow".equals(mode)) {
                float head = Math.min(length * .4f,
                        Math.max(.018f, Math.min(.055f,
                                shapePreview.width * 4f)) * pageW());
                // Each barb lies back along the line and half as far sideways, about 26.6° off the
                // shaft; the path goes end, barb, end, barb.
                float ux = dx / length, uy = dy / length;
                points.add(boundedShapePoint(
                        end.x - (ux + uy * .5f) * head / pageW(),
                        end.y - (uy - ux * .5f) * head / pageH()));
                points.add(new Point(end.x, end.y));
                points.add(boundedShapePoint(
                        end.x - (ux - uy * .5f) * head / pageW(),
                        end.y - (uy + ux * .5f) * head / pageH()));
            }
        }
    }

    /**
     * Highlighters use three times the pen width, capped at .08. The stroke is appended
     * immediately so it draws while being written.
     */
    private void newLine(Point p) { current = new Stroke(); current.color = color;
        current.width = "highlighter".equals(mode) ? Math.min(width * 3, .08f) : width;
        current.highlighter = "highlighter".equals(mode);
        current.opacity = markerOpacity;
        current.points.add(p);
        strokes.add(current); }
    /**
     * Kind 4 records nothing, lasso and shape open their own state, pen sets REMOVE_TAIL as its
     * undo, and eraser erases at the down point at once. With resume, the pen waits for movement
     * before starting a line.
     */
    private void beginSegment(int nextKind, float x, float y, boolean resume) {
        gestureKind = nextKind; current = null; lastErasePoint = null; erased = false;
        if (nextKind == 4) return;
        if (nextKind == 3) { beginLassoGesture(x, y); return; }
        if (nextKind == 5) {
            shapeStart = point(x, y); shapePreview = new Stroke();
            shapePreview.width = width; shapePreview.color = color; return;
        }
        pendingBefore = nextKind == 1 ? REMOVE_TAIL : null; eraseBase = null;
        if (nextKind == 2) {
            eraserCursorVisible = true; eraserCursorX = x; eraserCursorY = y;
            lastErasePoint = point(x, y); erase(lastErasePoint);
        } else if (!resume) newLine(point(x, y));
        else { resumeX = x; resumeY = y; }
        invalidate();
    }
    /**
     * Off-page touches are ignored except on lasso handles. Finger writing saves the strokes first
     * so the gesture can be rolled back.
     */
    private void beginEditing(MotionEvent e, int i, boolean finger, boolean eraser) {
        float x = e.getX(i), y = e.getY(i);
        if (!valid(x, y) && (!"lasso".equals(mode)
                || selectionHandleAt(x, y) < 0)) return;
        stylusPointer = e.getPointerId(i);
        if (finger) fingerBase = new ArrayList<>(strokes); beginSegment(kind(eraser), x, y, false); }
    /**
     * Feeds one touch sample to the open gesture; off-page samples are ignored for pen and eraser.
     */
    private void sample(float x, float y) { if (gestureKind == 3) { moveLassoGesture(x, y);
        return; } if (gestureKind == 5) { previewShape(x, y); return; }
        if (gestureKind == 4 || !valid(x, y)) return;
        Point p = point(x, y); if (gestureKind == 2) {
            eraserCursorVisible = true; eraserCursorX = x; eraserCursorY = y;
            if (lastErasePoint == null) erase(p); else eraseBetween(lastErasePoint, p);
            lastErasePoint = p;
            return; }
        if (gestureKind == 1) { if (current == null) {
            // After a resume, a line begins at the resume point only once the stylus has moved at
            // least half a pixel.
            if (Math.abs(x - resumeX) + Math.abs(y - resumeY) < .5f) return;
            newLine(point(resumeX, resumeY)); } appendDistinct(current, p); }
    }
    /**
     * Shapes are committed as REMOVE_TAIL since they only append. Pen and eraser push the erase
     * base snapshot when something was erased, otherwise the pending REMOVE_TAIL. State is cleared
     * either way.
     */
    private void finishSegment(boolean cancel) {
        if (gestureKind == 3) { endLassoGesture(cancel); }
        else if (gestureKind == 5) {
            if (!cancel && shapePreview != null && !shapePreview.points.isEmpty()) {
                strokes.add(shapePreview);
                pushHistory(pageHistory.undo, REMOVE_TAIL);
                pageHistory.redo.clear(); notifyChange(); notifyHistory();
            }
            shapeStart = null; shapePreview = null;
        } else if (!cancel && (current != null || erased)) {
            String before = erased && eraseBase != null ? serialize(eraseBase).toString() : pendingBefore;
            if (before != null) { pushHistory(pageHistory.undo, before); pageHistory.redo.clear();
                notifyChange(); notifyHistory(); }
        } current = null; pendingBefore = null; eraseBase = null; lastErasePoint = null;
        erased = false; gestureKind = 0;
        eraserCursorVisible = false; invalidate(); }
    /**
     * Cancelling finger writing restores the saved strokes. Cancellation reaches finishSegment
     * only for finger, lasso and shape gestures, so stylus pen and eraser ink are committed even
     * when the event was cancelled.
     */
    private void finishGesture(boolean cancel) {
        if (stylusPointer == -1) return;
        ArrayList<Stroke> saved = fingerBase; fingerBase = null;
        if (cancel && saved != null && gestureKind != 3) { strokes.clear(); strokes.addAll(saved);
            invalidateInkGeometry(); }
        finishSegment(cancel && (saved != null || gestureKind == 3 || gestureKind == 5));
        stylusPointer = -1; }
    /**
     * Toggles between eraser and the mode's tool when the barrel state changes mid-stroke: the
     * current segment ends (lasso and shape cancelled) and the other kind resumes at the current
     * point. Returns false when nothing changes. Off-page, or in text, lasso and shape modes after
     * release, the stylus turns inert.
     */
    private boolean switchButton(boolean useEraser, float x, float y) {
        if (fingerBase != null || "eraser".equals(mode)) return false;
        int nextKind = useEraser ? 2 : "text".equals(mode) || "lasso".equals(mode) || isShapeTool(mode) ? 4 : 1;
        if ((useEraser && gestureKind == 2) || (!useEraser && gestureKind != 2)) return false;
        finishSegment(gestureKind == 3 || gestureKind == 5);
        if (!valid(x, y)) { gestureKind = 4; return true; }
        beginSegment(nextKind, x, y, true); return true; }
    /**
     * A barrel press during a stylus text gesture turns it into an eraser gesture at the same
     * pointer.
     */
    private boolean temporaryFromText(MotionEvent e, int pointer, boolean useEraser) {
        if (!useEraser || !"text".equals(mode) || stylusPointer != -1
                || textPointer != e.getPointerId(pointer) || !textStylusActive) {
            return false; }
        cancelTextGesture();
        beginEditing(e, pointer, false, true); return stylusPointer != -1; }
    /**
     * Hover goes to onHoverEvent. Stylus button press and release toggle the open segment, or
     * convert a text gesture, and are consumed.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_MOVE || action == MotionEvent.ACTION_HOVER_ENTER
                || action == MotionEvent.ACTION_HOVER_EXIT) return onHoverEvent(e);
        if (readOnly) return false;
        if (action != MotionEvent.ACTION_BUTTON_PRESS
                && action != MotionEvent.ACTION_BUTTON_RELEASE
                || e.getPointerCount() == 0) return super.onGenericMotionEvent(e);
        int pointer = e.getActionIndex();
        if (!stylus(e, pointer) || (e.getActionButton() & (MotionEvent.BUTTON_SECONDARY
                | MotionEvent.BUTTON_STYLUS_PRIMARY)) == 0) {
            return super.onGenericMotionEvent(e);
        } barrelFromGeneric = action == MotionEvent.ACTION_BUTTON_PRESS;
        if (stylusPointer == e.getPointerId(pointer)) {
            switchButton(barrelFromGeneric, e.getX(pointer), e.getY(pointer)); }
        else temporaryFromText(e, pointer, barrelFromGeneric); return true; }
    /**
     * Shows the eraser cursor while a stylus hovers over the page in eraser mode or with the
     * barrel pressed.
     */
    @Override public boolean onHoverEvent(MotionEvent e) {
        if (e.getPointerCount() == 0) return false;
        int action = e.getActionMasked();
        boolean consumed = !readOnly && stylus(e, 0) && ("eraser".equals(mode) || barrel(e, 0));
        eraserCursorVisible = consumed && action != MotionEvent.ACTION_HOVER_EXIT
                && valid(e.getX(0), e.getY(0));
        eraserCursorX = e.getX(0); eraserCursorY = e.getY(0); invalidate();
        return consumed; }
    /**
     * The cursor radius is the eraser radius × page width in pixels, clipped to the page.
     */
    private void drawEraserCursor(Canvas canvas) {
        if (!eraserCursorVisible || readOnly || bitmap == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.clipRect(left(), top(), left() + pageW(), top() + pageH());
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x14147d75);
        canvas.drawCircle(eraserCursorX, eraserCursorY,
                ERASER_RADII[eraserSize] * pageW(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, density));
        paint.setColor(0xff147d75);
        canvas.drawCircle(eraserCursorX, eraserCursorY,
                ERASER_RADII[eraserSize] * pageW(), paint);
        canvas.restore();
    }

    /**
     * Navigation only. A stylus pans with one pointer and suppresses fingers until all are up;
     * several fingers pan by centroid and pinch; one finger pans. The scale detector is fed unless
     * zoom is locked.
     */
    private boolean onReadOnlyTouch(MotionEvent event) {
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN) {
            fingerPointer = event.getPointerId(actionIndex);
            lastX = event.getX(actionIndex);
            lastY = event.getY(actionIndex);
            multiFinger = false; focusValid = false;
            suppressFingerGesture = false;
        } int stylusIndex = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (stylus(event, i)) { stylusIndex = i; break; }
        } if (stylusIndex >= 0) {
            int stylusPointerId = event.getPointerId(stylusIndex);
            suppressFingerGesture = true;
            multiFinger = false; focusValid = false;
            cancelScale(event);
            if (fingerPointer != stylusPointerId) {
                fingerPointer = stylusPointerId;
                lastX = event.getX(stylusIndex); lastY = event.getY(stylusIndex);
            }
            if (action == MotionEvent.ACTION_MOVE) {
                float x = event.getX(stylusIndex), y = event.getY(stylusIndex);
                panBy(x - lastX, y - lastY);
                lastX = x; lastY = y;
            }
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_POINTER_UP
                    && event.getPointerId(actionIndex) == stylusPointerId)) {
                fingerPointer = -1;
            }
            return true;
        } if (suppressFingerGesture) {
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                suppressFingerGesture = false;
            }
            return true;
        } if (event.getPointerCount() > 1 || multiFinger) {
            if (!multiFinger) { multiFinger = true; fingerPointer = -1; }
            multiNavigate(event); return true;
        }
        if (!zoomLocked) scaleDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_MOVE) {
            int fingerIndex = event.findPointerIndex(fingerPointer);
            if (fingerIndex >= 0) {
                float x = event.getX(fingerIndex), y = event.getY(fingerIndex);
                panBy(x - lastX, y - lastY);
                lastX = x; lastY = y;
            }
        }
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            fingerPointer = -1; multiFinger = false; focusValid = false;
            cancelScale(event); performClick();
        }
        return true;
    }

    /**
     * Feeds a cancel copy of the event so the detector drops an unfinished pinch.
     */
    private void cancelScale(MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        scaleDetector.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Adds back any scroll deferred on this page first, so a new drag continues from where the
     * user had scrolled, then clamps and renormalizes, which may switch or defer again.
     */
    private void panBy(float deltaX, float deltaY) {
        panX += deltaX;
        if (pendingScrollPage == continuousIndex) {
            panY += pendingScrollDelta;
            pendingScrollDelta = 0;
            pendingScrollPage = -1; waitingForPage = false;
        }
        panY += deltaY; clampPan();
        normalizeActivePage(); invalidate();
    }

    /**
     * Pans by the movement of the pointers' centroid, leaving out a pointer that is lifting. With
     * fewer than two pointers left the focus is cleared, so the next move does not jump.
     */
    private void multiNavigate(MotionEvent e) {
        int action = e.getActionMasked();
        scaleDetector.onTouchEvent(e);
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            focusValid = false;
            return;
        } float x = 0, y = 0; int count = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (action == MotionEvent.ACTION_POINTER_UP
                    && i == e.getActionIndex()) continue;
            x += e.getX(i); y += e.getY(i); count++;
        } if (count < 2) {
            focusValid = false;
            return;
        } x /= count; y /= count;
        if (action == MotionEvent.ACTION_MOVE && focusValid) {
            panBy(x - focusX, y - focusY);
        }
        focusX = x; focusY = y; focusValid = true;
    }

    /**
     * Routes editing input. A stylus down cancels finger writing and pinches, suppresses fingers
     * and activates the page under the pen, dropping input if it is not ready. Fingers alone
     * navigate or write. Text mode goes to onTextTouch. Stylus moves replay historical samples.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        if (readOnly) return onReadOnlyTouch(event);
        int actionIndex = event.getActionIndex();
        if (event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS
                || event.getActionMasked() == MotionEvent.ACTION_BUTTON_RELEASE) {
            return onGenericMotionEvent(event);
        }
        int action = event.getActionMasked();
        boolean down = action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN;
        boolean up = action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP;
        // A new gesture starts with navigation state cleared and any deferred scroll dropped.
        if (action == MotionEvent.ACTION_DOWN) {
            pendingScrollDelta = 0; pendingScrollPage = -1; waitingForPage = false;
            suppressFingerGesture = false; multiFinger = false;
            focusValid = false; fingerPointer = -1;
        } boolean hadStylus = false; for (int i = 0; i < event.getPointerCount(); i++) if (stylus(event, i)) hadStylus = true;
        if (down && stylus(event, actionIndex)) {
            if (fingerBase != null) finishGesture(true);
            cancelScale(event); fingerPointer = -1; multiFinger = false;
            focusValid = false; suppressFingerGesture = true;
            pendingScrollDelta = 0; pendingScrollPage = -1;
            waitingForPage = false;
            if (stylusPointer == -1 && !activateAt(
                    event.getX(actionIndex), event.getY(actionIndex))) return true; }
        // Finger-only events are swallowed after a stylus took part, until the next ACTION_DOWN
        // resets the flag.
        if (!hadStylus && suppressFingerGesture && action != MotionEvent.ACTION_CANCEL) return true;
        // Two or more fingers switch to navigation, rolling back finger ink and text gestures
        // once.
        if (!hadStylus && !suppressFingerGesture
                && (multiFinger || event.getPointerCount() > 1)) {
            if (!multiFinger) { if (fingerBase != null) finishGesture(true);
                cancelTextGesture(); fingerPointer = -1; multiFinger = true; }
            multiNavigate(event); return true; }
        if (action == MotionEvent.ACTION_CANCEL) {
            finishGesture(true); cancelTextGesture(); cancelScale(event);
            barrelFromGeneric = false;
            fingerPointer = -1; return true; }
        // In text mode, a barrel-pressed stylus erases; other input goes to onTextTouch.
        if ("text".equals(mode) && stylusPointer == -1) {
            int textIndex = event.findPointerIndex(textPointer);
            if (action == MotionEvent.ACTION_MOVE && textIndex >= 0
                    && temporaryFromText(
                    event, textIndex, barrel(event, textIndex))) return true;
            if (down && stylus(event, actionIndex)
                    && barrel(event, actionIndex)) {
                cancelTextGesture();
                beginEditing(event, actionIndex, false, true);
                return true;
            } return onTextTouch(event);
        }
        if (!hadStylus && !suppressFingerGesture) scaleDetector.onTouchEvent(event);
        if (down) {
            if (stylus(event, actionIndex)) {
                if (stylusPointer == -1) {
                    beginEditing(event, actionIndex, false, barrel(event, actionIndex)); }
            }
            else if (!hadStylus && !suppressFingerGesture) { if (fingerWritingEnabled
                    && event.getToolType(actionIndex) == MotionEvent.TOOL_TYPE_FINGER) {
                // Finger writing starts only if the page under the finger could be made active.
                if (activateAt(event.getX(actionIndex), event.getY(actionIndex))) {
                    beginEditing(event, actionIndex, true, false); } }
                else if (fingerPointer == -1) { fingerPointer = event.getPointerId(actionIndex);
                    lastX = event.getX(actionIndex); lastY = event.getY(actionIndex); } }
        }
        else if (action == MotionEvent.ACTION_MOVE || up) {
            int stylusIndex = event.findPointerIndex(stylusPointer);
            if (stylusIndex >= 0 && (!up
                    || event.getPointerId(actionIndex) == stylusPointer)) {
                boolean handled = !up && switchButton(
                        barrel(event, stylusIndex),
                        event.getX(stylusIndex), event.getY(stylusIndex));
                if (!handled) {
                    if (gestureKind != 5) {
                        // Historical samples keep fast ink smooth; shapes skip them because only
                        // the latest point matters.
                        for (int i = 0; i < event.getHistorySize(); i++) {
                            sample(event.getHistoricalX(stylusIndex, i),
                                    event.getHistoricalY(stylusIndex, i));
                        }
                    }
                    sample(event.getX(stylusIndex), event.getY(stylusIndex));
                } if (up) {
                    // A cancelled-flag UP discards finger writing and shapes; other gestures
                    // commit.
                    finishGesture((fingerBase != null
                            || gestureKind == 5)
                            && (event.getFlags()
                            & MotionEvent.FLAG_CANCELED) != 0);
                    barrelFromGeneric = false;
                } invalidate();
            } int fingerIndex = event.findPointerIndex(fingerPointer);
            // A lone finger pans from its last position.
            if (!hadStylus && !suppressFingerGesture && fingerIndex >= 0
                    && action == MotionEvent.ACTION_MOVE) {
                float x = event.getX(fingerIndex), y = event.getY(fingerIndex);
                panBy(x - lastX, y - lastY);
                lastX = x; lastY = y; } if (up) { if (event.getPointerId(actionIndex) == fingerPointer) {
                fingerPointer = -1; } performClick(); } }
        return true;
        }

    private void cancelTextGesture() {
        textPointer=-1;
        textMoved = textStylusActive = false; textDragIndex = -1;
        textDragOriginal = null; textDragPreview = null; invalidate();
    }

    /**
     * A stylus down on the page picks the topmost text under it to drag, and fingers are only
     * tracked for panning and taps.
     */
    private void beginTextGesture(MotionEvent e, int i) {
        cancelTextGesture();
        textPointer = e.getPointerId(i); textStylusActive = stylus(e, i);
        textDownX = lastX = e.getX(i); textDownY = lastY = e.getY(i);
        if (!stylus(e, i) || !valid(textDownX, textDownY)) return;
        Point tapped = point(textDownX, textDownY);
        for (int index = strokes.size() - 1; index >= 0; index--) {
            Stroke candidate = strokes.get(index);
            if (!hitText(candidate, tapped)) continue;
            textDragIndex = index; textDragOriginal = candidate;
            textDragStartX = candidate.points.get(0).x;
            textDragStartY = candidate.points.get(0).y;
            break;
        }
    }

    /**
     * Keeps the box on the page horizontally, with automatic-width text capped at 0.85. If
     * rewrapping at the new x makes the text taller than the page, the original x is retried; if
     * still too tall, the previous preview stays. The result is then kept inside the page
     * vertically.
     */
    private void previewTextMove(float screenX, float screenY) {
        if (textDragOriginal == null || bitmap == null || pageW() <= 0
                || pageH() <= 0) return;
        if (textDragIndex < 0 || textDragIndex >= strokes.size()
                || strokes.get(textDragIndex) != textDragOriginal) {
            textDragOriginal = null; textDragPreview = null; return;
        }
        Stroke preview = new Stroke();
        preview.text = textDragOriginal.text;
        preview.textSize = textDragOriginal.textSize;
        preview.textBoxWidth = textDragOriginal.textBoxWidth;
        preview.color = textDragOriginal.color;
        preview.width = textDragOriginal.width;
        preview.highlighter = textDragOriginal.highlighter;
        float maxX = textDragOriginal.textBoxWidth > 0
                ? Math.max(0, 1 - textDragOriginal.textBoxWidth) : .85f;
        float x = Math.max(0,
                Math.min(maxX, textDragStartX
                        + (screenX - textDownX) / pageW()));
        float y = Math.max(0, Math.min(1,
                textDragStartY + (screenY - textDownY) / pageH()));
        preview.points.add(new Point(x, y));
        if (textHeight(preview, bitmap.getWidth()) > bitmap.getHeight()) {
            preview.points.get(0).x = textDragStartX;
            if (textHeight(preview, bitmap.getWidth()) > bitmap.getHeight()) return;
        }
        keepTextInsidePage(preview);
        textDragPreview = preview; invalidate();
    }

    /**
     * Moves the anchor in place after a checkpoint; a move under 1e-6 records nothing.
     */
    private void commitTextMove() {
        if (textDragOriginal == null || textDragPreview == null
                || textDragIndex < 0 || textDragIndex >= strokes.size()
                || strokes.get(textDragIndex) != textDragOriginal) return;
        Point original = textDragOriginal.points.get(0);
        Point preview = textDragPreview.points.get(0);
        if (Math.abs(original.x - preview.x) < .000001f
                && Math.abs(original.y - preview.y) < .000001f) return;
        checkpoint();
        original.x = preview.x; original.y = preview.y;
        notifyChange();
    }

    /**
     * Fingers pinch and pan, a stylus drag moves text, and a tap without 8dp of movement opens the
     * text dialog through the listener with the topmost text hit. A second finger marks the
     * gesture as moved so it is never a tap.
     */
    private boolean onTextTouch(MotionEvent event) {
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex(); boolean hasStylus = false;
        for (int i = 0; i < event.getPointerCount(); i++) if (stylus(event, i)) hasStylus = true;
        if (!hasStylus && !suppressFingerGesture) scaleDetector.onTouchEvent(event);
        else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            scaleDetector.onTouchEvent(cancel); cancel.recycle();
        } if (action == MotionEvent.ACTION_DOWN) beginTextGesture(event, actionIndex);
        else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if (stylus(event, actionIndex)) beginTextGesture(event, actionIndex);
            else if (!hasStylus && !suppressFingerGesture) { textMoved = true; }
        } else if (action == MotionEvent.ACTION_MOVE) {
            int index = event.findPointerIndex(textPointer); if (index >= 0) {
                float x = event.getX(index), y = event.getY(index);
                if (Math.hypot(x - textDownX, y - textDownY)
                        > 8 * getResources().getDisplayMetrics().density) textMoved = true;
                if (stylus(event, index) && textMoved
                        && textDragOriginal != null) previewTextMove(x, y);
                if (!stylus(event, index) && !hasStylus
                        && !suppressFingerGesture
                        && !scaleDetector.isInProgress()
                        && event.getPointerCount() == 1) {
                    panX += x - lastX;
                    if (pendingScrollPage == continuousIndex) {
                        panY += pendingScrollDelta; pendingScrollDelta = 0;
                        pendingScrollPage = -1; waitingForPage = false;
                    }
                    panY += y - lastY;
                    clampPan(); normalizeActivePage(); invalidate();
                } lastX = x; lastY = y;
            } if (!hasStylus && scaleDetector.isInProgress()) normalizeActivePage();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            if (event.getPointerId(actionIndex) == textPointer) { if (textMoved
                    && stylus(event, actionIndex)
                    && textDragOriginal != null) {
                previewTextMove(event.getX(actionIndex), event.getY(actionIndex));
                commitTextMove();
            } else if (!textMoved && activateAt(
                    event.getX(actionIndex), event.getY(actionIndex))
                    && valid(event.getX(actionIndex), event.getY(actionIndex))
                    && textTapListener != null) {
                // The tap is reported only if its page could be activated and the point lies on
                // the page.
                Point point = point(event.getX(actionIndex), event.getY(actionIndex));
                int match = -1;
                for (int i = strokes.size() - 1; i >= 0; i--) if (hitText(strokes.get(i), point)) { match = i; break; }
                textDialogOpen = true;
                textTapListener.onTextTap(point.x, point.y, match, match < 0 ? "" : strokes.get(match).text);
            } cancelTextGesture(); normalizeActivePage(); } performClick(); }
        else if (action == MotionEvent.ACTION_CANCEL) { cancelTextGesture(); normalizeActivePage(); }
        return true; }

    /**
     * Reports the click as handled after the superclass performs it.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Mutable page-fraction point. Lasso and text moves change points in place, so one instance
     * can be seen through several strokes.
     */
    private static final class Point { float x, y;
        Point(float x, float y) { this.x = x; this.y = y; } }
    /**
     * Entries are full JSON snapshots, REMOVE_TAIL, or APPEND_TAIL followed by one stroke's JSON.
     */
    private static final class PageHistory {
        final ArrayList<String> undo = new ArrayList<>();
        final ArrayList<String> redo = new ArrayList<>();
    }

    /**
     * One annotation. A non-null image makes it an image, a non-null text a text box, otherwise a
     * polyline; coordinates and sizes are page fractions.
     */
    private static final class Stroke { int color; float width; boolean highlighter; int opacity = 80;
        String text, layoutText; float textSize, textBoxWidth, layoutBoxWidth;
        String image; float imageW, imageH; int imagePixelsW, imagePixelsH;
        float xMin, xMax, yMin, yMax;
        long boundsEpoch = -1; int boundsCount;
        /**
         * layout fields cache textLines' wrapping; xMin..yMax cache the bounds used by erasing,
         * valid while boundsEpoch and boundsCount match.
         */
        float layoutWidth, layoutSize, layoutX;
        ArrayList<String> layoutLines;
        final ArrayList<Point> points = new ArrayList<>(); } }
