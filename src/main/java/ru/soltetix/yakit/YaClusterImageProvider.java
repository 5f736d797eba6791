/*
 * Renders a cluster label as a bitmap for MapKit: the given text centred in a filled circle with
 * an outer ring, sized to fit the text. The static sizes are in dp and are multiplied by the
 * screen density. The colours come from the ya_cluster and ya_cluster_stroke resources.
 */
package ru.soltetix.yakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.yandex.runtime.image.ImageProvider;

import ru.soltetix.R;

public class YaClusterImageProvider extends ImageProvider {

    public static float MARGIN_SIZE = 3;
    public static float STROKE_SIZE = 3;
    public static float FONT_SIZE = 15;

    private Context context;
    private final String text;

    @Override
    public String getId() {
        // The id depends only on the text, so providers built with the same text report the same
        // id.
        return "text_" + text;
    }

    @Override
    public Bitmap getImage() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(
                Context.WINDOW_SERVICE)
                ).getDefaultDisplay().getMetrics(displayMetrics);

        // Draw text into an image. For the simplicity, let's use Paint class to create
        // the image, though could be any other preferred way
        Paint textPaint = new Paint();
        textPaint.setTextSize(FONT_SIZE * displayMetrics.density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        float textWidth = textPaint.measureText(text);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight =  Math.abs(fm.bottom) + Math.abs(fm.top);
        // Half the diagonal of the text box plus a margin, so the text rectangle fits inside the
        // circle. For text 30 by 40 px at density 2, this gives 25 + 6 = 31 px. The ring radius is
        // then 37 and the bitmap side is (int)74.5 = 74.
        float circleRadius = (float)Math.sqrt(textWidth * textWidth + textHeight * textHeight) / 2 + MARGIN_SIZE * displayMetrics.density;
        float circleStrokeRadius = circleRadius + STROKE_SIZE * displayMetrics.density;

        // Create an empty bitmap (ARGB) to draw circles and text into it.
        int bitmapWidth = (int)(circleStrokeRadius * 2 + 0.5);
        int bitmapHeight = (int)(circleStrokeRadius * 2 + 0.5);
        Bitmap outputBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        Canvas blankCanvas = new Canvas(outputBitmap);
        Paint blankPaint = new Paint();
        blankPaint.setAntiAlias(true);

        blankPaint.setColor(this.context.getResources().getColor(R.color.ya_cluster_stroke));
        // The ring circle is drawn first and the fill circle over it, which leaves a band of
        // STROKE_SIZE dp.
        blankCanvas.drawCircle(bitmapWidth / 2, bitmapHeight / 2, circleStrokeRadius, blankPaint);
        blankPaint.setColor(this.context.getResources().getColor(R.color.ya_cluster));
        blankCanvas.drawCircle(bitmapWidth / 2, bitmapHeight / 2, circleRadius, blankPaint);
        // Ascent is negative and descent is positive, so subtracting their half-sum puts the
        // vertical middle of the glyphs at the centre.
        blankCanvas.drawText(text, bitmapWidth / 2, bitmapHeight / 2 - (fm.ascent + fm.descent) / 2, textPaint);

        return outputBitmap;
    }

    public YaClusterImageProvider(Context context, String text) {
        this.context = context;
        this.text = text;
    }
}
