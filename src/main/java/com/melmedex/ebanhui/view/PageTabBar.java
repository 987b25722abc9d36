/*
 * Draws a single horizontal bar one page slot wide and moves it as pages scroll. setCount splits
 * the view's width into slots, and moveTo sets the bar's left edge. onDraw strokes the bar using
 * the layout height as its thickness.
 */
package com.melmedex.ebanhui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageTabBar extends View{
    Paint paint;
    float tabWidth = 5;
    float tabHeight ;
    float pageWidth = 5;
    float drawTabX ;
    int pageNow = 0,count;
    public PageTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(0xff419be4);
    }
    public void setCount(int count){
        this.count = count;
        // Integer division: a width of 1000 with count 3 gives 333. A count of 0 throws
        // ArithmeticException.
        pageWidth = getWidth()/count;
        tabWidth = pageWidth;
        tabHeight = getLayoutParams().height;
        drawTabX = 0;
    }
    public void moveTo(int pageIndex,float percentOffset){
        // With pageWidth 360, page 1 and offset 0.5 give 360 + 180 = 540.
        drawTabX =pageIndex*pageWidth+pageWidth*percentOffset;
        invalidate();
    }

    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        // setCount ran before the view was measured
        if(tabWidth==0){
            pageWidth = getWidth()/count;
            tabWidth = pageWidth;
            drawTabX = 0;
        }

        paint.setStrokeWidth(tabHeight);
        // The line runs at half the thickness, so the stroke fills the band from 0 to tabHeight.
        canvas.drawLine(drawTabX,tabHeight/2,drawTabX+tabWidth,tabHeight/2,paint);
    }
}
