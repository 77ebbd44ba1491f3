/*
 * Draws a bar graph as a custom view: a bold title at the top, one bar per BarInfo with its label
 * centered below, a solid base line, and a dashed line with a right-aligned "maximum" text marking
 * the top of the bar area. Colors, line widths, bar width ratio and title come from XML attributes
 * read once in the constructor, while font sizes and the text margin come from dimension
 * resources. Data arrives through setBarInfos or addBarInfo, with setMax fixing the full-height
 * value and setIsInt choosing whole-number formatting. Each setter calls invalidate, so the next
 * onDraw uses the new values.
 */
package com.calvalin.ezhabit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class MyBarGraphView extends View {

    /**
     * Preferred size in pixels that onMeasure requests unless the parent limits it.
     */
    private static final int DEFAULT_WIDTH = 200;
    private static final int DEFAULT_HEIGHT = 60;
    private static final int DEFAULT_COLOR = Color.WHITE;

    private int mTextMargin;
    private Paint mBarPaint;
    private Paint mMaxLinePaint;
    private Paint mBaseLinePaint;
    private Paint mTitlePaint;
    private Paint mValuePaint;
    private Paint mLabelPaint;

    /**
     * Bars drawn left to right in list order; null until set or first added.
     */
    private ArrayList<BarInfo> mBarInfos = null;
    public static class BarInfo {
        public String label;
        public float value;
        public BarInfo(String label, float value) {
            this.label = label;
            this.value = value;
        }
    }
    /**
     * When true, the maximum is printed as a whole number instead of with two decimals.
     */
    private boolean mIsInt = false;
    /**
     * A value above zero is the full-height value; zero or below means the largest bar value is
     * used.
     */
    private float mMax = 0.0f;

    private String mTitle;
    /**
     * Share of the drawing width taken by bars; the rest is split into gaps between bars.
     */
    private float mBarWidthRatio = 0.5f;

    public MyBarGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyBarGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color;

        TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.MyBarGraphView, defStyleAttr, 0);

        mTextMargin = getResources().getDimensionPixelSize(
                R.dimen.my_bar_graph_view_text_margin);

        mBarWidthRatio = attributes.getFloat(R.styleable.MyBarGraphView_barWidthRatio, mBarWidthRatio);

        mBarPaint = new Paint();
        mBarPaint.setStyle(Paint.Style.FILL);
        color = attributes.getColor(R.styleable.MyBarGraphView_barColor, DEFAULT_COLOR);
        mBarPaint.setColor(color);

        mMaxLinePaint = new Paint();
        mMaxLinePaint.setStyle(Paint.Style.STROKE);
        mMaxLinePaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
        mMaxLinePaint.setStrokeWidth(attributes.getDimensionPixelSize(
                R.styleable.MyBarGraphView_maxLineWidth, 2));
        mMaxLinePaint.setColor(attributes.getColor(
                R.styleable.MyBarGraphView_maxLineColor, DEFAULT_COLOR));

        mBaseLinePaint = new Paint();
        mBaseLinePaint.setStyle(Paint.Style.STROKE);
        mBaseLinePaint.setStrokeWidth(attributes.getDimensionPixelSize(
                R.styleable.MyBarGraphView_baseLineWidth, 3));
        mBaseLinePaint.setColor(attributes.getColor(
                R.styleable.MyBarGraphView_baseLineColor, DEFAULT_COLOR));

        // The title, value and label paints all share this one text color.
        color = attributes.getColor(R.styleable.MyBarGraphView_textColor, DEFAULT_COLOR);

        mTitle = attributes.getString(R.styleable.MyBarGraphView_title);
        // The title attribute is optional; without it no title is drawn.
        if (mTitle == null) {
            mTitle = "";
        }
        mTitlePaint = new Paint();
        mTitlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mTitlePaint.setColor(color);
        mTitlePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.my_bar_graph_view_title_font_size));
        mTitlePaint.setTextAlign(Paint.Align.LEFT);

        mValuePaint = new Paint();
        mValuePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        mValuePaint.setColor(color);
        mValuePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.my_bar_graph_view_value_font_size));
        mValuePaint.setTextAlign(Paint.Align.RIGHT);

        mLabelPaint = new Paint();
        mLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        mLabelPaint.setColor(color);
        mLabelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.my_bar_graph_view_label_font_size));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);

        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = Math.max(DEFAULT_WIDTH, getSuggestedMinimumWidth());
        int h = Math.max(DEFAULT_HEIGHT, getSuggestedMinimumHeight());
        // resolveSize keeps the preferred size unless the measure spec is exact or smaller.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Needs at least two bars, because the gap width divides by the bar count minus one. No
        // bars set or added yet draws nothing as well.
        if (mBarInfos == null || mBarInfos.size() < 2) {
            return;
        }

        Rect textRectTitle = new Rect();
        mTitlePaint.getTextBounds(mTitle, 0, mTitle.length(), textRectTitle);
        // Bounds top is negative for text above the baseline, so this baseline puts the top of the
        // title at the top padding.
        canvas.drawText(mTitle, getPaddingLeft(), getPaddingTop() - textRectTitle.top, mTitlePaint);

        Rect textRectLabel = new Rect();
        // Label height comes from this sample string with tall and descending letters, not from
        // the labels themselves, so the label strip has one fixed height.
        String longestString = "AB123zqp";
        mLabelPaint.getTextBounds(longestString, 0, longestString.length(), textRectLabel);

        // The bar area lies between the title plus margin and the label strip plus margin.
        Rect darea = new Rect(getPaddingLeft(), getPaddingTop() + textRectTitle.height() + mTextMargin,
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - textRectLabel.height() - mTextMargin);
        canvas.drawLine(darea.left, darea.bottom, darea.right, darea.bottom, mBaseLinePaint);

        int labelNum = mBarInfos.size();
        float drawableHeight = darea.height();
        float drawableWidth = darea.width();
        // Example: width 300, ratio 0.5 and 4 bars give bars 37.5 wide and gaps of 150 / 3 = 50,
        // so bars start at 0, 87.5, 175 and 262.5, and the last ends at 300.
        float barWidth = drawableWidth * mBarWidthRatio / labelNum;
        float barMargin = drawableWidth * (1f - mBarWidthRatio) / (labelNum - 1);

        // When no positive maximum was set, the largest bar value becomes the maximum.
        float maxValue = mMax;
        if (mMax <= 0f) {
            for (BarInfo barInfo : mBarInfos) {
                if (barInfo.value > maxValue) {
                    maxValue = barInfo.value;
                }
            }
        }

        float leftX = darea.left;
        for (BarInfo barInfo : mBarInfos) {
            float barHeight;
            // Values above a fixed maximum are drawn at full height rather than past the top.
            if (barInfo.value > maxValue) {
                barHeight = drawableHeight;
            } else {
                barHeight = drawableHeight * barInfo.value / maxValue;
            }
            canvas.drawRect(
                    leftX,
                    darea.bottom - barHeight + 1.0f,
                    leftX + barWidth,
                    darea.bottom,
                    mBarPaint);
            canvas.drawText(
                    barInfo.label,
                    leftX + barWidth / 2.0f,
                    darea.bottom - textRectLabel.top + mTextMargin,
                    mLabelPaint);
            // Each bar starts one bar width plus one gap to the right of the previous one.
            leftX += barWidth + barMargin;
        }

        // dashed line marking the maximum value
        float yMax = darea.bottom - drawableHeight + 1.0f;
        Path maxDefinePath = new Path();
        maxDefinePath.moveTo(darea.left, yMax);
        maxDefinePath.lineTo(darea.right, yMax);
        canvas.drawPath(maxDefinePath, mMaxLinePaint);

        String maxString = getResources().getString(R.string.text_graph_maximum) + ": ";
        if (mIsInt) {
            // Adding 0.01 keeps a float such as 4.9999 from being cut down to 4.
            maxString += Integer.toString((int)(maxValue + 0.01f));
        } else {
            // Two decimals, formatted with the default locale.
            maxString += String.format("%.2f", maxValue);
        }
        Rect textRectMax = new Rect();
        mValuePaint.getTextBounds(maxString, 0, maxString.length(), textRectMax);
        // Subtracting height plus top is the text's bounds bottom, so the text ends mTextMargin
        // above the dashed line.
        canvas.drawText(
                maxString,
                darea.right,
                yMax - (textRectMax.height() + textRectMax.top) - mTextMargin,
                mValuePaint);
    }

    public void setIsInt(boolean isInt) {
        mIsInt = isInt;
        invalidate();
    }

    public void setMax(float max) {
        mMax = max;
        invalidate();
    }

    public void setBarInfos(ArrayList<BarInfo> barInfos) {
        // The list is kept as given, so later changes to it appear on the next redraw.
        mBarInfos = barInfos;
        invalidate();
    }

    public void addBarInfo(String label, float value) {
        // The list is created on the first add; until then onDraw draws nothing.
        if (mBarInfos == null) {
            mBarInfos = new ArrayList<>();
        }
        mBarInfos.add(new BarInfo(label, value));
        invalidate();
    }
}
