/*
 * Draws a map marker that also paints an integer count over its position, for use as a cluster
 * marker. The bounding box passed in is kept in a public field for callers. The count is painted
 * after the base marker, so the number sits on top of the icon.
 */
package ru.soltetix.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import ru.soltetix.R;

public class AFOsmClusterMarker extends Marker {
    int devCnt;
    Context mContext;
    public BoundingBox thisBB;
    public AFOsmClusterMarker(Context context, MapView mapView, BoundingBox bb, int devcnt) {
        super(mapView);
        thisBB = bb;
        devCnt = devcnt;
        mContext = context;
    }

    @Override
    public void draw(final Canvas pCanvas, final MapView pMapView, final boolean pOnlyShadows) {
        super.draw(pCanvas, pMapView, pOnlyShadows);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(mContext.getResources().getColor(R.color.osm_cluster_text)); // Text Color
        paint.setTextSize(30); // Text Size
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The text width is halved below so the number is centred horizontally on the anchor, and
        // the text is moved 10 pixels down.
        float length = paint.measureText(String.valueOf(devCnt));

        Point attach = new Point();

        pMapView.getProjection().toPixels(super.getPosition(), attach);

        Rect screenRect =  pMapView.getScreenRect(new Rect());

        // Projection pixels are shifted by the screen rect's top-left corner to get canvas
        // coordinates.
        float x = attach.x-screenRect.left, y = attach.y-screenRect.top;

        pCanvas.drawText(String.valueOf(devCnt), x-length/2, y+10, paint);

    }
}
