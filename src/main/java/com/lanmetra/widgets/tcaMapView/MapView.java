/*
 * Renders pins without tiles. Each Location is projected by Web Mercator to world fractions from 0
 * to 1, then scaled by pixels per world and shifted by the view centre and the pan. viewport takes
 * the centre and scale from the camera, from the bounds of all the pins, or from the whole world
 * when there is neither; toScreen applies them. Drawing, tap hit-testing and setPaddingRects all
 * go through toScreen, so they always agree. The touch fields turn moves beyond the touch slop
 * into panning and everything else into taps. Padding requests made before layout are stored and
 * replayed from onSizeChanged.
 */
package com.lanmetra.widgets.tcaMapView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanmetra.thechurchapp.handlers.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A small self-drawn map: location pins placed by Web Mercator projection on a plain grid, with
 * one selectable pin. Without a camera the view fits all pins; dragging pans, tapping a pin selects
 * it and tapping elsewhere clears the selection (both reported to the selection listener, -1 for
 * none). A disabled view does not react to touches.
 */
public class MapView extends View {

    public interface SelectionListener {
        /** @param position index of the selected pin, or -1 when the selection was cleared */
        void onPinSelected(int position);
    }

    /**
     * The size in dp of the whole world at zoom 0; each zoom level doubles it.
     */
    private static final float TILE_DP = 256f;
    /**
     * These caps stop fitting from magnifying a tight cluster or a lone pin without limit.
     */
    private static final float MAX_FIT_ZOOM = 15f;
    private static final float SINGLE_PIN_ZOOM = 14f;
    private static final float PIN_RADIUS_DP = 7f;
    private static final float SELECTED_PIN_RADIUS_DP = 10f;
    /**
     * A tap within this distance of a pin's centre hits the pin. The fit margin on each side is
     * twice this value.
     */
    private static final float HIT_RADIUS_DP = 24f;
    private static final float GRID_DP = 48f;

    private final float density;
    private final Paint backgroundPaint = new Paint();
    private final Paint gridPaint = new Paint();
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;

    private final List<Location> pins = new ArrayList<>();
    /**
     * -1 means no selection; any other value is an index into pins.
     */
    private int selectedIndex = -1;
    private MapCamera camera;
    private SelectionListener selectionListener;
    /**
     * A ratio of 0 or less is off, and onMeasure then uses the spec size.
     */
    private float heightRatio;
    private float widthRatio;
    private String emptyText;

    // Pan in pixels, on top of the camera or fitted centre.
    private float panX;
    private float panY;
    /**
     * Stores a padding request made while the view has no size; a non-null pendingPaddingRects
     * marks it as pending.
     */
    private int pendingPaddingIndex = -1;
    private List<Rect> pendingPaddingRects;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        backgroundPaint.setColor(Color.rgb(0xE9, 0xE5, 0xDC));
        gridPaint.setColor(Color.rgb(0xD6, 0xD1, 0xC4));
        gridPaint.setStrokeWidth(density);
        pinPaint.setColor(Color.rgb(0xD9, 0x30, 0x25));
        selectedPinPaint.setColor(Color.rgb(0x1A, 0x73, 0xE8));
        pinOutlinePaint.setColor(Color.WHITE);
        pinOutlinePaint.setStyle(Paint.Style.STROKE);
        pinOutlinePaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCamera(MapCamera camera) {
        this.camera = camera;
        // A new camera replaces the centre, so any pan made against the old one is dropped.
        panX = 0;
        panY = 0;
        invalidate();
    }

    /** Shows these locations as pins; a selection that still fits the list is kept. */
    public void setLocationPins(List<Location> locations) {
        pins.clear();
        if (locations != null) {
            for (Location location : locations) {
                if (location != null) {
                    pins.add(location);
                }
            }
        }
        // The selection is kept by index, not by location, and is cleared only when the index no
        // longer fits the list.
        if (selectedIndex >= pins.size()) {
            selectedIndex = -1;
        }
        if (!pins.isEmpty()) {
            // The empty text is cleared once pins arrive, so it has to be set again if the map
            // later becomes empty.
            emptyText = null;
        }
        invalidate();
    }

    public List<Location> getLocationPins() {
        // Returns a copy, so callers cannot change the pins that are drawn.
        return new ArrayList<>(pins);
    }

    /** Selects the pin at the index (-1 clears); the listener is not called. */
    public void selectPin(int index) {
        // While there are no pins, any non-negative index is accepted; setLocationPins clears it
        // later if it does not fit.
        selectedIndex = index >= 0 && (pins.isEmpty() || index < pins.size()) ? index : -1;
        invalidate();
    }

    public void clearSelection() {
        selectedIndex = -1;
        invalidate();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Pans the map so the selected pin sits in the middle of the largest of the regions that are
     * not covered by other views (view coordinates).
     */
    public void setPaddingRects(int selectedIndex, List<Rect> unobscuredRegions) {
        // Before the first layout, toScreen would work with a zero size, so the request is stored
        // and onSizeChanged calls back here.
        if (getWidth() == 0 || getHeight() == 0) {
            pendingPaddingIndex = selectedIndex;
            pendingPaddingRects = unobscuredRegions;
            return;
        }
        // Cleared before the checks, so a replay from onSizeChanged happens only once, even when
        // the request is invalid.
        pendingPaddingRects = null;
        if (selectedIndex < 0 || selectedIndex >= pins.size() || unobscuredRegions == null || unobscuredRegions.isEmpty()) {
            return;
        }
        Rect best = null;
        for (Rect r : unobscuredRegions) {
            // Null and empty regions are skipped, and when two areas are equal the first region
            // wins.
            if (r != null && !r.isEmpty() && (best == null || area(r) > area(best))) {
                best = r;
            }
        }
        if (best == null) {
            return;
        }
        PointF p = toScreen(pins.get(selectedIndex));
        // Adding the offset from the pin to the region's centre moves the pin there: a centre at
        // (540, 300) and a pin at (540, 500) give panY -= 200.
        panX += best.exactCenterX() - p.x;
        panY += best.exactCenterY() - p.y;
        invalidate();
    }

    private static long area(Rect r) {
        // Widened to long so that a large width times height cannot overflow int.
        return (long) r.width() * r.height();
    }

    /** The view's height becomes its width times the ratio. */
    public void setHeightRatio(float ratio) {
        heightRatio = ratio;
        requestLayout();
    }

    /** The view's width becomes the available width times the ratio. */
    public void setWidthRatio(float ratio) {
        widthRatio = ratio;
        requestLayout();
    }

    public void setOnSelectionChangedListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /** Text shown while the map has no pins; null shows nothing. */
    public void setEmptyText(String text) {
        emptyText = text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The width ratio scales the available width. 0.5625 is 9/16, which gives a 16:9 box when
        // the parent leaves the height unspecified: a width of 400 with ratio 0.5 measures 200 x
        // 113.
        if (widthRatio > 0) {
            width = Math.round(width * widthRatio);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                height = Math.round(width * 0.5625f);
            }
        }
        // A height ratio takes precedence and applies to the already scaled width.
        if (heightRatio > 0) {
            height = Math.round(width * heightRatio);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = Math.round(width * 0.5625f);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingPaddingRects != null && w > 0 && h > 0) {
            setPaddingRects(pendingPaddingIndex, pendingPaddingRects);
        }
    }

    // Projection ---------------------------------------------------------------------------

    private static double mercatorX(double longitude) {
        // Longitude -180 maps to 0, 0 maps to 0.5 and 180 maps to 1.
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        // Clamped to the Web Mercator limit of about ±85.05°, where y reaches 0 (north) and 1
        // (south) and the world is square; at ±90° the tangent would be infinite.
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0;
    }

    /** Centre (world fraction) and scale (pixels per world) of the current view. */
    private double[] viewport() {
        double worldPx;
        double cx;
        double cy;
        if (camera != null) {
            cx = mercatorX(camera.longitude);
            cy = mercatorY(camera.latitude);
            // Zoom z gives 256dp × 2^z pixels for the whole world.
            worldPx = TILE_DP * density * Math.pow(2, camera.zoom);
        } else if (pins.isEmpty()) {
            // With no camera and no pins the whole world is shown at zoom 0, centred.
            cx = 0.5;
            cy = 0.5;
            worldPx = TILE_DP * density;
        } else {
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (Location l : pins) {
                double x = mercatorX(l.getLongitude());
                double y = mercatorY(l.getLatitude());
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
            // The centre of the pins' bounding box, in world fractions.
            cx = (minX + maxX) / 2;
            cy = (minY + maxY) / 2;
            double margin = 2 * HIT_RADIUS_DP * density;
            double spanX = maxX - minX;
            double spanY = maxY - minY;
            // The largest scale allowed: zoom 14 for one pin and zoom 15 for several.
            double maxWorld = TILE_DP * density * Math.pow(2, pins.size() == 1 ? SINGLE_PIN_ZOOM : MAX_FIT_ZOOM);
            worldPx = maxWorld;
            if (spanX > 0) {
                // The scale that fits the span into the width minus a margin on each side. At
                // density 2 the margin is 96px, so a width of 1080 and a span of 0.001 give 888000
                // px per world, well under the zoom-15 cap of 16777216. max(1, ...) keeps a tiny
                // view from giving a zero or negative scale, and a zero span keeps the cap.
                worldPx = Math.min(worldPx, Math.max(1, getWidth() - 2 * margin) / spanX);
            }
            if (spanY > 0) {
                worldPx = Math.min(worldPx, Math.max(1, getHeight() - 2 * margin) / spanY);
            }
        }
        return new double[]{cx, cy, worldPx};
    }

    private PointF toScreen(Location location) {
        double[] v = viewport();
        // The world offset from the centre, times the scale, placed at the view centre and then
        // moved by the pan.
        float x = (float) ((mercatorX(location.getLongitude()) - v[0]) * v[2] + getWidth() / 2.0 + panX);
        float y = (float) ((mercatorY(location.getLatitude()) - v[1]) * v[2] + getHeight() / 2.0 + panY);
        return new PointF(x, y);
    }

    // Drawing ------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, backgroundPaint);

        float grid = GRID_DP * density;
        // The double modulo gives a remainder in [0, grid) even for a negative pan, so the grid
        // moves with the map: a pan of -10 with a 48px grid starts the lines at 38.
        float offsetX = ((panX % grid) + grid) % grid;
        float offsetY = ((panY % grid) + grid) % grid;
        for (float x = offsetX; x < w; x += grid) {
            canvas.drawLine(x, 0, x, h, gridPaint);
        }
        for (float y = offsetY; y < h; y += grid) {
            canvas.drawLine(0, y, w, y, gridPaint);
        }

        if (pins.isEmpty()) {
            if (emptyText != null) {
                canvas.drawText(emptyText, w / 2f, h / 2f, textPaint);
            }
            return;
        }

        for (int i = 0; i < pins.size(); i++) {
            // The selected pin is skipped here and drawn last, so it sits on top of the others.
            if (i != selectedIndex) {
                drawPin(canvas, toScreen(pins.get(i)), PIN_RADIUS_DP * density, pinPaint);
            }
        }
        if (selectedIndex >= 0 && selectedIndex < pins.size()) {
            Location selected = pins.get(selectedIndex);
            PointF p = toScreen(selected);
            float radius = SELECTED_PIN_RADIUS_DP * density;
            drawPin(canvas, p, radius, selectedPinPaint);
            if (selected.title != null) {
                // The title's baseline sits 6dp above the top of the selected pin.
                canvas.drawText(selected.title, p.x, p.y - radius - 6 * density, textPaint);
            }
        }
    }

    private void drawPin(Canvas canvas, PointF p, float radius, Paint fill) {
        canvas.drawCircle(p.x, p.y, radius, fill);
        canvas.drawCircle(p.x, p.y, radius, pinOutlinePaint);
    }

    // Touch --------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                // Stops parent views from intercepting the gesture, so a scrolling container does
                // not take over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A gesture becomes a drag only after it passes the slop. Movement before that
                // never reaches the pan, because lastX and lastY keep following the finger.
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // A release without a drag hit-tests the point and also runs the view's click
                // handling.
                if (!dragging) {
                    onTap(event.getX(), event.getY());
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never becomes a tap, because no ACTION_UP follows it.
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void onTap(float x, float y) {
        int hit = -1;
        // The nearest pin within the hit radius wins, and the <= comparison gives a tie to the
        // later pin. A miss sets -1 and clears the selection, and the listener is told in both
        // cases.
        double best = HIT_RADIUS_DP * density;
        for (int i = 0; i < pins.size(); i++) {
            PointF p = toScreen(pins.get(i));
            double d = Math.hypot(p.x - x, p.y - y);
            if (d <= best) {
                best = d;
                hit = i;
            }
        }
        selectedIndex = hit;
        invalidate();
        if (selectionListener != null) {
            selectionListener.onPinSelected(hit);
        }
    }
}
