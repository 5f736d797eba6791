/*
 * Changes the text size so the current text fits the view's width, choosing a size between 9 and
 * 14 sp. The fit is redone on measure, on text change and on width change. Each pass copies the
 * view's paint into a scratch Paint and measures the text with it before setting the size.
 */
package ru.soltetix.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class FontFitTextView extends AppCompatTextView {
    private Paint mTestPaint;

    public FontFitTextView(Context context){
        super(context);
        initialise();
    }

    public FontFitTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        initialise();
    }

    private void initialise(){
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
    }

    /**
     * A binary search keeps the largest tested size whose text is narrower than the padded width,
     * and stops when the bounds are within 0.5 sp. With a limit of 12 sp: 11.5 fits, 12.75 and
     * 12.125 do not, and 11.8125 fits, so the result is 11.8125. If nothing fits, the size stays
     * at 9 sp.
     */
    private void refitText(String text, int textWidth){
        if(textWidth <= 0){
            return;
        }

        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        mTestPaint.set(this.getPaint());

        float high = 14, low = 9;
        while(high - low > .5f){
            float size = (high + low) / 2;
            mTestPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                    this.getResources().getDisplayMetrics()));

            if(mTestPaint.measureText(text) >= targetWidth){
                high = size;
            }else{
                low = size;
            }
        }
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, low);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = this.getMeasuredHeight();
        this.refitText(this.getText().toString(), parentWidth);
        this.setMeasuredDimension(parentWidth, height);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after){
        this.refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        if(w != oldw){
            this.refitText(this.getText().toString(), w);
        }
    }
}
