package com.dralelor.chatapp.chatapplication;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.dralelor.chatapp.R;

/**
 * Draws the drawable as a circle over a ring. super.onDraw is never called, so nothing else of the
 * image view is painted.
 */
public class CircularImageView extends AppCompatImageView {
    // these are the border attributes
    private int borderWidth;
    // these are the view attributes
    private int viewSize;
    private Bitmap image;
    private Paint imagePaint;
    private Paint borderPaint;


    //these are the constructors
    public CircularImageView(Context context) {
        this(context, null);
    }
    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularImageViewStyle);
    }
    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The paints are created before the attributes are read, because setBorderColor writes
        // into borderPaint.
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        // retrieve the attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, defStyle, 0);
        // If border is false, the width stays 0 and the ring keeps Paint's default black.
        if (typedArray.getBoolean(R.styleable.CircularImageView_border, true)) {
            // set the border attributes
            setBorderWidth(typedArray.getDimensionPixelOffset(R.styleable.CircularImageView_border_width, (int) (4.0f * getContext().getResources().getDisplayMetrics().density + 0.5f)));
            setBorderColor(typedArray.getColor(R.styleable.CircularImageView_border_color, Color.WHITE));
        }
        typedArray.recycle();
    }

    //this is the measureWidth to calculate the width
    private int measureWidth(int pWidthMeasureSpec) {
        int i;
        int mode = View.MeasureSpec.getMode(pWidthMeasureSpec);
        int size = View.MeasureSpec.getSize(pWidthMeasureSpec);
        if (mode == View.MeasureSpec.EXACTLY) {
            i = size;
        }else if (mode == View.MeasureSpec.AT_MOST) {
            i = size;
        } else {
            // UNSPECIFIED falls back to viewSize, which stays 0 until onDraw has drawn an image.
            i = viewSize;
        }
        return i;
    }

    //this is the measureHeight to calculate the height
    private int measureHeight(int pHeightMeasureSpec) {
        int mode = View.MeasureSpec.getMode(pHeightMeasureSpec);
        int size = View.MeasureSpec.getSize(pHeightMeasureSpec);
        if (mode != View.MeasureSpec.EXACTLY && mode != View.MeasureSpec.AT_MOST) {
            size = viewSize;
        }
        // The result is 2 px more than the chosen size, except for EXACTLY, which must be kept.
        return mode == View.MeasureSpec.EXACTLY ? size : size +2;
    }
    public Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size (a colour or a shape) report -1, for which createBitmap
        // throws, so they are drawn at the view's size.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The bitmap is rebuilt on every draw from the current drawable. A null drawable draws
        // nothing.
        image=toBitmap(getDrawable());            // the drawable of this view as a bitmap
        if (image != null){
            viewSize = canvas.getWidth() ;          // set the size to width
            if (canvas.getHeight() <viewSize){    // check the height is smaller
                viewSize = canvas.getHeight();      // set the size to height
            }

            // The image is squeezed to a square of the smaller canvas side whatever its aspect
            // ratio, with no filtering.
            BitmapShader shader = new BitmapShader(Bitmap.createScaledBitmap(image, viewSize, viewSize, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(shader);
            // set the drawing
            int innerRadius=(viewSize - borderWidth * 2)/2;
            canvas.drawCircle(innerRadius +borderWidth,innerRadius+borderWidth, (viewSize - borderWidth * 2) / 2 +borderWidth  - 4.0f, borderPaint);
            canvas.drawCircle(innerRadius +borderWidth,innerRadius +borderWidth,  (viewSize - borderWidth * 2) / 2  - 4.0f, imagePaint);
        }
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        setMeasuredDimension(measureWidth(pWidthMeasureSpec), measureHeight(pHeightMeasureSpec));      // set the measures
    }

    //set the border color
    public void setBorderColor(int borderColor) {

        if (borderPaint != null) {borderPaint.setColor(borderColor);              // set the color
        }

        this.invalidate();                  // invildate the view
    }
    // set the border width
    public void setBorderWidth(int borderWidth) {

        this.borderWidth = borderWidth;     // set the width
        // borderWidth changes the radii computed in onDraw. invalidate makes the view redraw with
        // them.
        this.requestLayout();               // request the layout
        this.invalidate();                  // invalidate the view
    }


}
