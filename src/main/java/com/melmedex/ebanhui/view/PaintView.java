/*
 * Draws on a canvas built from three layers: an optional base bitmap, a bitmap of committed
 * strokes and shapes, and a temporary preview bitmap. onDraw paints them over white at the current
 * scroll offset. Freehand touches are queued as points in canvas coordinates, and a background
 * task started by startPaint turns them into smoothed curves on the committed layer. Shape, line
 * and eraser tools redraw the preview on each move and apply it when the gesture ends. The canvas
 * takes its size from the view and the base bitmap, is capped at maxSize per side, and its height
 * can grow or shrink in steps of 500. createBitmap, clear and the freehand drawing step all lock
 * on the view, so the canvas is not swapped in the middle of a segment.
 */
package com.melmedex.ebanhui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melmedex.ebanhui.activity.PaintActivity;
import com.melmedex.ebanhui.util.SettingHelper;

import java.io.ByteArrayOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PaintView extends View implements View.OnTouchListener {

	/*画图工具项*/
	public static final int TOOL_PAN = 0;			//工具：画笔
	public static final int TOOL_ERASER = 1;		//工具：橡皮
	public static final int TOOL_DRAG = 2;			//工具：拖动
	public static final int TOOL_RECT_STROKE = 3;	//工具：空心矩形
	public static final int TOOL_CIRCLE_STROKE = 4;	//工具：空心圆
	public static final int TOOL_TRIANGLE_STROKE = 5;//工具：空心三角形
	public static final int TOOL_RECT_FILL = 6;		//工具：实心矩形
	public static final int TOOL_CIRCLE_FILL = 7;	//工具：实心圆
	public static final int TOOL_TRIANGLE_FILL = 8;	//工具：实心三角形
	public static final int TOOL_LINE = 9;			//工具：线
	
	int toolType;	//当前所选的工具
	
	/*画笔*/
	Paint basePaint;
	/*画笔路径*/
	Path basePath;
	
	/**
	 * Filled by onTouch on the UI thread and drained by the background task without a lock, which
	 * is why a concurrent queue is used.
	 */
	private Queue<Point> pointArray;
	
	Context mContext;
	
	private class Point{
		public float x;
		public float y;
		/**
		 * Set only for the ACTION_DOWN point, so the consumer drops its smoothing history and
		 * starts the new stroke exactly at the touch point.
		 */
		public boolean isStart;
	}
	
	/**
	 * 初始化
	 * 画笔，画板
	 * @param context
	 * @param attrs
	 */
	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		// The view listens to its own touches, so onTouch handles every gesture.
		setOnTouchListener(this);
		
		// Field initializers run before this body, so the paint starts black with width 2 even
		// though those fields are declared below.
		basePaint = new Paint();
		basePaint.setColor(panColor);
		basePaint.setAntiAlias(true);
		basePaint.setStyle(Paint.Style.STROKE);
		basePaint.setStrokeWidth(panSize);
		basePaint.setDither(true);
		basePaint.setStrokeJoin(Paint.Join.ROUND);
		basePaint.setStrokeCap(Paint.Cap.ROUND);
		basePath = new Path();
		
		toolType = TOOL_PAN;
		
		pointArray = new ConcurrentLinkedQueue<Point>();
	}
	
	/**
	 * 画笔颜色
	 */
	int panColor = Color.BLACK;
	/**
	 * 设置画笔颜色
	 * @param panColor
	 */
	public void setPanColor(int panColor) {
		this.panColor = panColor;
		if(basePaint != null){
			// Shape tools copy basePaint into their preview paints, so a colour change also
			// affects shapes drawn afterwards.
			basePaint.setColor(panColor);
		}
	}
	
	/**
	 * 画笔粗细
	 */
	int panSize = 2;
	/**
	 * 设置画笔粗细
	 * @param panSize
	 */
	public void setPanSize(int panSize) {
		this.panSize = panSize;
		if(basePaint != null){
			basePaint.setStrokeWidth(panSize);
		}
	}
	/**
	 * 取得当前画笔粗细
	 */
	public int getPanSize() {
		return panSize;
	}

	/*设置工具类型*/
	public void setToolType(int toolType) {
		this.toolType = toolType;
	}
	
	/*获取当前工具类型*/
	public int getToolType() {
		return toolType;
	}

	AsyncTask<Void, Void, Void> doPaint;
	/*开始画线*/
	public void startPaint(){
		// An AsyncTask can run only once, so stopPaint drops it and the next startPaint builds a
		// fresh one.
		if(doPaint == null){
			doPaint = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					Point prePoint = null;
					Point preNextPoint = null;
					Point nextPoint;
					// Keeps polling, even while the queue is empty, until stopPaint cancels the
					// task.
					while (!isCancelled()) {
						if(!pointArray.isEmpty()){
							nextPoint = pointArray.poll();
							// A start point discards the last two points so a new stroke never
							// joins the previous one.
							if(nextPoint.isStart){
								prePoint = null;
								preNextPoint = null;
							}
							// A segment needs three points, so the first two of a stroke are only
							// stored.
							if(prePoint == null){
								prePoint = nextPoint;
							}else{
								if(preNextPoint == null){
									preNextPoint = nextPoint;
								}else{
									// With no canvas the point is consumed but not drawn, and the
									// smoothing points do not advance.
									// The lock keeps createBitmap and clear from swapping or recycling
									// the canvas meanwhile.
									synchronized (PaintView.this) {
										if(canvasDraw != null){
											basePath.reset();
											if(prePoint.isStart){
												basePath.moveTo(prePoint.x, prePoint.y);
											}else {
												// Each curve runs from the midpoint of prePoint and
												// preNextPoint to the midpoint of preNextPoint and
												// nextPoint, with preNextPoint as control, so
												// neighbouring curves meet at shared midpoints. For
												// example, start (0,0) then (10,0), (10,10) gives
												// moveTo(0,0) and quadTo((10,0),(10,5)). A next
												// point (0,10) then gives moveTo(10,5) and
												// quadTo((10,10),(5,10)).
												basePath.moveTo((prePoint.x + preNextPoint.x)/2, (prePoint.y + preNextPoint.y)/2);
											}
											basePath.quadTo(preNextPoint.x, preNextPoint.y, (nextPoint.x + preNextPoint.x)/2, (nextPoint.y + preNextPoint.y)/2);
											canvasDraw.drawPath(basePath, basePaint);
											prePoint = preNextPoint;
											preNextPoint = nextPoint;
										}
									}
								}
							}
						}
					}
					return null;
				}
			};
		}
		doPaint.execute();
	}
	
	/*释放画布并停止画笔*/
	public synchronized void clear(){
		// Both canvases are detached before their bitmaps are recycled.
		if(canvasDraw != null) canvasDraw.setBitmap(null);
		canvasDraw = null;
		if(canvasResult != null) canvasResult.setBitmap(null);
		canvasResult = null;
		if(bitmapBase != null) bitmapBase.recycle();
		bitmapBase = null;
		if(bitmapDraw != null) bitmapDraw.recycle();
		bitmapDraw = null;
		if(bitmapReview != null) bitmapReview.recycle();
		bitmapReview = null;
		if(bitmapResult != null) bitmapResult.recycle();
		bitmapResult = null;
		
		stopPaint();
	}
	/**
	 * 停止画笔
	 */
	public void stopPaint(){
		if(doPaint != null){
			doPaint.cancel(true);
			doPaint = null;
		}
	}
	
	/*最大尺寸*/
	public static final int maxSize = 2048;
	/*画面宽度*/
	int paintWidth;
	/*画面长度*/
	int paintHeight;
	/*底板位图*/
	Bitmap bitmapBase;
	/*起始位移*/
	float startX;
	float startY;
	/*移动位移*/
	float x;
	float y;
	
	/*画面偏移*/
	float drawX = 0.0F;
	float drawY = 0.0F;
	
	float controlX;
	float controlY;
	
	/*已绘制的结果*/
	Bitmap bitmapDraw;	
	/*画布区域*/
	Canvas canvasDraw;
	
	/*显示绘制的结果*/
	Bitmap bitmapReview;
	
	/*返回的绘制结果*/
	Bitmap bitmapResult;
	/*返回的绘制结果*/
	Canvas canvasResult;
	/**
	 * 绘制底板
	 * @param newBitmap
	 */
	public void drawBaseBitmap(Bitmap newBitmap){
		bitmapBase = newBitmap;
			try {
			createBitmap(paintWidth, paintHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*创建画布*/
	private synchronized void createBitmap(int width, int height) throws OutOfMemoryError{
		if (bitmapBase != null) {
			if(width > bitmapBase.getWidth()) paintWidth = width;
			else paintWidth = bitmapBase.getWidth();
			if(height > bitmapBase.getHeight()) paintHeight = height;
			else paintHeight = bitmapBase.getHeight();
		} else {
			paintWidth = width;
			paintHeight = height;
		}
		// 画布最大为maxSize
		paintWidth = Math.min(paintWidth, maxSize);
		paintHeight = Math.min(paintHeight, maxSize);
		Bitmap oldBitmapDraw = bitmapDraw;
		if (bitmapReview != null) {
			bitmapReview.recycle();
			bitmapReview = null;
		}
		// The preview is replaced by a blank bitmap, not left null.
		bitmapReview = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
		
		bitmapDraw = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
		
		canvasDraw = new Canvas(bitmapDraw);
		
		// Old drawings are copied to the top-left of the new bitmap, so growing keeps them and
		// shrinking crops the right and bottom edges.
		if (oldBitmapDraw != null) {
			// 如果有原来的位图，将原来的位图绘制到新的位置
			canvasDraw.drawBitmap(oldBitmapDraw, 0, 0, basePaint);
			oldBitmapDraw.recycle();
		}
		invalidate();
	}
	
	/*取得画布字节结果*/
	public byte[] getBitmapDrawByteArray(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		getBitmapDraw().compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	public byte[] getBitmapDrawCutByteArray(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		getBitmapDrawCut().compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	/*取得画布对象*/
	public Bitmap getBitmapDraw(){
		if (bitmapReview != null) {
			bitmapReview.recycle();
			bitmapReview = null;
		}
		
		bitmapResult = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
		
		canvasResult = new Canvas(bitmapResult);
		canvasResult.drawColor(Color.WHITE);
		
		if(bitmapBase != null){
			canvasResult.drawBitmap(bitmapBase, 0, 0, basePaint);
		}
		canvasResult.drawBitmap(bitmapDraw, 0, 0, basePaint);
		
		return bitmapResult;
	}
	
	/*取得裁剪过后画布对象*/
	public Bitmap getBitmapDrawCut(){
		int leftX = -1;
		int rightX = -1;
		int topY = -1;
		int downY = -1;
		
		Bitmap oldBitmap = getBitmapDraw();
		for(int y = 0; y < oldBitmap.getHeight(); y++){
			for(int x = 0; x < oldBitmap.getWidth(); x++){
				if(oldBitmap.getPixel(x, y) != Color.WHITE){
					if (leftX == -1) {
						leftX = rightX = x;
						topY = downY = y;
					}else{
						leftX = Math.min(x, leftX);
						rightX = Math.max(x, rightX);
						topY = Math.min(y, topY);
						downY = Math.max(y, downY);
					}
				}
			}
		}
		leftX = Math.max(leftX - 10, 0);
		rightX = Math.min(rightX + 10, paintWidth);
		topY = Math.max(topY - 10, 0);
		downY = Math.min(downY + 10, paintHeight);
		Bitmap newBitmap = Bitmap.createBitmap(rightX - leftX, downY - topY, Bitmap.Config.ARGB_8888);
		for(int y = topY; y < downY; y++){
			for(int x = leftX; x < rightX; x++){
				newBitmap.setPixel(x - leftX, y - topY, oldBitmap.getPixel(x, y));
			}
		}
		return newBitmap;
	}
	
	/**
	 * Swaps in a blank committed layer of the current size. The base bitmap stays.
	 */
	public void restart(){
		bitmapDraw = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
		canvasDraw = new Canvas(bitmapDraw);
		invalidate();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch first calls hideBox on the activity's static instance.
		PaintActivity.thisActivity.hideBox();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			startY = event.getY();
			x = startX;
			y = startY;
			controlX = startX;
			controlY = startY;
			if(toolType == TOOL_PAN){
				Point newPoint = new Point();
				newPoint.x = startX - drawX;
				newPoint.y = startY - drawY;
				newPoint.isStart = true;
				pointArray.add(newPoint);
				
				// basePath is shared with the background task, so it is reset under the same lock.
				synchronized (this) {
					basePath.reset();
					basePath.moveTo(startX, startY);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			x = event.getX();
			y = event.getY();
			// Moves the canvas by the finger's delta, checking each axis separately. A move is
			// rejected if it would push the canvas right or down, or leave a gap at the far edge.
			// For example, a 1200-wide canvas in a 1080-wide view allows drawX from -120 to 0.
			if(toolType == TOOL_DRAG){
				
				float oldDrawX = drawX;
				float oldDrawY = drawY;
				
				drawX += x - startX;
				drawY += y - startY;
				
				if (drawX > 0f || (drawX < 0f && paintWidth + drawX < getWidth())) {
					drawX = oldDrawX;
				}
				
				if (drawY > 0f || (drawY < 0f && paintHeight + drawY < getHeight())) {
					drawY = oldDrawY;
				}
				
				// The anchor follows the finger, so the next move applies only the new delta.
				startX = x;
				startY = y;
			}
			
			if(toolType == TOOL_PAN){
				
				Point newPoint = new Point();
				newPoint.x = x - drawX;
				newPoint.y = y - drawY;
				newPoint.isStart = false;
				pointArray.add(newPoint);
			}
			
			// The eraser preview is a thin black outline of the rectangle that will be cleared on
			// release.
			if(toolType == TOOL_ERASER){
				if(bitmapReview != null) bitmapReview.recycle();
				bitmapReview = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
				
				Canvas reviewC = new Canvas(bitmapReview);
				Paint p = new Paint();
				p.setColor(Color.BLACK);
				p.setStyle(Paint.Style.STROKE);
				reviewC.drawRect(startX - drawX, startY - drawY, x - drawX, y - drawY, p);
				reviewC.setBitmap(null);
			}
			
			if(toolType == TOOL_LINE){
				if(bitmapReview != null) bitmapReview.recycle();
				bitmapReview = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
				
				Canvas reviewC = new Canvas(bitmapReview);
				Paint p = new Paint(basePaint);
				p.setStyle(Paint.Style.STROKE);
				reviewC.drawLine(startX - drawX, startY - drawY, x - drawX, y - drawY, p);
				reviewC.setBitmap(null);
			}
			
			if(toolType == TOOL_RECT_FILL){
				if(bitmapReview != null) bitmapReview.recycle();
				bitmapReview = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
				
				Canvas reviewC = new Canvas(bitmapReview);
				Paint p = new Paint(basePaint);
				p.setStyle(Paint.Style.FILL);
				reviewC.drawRect(startX - drawX, startY - drawY, x - drawX, y - drawY, p);
				reviewC.setBitmap(null);
			}
			
			if(toolType == TOOL_RECT_STROKE){
				if(bitmapReview != null) bitmapReview.recycle();
				bitmapReview = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
				
				Canvas reviewC = new Canvas(bitmapReview);
				Paint p = new Paint(basePaint);
				reviewC.drawRect(startX - drawX, startY - drawY, x - drawX, y - drawY, p);
				reviewC.setBitmap(null);
			}
			
			if(toolType == TOOL_CIRCLE_FILL){
				if(bitmapReview != null) bitmapReview.recycle();
				bitmapReview = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
				
				Canvas reviewC = new Canvas(bitmapReview);
				Paint p = new Paint(basePaint);
				p.setStyle(Paint.Style.FILL);
				float centerX = (startX + x) / 2;
				float centerY = (startY + y) / 2;
				// The radius is the larger half-side of the drag box. For example, a drag from
				// (100,100) to (160,120) gives centre (130,110) and radius 30.
				float radius = Math.max(Math.abs((startX - x) / 2), Math.abs((startY - y) / 2));
				reviewC.drawCircle(centerX - drawX, centerY - drawY, radius, p);
				reviewC.setBitmap(null);
			}
			
			if(toolType == TOOL_CIRCLE_STROKE){
				if(bitmapReview != null) bitmapReview.recycle();
				bitmapReview = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
				
				Canvas reviewC = new Canvas(bitmapReview);
				Paint p = new Paint(basePaint);
				float centerX = (startX + x) / 2;
				float centerY = (startY + y) / 2;
				float radius = Math.max(Math.abs((startX - x) / 2), Math.abs((startY - y) / 2));
				reviewC.drawCircle(centerX - drawX, centerY - drawY, radius, p);
				reviewC.setBitmap(null);
			}
			
			if(toolType == TOOL_TRIANGLE_FILL){
				if(bitmapReview != null) bitmapReview.recycle();
				bitmapReview = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
				
				Canvas reviewC = new Canvas(bitmapReview);
				Paint p = new Paint(basePaint);
				p.setStyle(Paint.Style.FILL);
				// The apex sits at the top centre of the drag box, and the base runs along the
				// current y. For example, a drag from (100,100) to (200,180) gives (150,100),
				// (100,180) and (200,180).
				float x1 = (startX + x) / 2 - drawX;
				float y1 = startY - drawY;
				float x2 = startX - drawX;
				float y2 = y - drawY;
				float x3 = x - drawX;
				float y3 = y - drawY;
				Path path = new Path();
				path.moveTo(x1, y1);
				path.lineTo(x2, y2);
				path.lineTo(x3, y3);
				path.moveTo(x2, y2);
				path.lineTo(x3, y3);
				// With a fill style the open contour is closed back to the apex. The extra base
				// segment adds nothing to the filled area.
				reviewC.drawPath(path, p);
				reviewC.setBitmap(null);
			}
			
			if(toolType == TOOL_TRIANGLE_STROKE){
				if(bitmapReview != null) bitmapReview.recycle();
				bitmapReview = Bitmap.createBitmap(paintWidth, paintHeight, Bitmap.Config.ARGB_8888);
				
				Canvas reviewC = new Canvas(bitmapReview);
				Paint p = new Paint(basePaint);
				float x1 = (startX + x) / 2 - drawX;
				float y1 = startY - drawY;
				float x2 = startX - drawX;
				float y2 = y - drawY;
				float x3 = x - drawX;
				float y3 = y - drawY;
				// drawLines takes point pairs, so these six points draw the three edges.
				float[] pts = { x1, y1, x2, y2, x2, y2, x3, y3, x3, y3, x1, y1 };
				reviewC.drawLines(pts, p);
				reviewC.setBitmap(null);
			}
			
			break;
		// Any other action commits the gesture, provided a preview bitmap exists.
		default:
			if(bitmapReview != null){
				if(toolType == TOOL_ERASER){
					// Clears the rectangle to transparent one pixel at a time, skipping pixels
					// outside the canvas. The right and bottom bounds are exclusive.
					int minX = (int) Math.min(startX - drawX, x - drawX);
					int minY = (int) Math.min(startY - drawY, y - drawY);
					int maxX = (int) Math.max(startX - drawX, x - drawX);
					int maxY = (int) Math.max(startY - drawY, y - drawY);
					for(int py = minY; py < maxY; py++){
						for(int px = minX; px < maxX;px++){
							if (px >= 0 && py >= 0 && px < paintWidth && py < paintHeight) {
								bitmapDraw.setPixel(px, py, Color.TRANSPARENT);
							}
						}
					}
				}
				// Shapes and lines are committed by stamping the finished preview onto the
				// committed layer.
				if(toolType == TOOL_RECT_FILL || toolType == TOOL_RECT_STROKE){
					canvasDraw.drawBitmap(bitmapReview, 0, 0, new Paint());
				}
				if(toolType == TOOL_CIRCLE_FILL || toolType == TOOL_CIRCLE_STROKE){
					canvasDraw.drawBitmap(bitmapReview, 0, 0, new Paint());
				}
				if(toolType == TOOL_TRIANGLE_FILL || toolType == TOOL_TRIANGLE_STROKE){
					canvasDraw.drawBitmap(bitmapReview, 0, 0, new Paint());
				}
				if (toolType == TOOL_LINE) {
					canvasDraw.drawBitmap(bitmapReview, 0, 0, new Paint());
				}
				// Pan and drag gestures, and any blank preview left by createBitmap, are simply
				// dropped here.
				bitmapReview = null;
			}
			break;
		}
		invalidate();
		return true;
	}
	
	/**
	 * True while the view has not been laid out and still has zero size.
	 */
	public boolean inBuilding(){
		return getWidth() == 0 || getHeight() == 0;
	}
	
	@Override
	protected void onDraw(Canvas paintC) {
		super.onDraw(paintC);
		paintC.drawColor(Color.WHITE);
		// On the first draw the view's size becomes the canvas size.
		if (paintWidth == 0 && paintHeight == 0) {
			paintWidth = getWidth();
			paintHeight = getHeight();	
		}
				
		if(bitmapDraw != null){
			// All three layers use the same offset, so dragging scrolls them together.
			if(bitmapBase != null)  paintC.drawBitmap(bitmapBase, drawX, drawY, basePaint);
			paintC.drawBitmap(bitmapDraw, drawX, drawY, basePaint);
			if(bitmapReview != null) paintC.drawBitmap(bitmapReview, drawX, drawY, basePaint);
		}else{
			try {
				// Without a committed layer, this frame shows only white. createBitmap calls
				// invalidate, so the next frame draws the layers.
				createBitmap(getWidth(),getHeight());
			} catch (OutOfMemoryError e) {
				SettingHelper.showMessage("内存溢出，请重新打开画板！");
			}
		}
	}
	
	/**
	 * Adds 500 to the height, and createBitmap caps it at maxSize. Offset drawY then aligns the
	 * canvas bottom with the view bottom. For example, a 1600 view and canvas grow to 2100 with
	 * drawY -500. A height of 1800 grows to 2048.
	 */
	public void doAdd(){
		if (paintHeight == maxSize) {
			 SettingHelper.showMessage("不能再大了");
		}else{
			int newPaintHeight = paintHeight + 500;
			try {
				createBitmap(paintWidth, newPaintHeight);
				drawY = getHeight() - paintHeight;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				SettingHelper.showMessage("不能再大了 ");
				// createBitmap may already have raised paintHeight before allocation failed, so it
				// is rolled back only in that case.
				if (paintHeight == newPaintHeight) {
					paintHeight -= 500;
				}
			}
		}
	}
	
	/**
	 * Shrinks by 500 but never below the view height, or the base bitmap's height if there is one.
	 * The canvas bottom is then re-aligned with the view, and the lowest rows of drawing are lost.
	 */
	public void doRemove(){
		if (bitmapBase != null) {
			if(paintHeight == Math.max(getHeight(), bitmapBase.getHeight())){
				SettingHelper.showMessage("不能再小了");
			}else{
				int newPaintHeight = Math.max(paintHeight - 500, Math.max(getHeight(), bitmapBase.getHeight()));
				try {
					createBitmap(paintWidth, newPaintHeight);
					drawY = getHeight() - paintHeight;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					
				}
			}
		}else{
			if(paintHeight == getHeight()){
				SettingHelper.showMessage("不能再小了");
			}else{
				int newPaintHeight = Math.max(paintHeight - 500, getHeight());
				try {
					createBitmap(paintWidth, newPaintHeight);
					drawY = getHeight() - paintHeight;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
		
		
	}
	
}
