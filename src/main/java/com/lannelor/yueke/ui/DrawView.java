/*
 * Provides a handwriting pad over a loaded image. init scales and centres the image into an
 * off-screen cacheBitmap that is at least screen-sized, and sets up the path and the red stroke
 * paint. While isupdate is 1, touches build a smoothed Path that onDraw shows on top of the cache;
 * lifting the finger commits the path into cacheCanvas. init must run before touch, onDraw, init2,
 * nothing or clear, because those use the path, paint, bitmap and sizes it creates. save writes
 * the cache as a PNG.
 */
package com.lannelor.yueke.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lannelor.yueke.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 画板 手写签名
 */
public class DrawView extends View
{
	/**
	 * view_width and view_height start at the screen size and only grow to fit a larger loaded
	 * bitmap.
	 */
	private int view_width = 0; // 控件的宽度
	private int view_height = 0; // 控件的高度
	public Paint paint = null;
	Bitmap cacheBitmap = null; // 定义一个内存中的图片，该图片将作为缓冲区
	Canvas cacheCanvas = null; // 定义cacheBitmap上的Canvas对象
	Bitmap loadBitmap = null;// 载入的图片
	/**
	 * A value of 1 enables touch input and live drawing of the current stroke; any other value
	 * shows only the cache.
	 */
	public int isupdate = 0;// 是否可以手写

	/**
	 * Nothing from this class is drawn unless the value is 1.
	 */
	public int isshow = 1;// 是否显示
	private Path path;

	public DrawView(Context context, AttributeSet set)
	{
		super(context, set);

	}

	// 重写onDraw方法
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (isshow == 1)
		{
			if (isupdate == 1)
			{
				canvas.drawColor(Color.WHITE);
				// 将前面已经画过得指定到cacheCanvas上
				Paint paint = new Paint();
				// cacheBitmap holds the image and the committed strokes, and the path drawn next
				// is the stroke still in progress.
				canvas.drawBitmap(cacheBitmap, 0, 0, paint);

				// 沿着path绘制
				canvas.drawPath(path, this.paint);
				canvas.save(Canvas.ALL_SAVE_FLAG);
				// 保存canvas的状态
				canvas.restore();
			}
			else
			{
				canvas.drawColor(Color.WHITE);
				// 将前面已经画过得指定到cacheCanvas上
				Paint paint = new Paint();
				canvas.drawBitmap(cacheBitmap, 0, 0, paint);
				canvas.save(Canvas.ALL_SAVE_FLAG);
				// 保存canvas的状态
				canvas.restore();
			}
		}

	}

	private float preX;
	private float preY;

	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns false while editing is off, so the view does not consume the touch.
		boolean result = false;

		// 定义返回值
		if (isupdate == 1)
		{
			// 获取拖动事件的发生位置
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				path.moveTo(x, y);
				preX = x;
				preY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// 获取绘图时两点之间的距离
				float dx = Math.abs(x - preX);
				float dy = Math.abs(y - preY);
				// 判断是否在允许的范围内
				if (dx >= 5 || dy >= 5)
				{
					// 设置贝塞尔曲线的操作点为起点和终点的一半
					float cX = (preX + x) / 2;
					float cY = (preY + y) / 2;
					// 二次方曲线
					path.quadTo(preX, preY, cX, cY);
					preX = x;
					preY = y;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Commits the finished stroke into the cache and empties the path so the next
				// ACTION_DOWN starts a new one.
				cacheCanvas.drawPath(path, paint);
				path.reset();
				break;

			}
			invalidate();
			result = true;
		}
		return result;
	}

	public void init(Context context, Bitmap loadBitmap)
	{
		view_width = context.getResources().getDisplayMetrics().widthPixels;
		// Images wider than the screen width minus 300 are scaled with their aspect ratio kept;
		// for example, on a 1080-wide screen a 1000×500 image becomes 780×390.
		if (loadBitmap.getWidth() > view_width - 300)
		{
			this.loadBitmap = zoomImg(loadBitmap, view_width - 300,
					(int) ((((view_width - 300) * 1.0 / loadBitmap.getWidth()) * loadBitmap.getHeight())));
		}
		else
		{
			this.loadBitmap = loadBitmap;
		}
		view_height = context.getResources().getDisplayMetrics().heightPixels;

		if (this.loadBitmap.getWidth() > view_width)
		{
			view_width = this.loadBitmap.getWidth();
		}
		if (this.loadBitmap.getHeight() > view_height)
		{
			view_height = this.loadBitmap.getHeight();
		}
		// 创建一个与该View相同大小的缓存区
		cacheBitmap = Bitmap.createBitmap(view_width, view_height, Config.ARGB_8888);
		cacheCanvas = new Canvas();
		path = new Path();
		// 设置cacheCanvas将会绘制到内存中的cacheBitmap上
		cacheCanvas.setBitmap(cacheBitmap);
		// 设置居中
		int dataleft = 150, datatop = 10;

		// Centres the image horizontally, and keeps the default of 150 only when the image fills
		// the width; for example, a view width of 1080 and an image width of 780 give (1080−780)/2
		// = 150.
		if (view_width > this.loadBitmap.getWidth())
		{
			dataleft = (view_width - this.loadBitmap.getWidth()) / 2;
		}

		if (view_height > this.loadBitmap.getHeight())
		{
			// For example, a view height of 1920 and an image height of 390 give 765, which is
			// lifted by 40 to 725.
			datatop = (view_height - this.loadBitmap.getHeight()) / 2;
			if (datatop > 40)
			{
				datatop = datatop - 40;
			}
		}
		cacheCanvas.drawBitmap(this.loadBitmap, dataleft, datatop, null);
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND); // 转弯处理
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(10); //笔画宽度
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	/**
	 * Reuses the sizes from init, so the cache can only stay the same size or grow, and all
	 * earlier strokes are discarded.
	 */
	public void init2(Bitmap loadBitmap)
	{
		if (loadBitmap.getWidth() > view_width - 300)
		{
			this.loadBitmap = zoomImg(loadBitmap, view_width - 300, (int) ((((view_width - 300) * 1.0 / loadBitmap.getWidth()) * loadBitmap.getHeight())));
		}
		else
		{
			this.loadBitmap = loadBitmap;
		}
		cacheBitmap = null;

		if (this.loadBitmap.getWidth() > view_width)
		{
			view_width = this.loadBitmap.getWidth();
		}
		if (this.loadBitmap.getHeight() > view_height)
		{
			view_height = this.loadBitmap.getHeight();
		}
		// 创建一个与该View相同大小的缓存区
		cacheBitmap = Bitmap.createBitmap(view_width, view_height, Config.ARGB_8888);
		cacheCanvas = new Canvas();
		// 设置cacheCanvas将会绘制到内存中的cacheBitmap上
		cacheCanvas.setBitmap(cacheBitmap);
		// 设置居中
		int dataleft = 150, datatop = 10;

		if (view_width > this.loadBitmap.getWidth())
		{
			dataleft = (view_width - this.loadBitmap.getWidth()) / 2;
		}

		if (view_height > this.loadBitmap.getHeight())
		{
			datatop = (view_height - this.loadBitmap.getHeight()) / 2;
			if (datatop > 40)
			{
				datatop = datatop - 40;
			}
		}
		cacheCanvas.drawBitmap(this.loadBitmap, dataleft, datatop, null);
		invalidate();
	}

	// 执行擦除的操作。
	public void clear()
	{
		// CLEAR makes cache pixels transparent, and onDraw's white fill then shows through them;
		// the mode and the 50 px width stay on the paint for all later strokes.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paint.setStrokeWidth(50);
	}

	// 清除手写内容，重新绘制载入的图片
	public void nothing()
	{
		// Rebuilds the cache from the stored loadBitmap, which may already be scaled; here the top
		// offset defaults to 0 instead of 10.
		cacheBitmap = null;
		if (loadBitmap.getWidth() > view_width)
		{
			view_width = loadBitmap.getWidth();
		}
		if (loadBitmap.getHeight() > view_height)
		{
			view_height = loadBitmap.getHeight();
		}
		// 创建一个与该View相同大小的缓存区
		cacheBitmap = Bitmap.createBitmap(view_width, view_height, Config.ARGB_8888);
		cacheCanvas = new Canvas();

		// 设置cacheCanvas将会绘制到内存中的cacheBitmap上
		cacheCanvas.setBitmap(cacheBitmap);
		// 设置居中
		int dataleft = 150, datatop = 0;

		if (view_width > loadBitmap.getWidth())
		{
			dataleft = (view_width - loadBitmap.getWidth()) / 2;
		}

		if (view_height > loadBitmap.getHeight())
		{
			datatop = (view_height - loadBitmap.getHeight()) / 2;
			if (datatop > 40)
			{
				datatop = datatop - 40;
			}
		}
		cacheCanvas.drawBitmap(loadBitmap, dataleft, datatop, null);
		invalidate();
	}

	// 执行保存的操作，将生成的图片以PNG格式保存到缓存图片目录下。
	public int save(String strPathName)
	{
		// Returns 1 on success and 0 if any step throws; an existing file is overwritten because
		// the stream truncates it.
		int result = 0;
		try
		{
			File file = new File(FileUtils.FileCaCheImage2Folder + File.separator + strPathName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			cacheBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			result = 1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;

	}

	// 对图片进行缩放
	public Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight)
	{
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return newbm;
	}
}
