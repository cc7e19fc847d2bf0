/*
 * Custom view that on every draw paints a filled red 150 by 150 pixel square from (50,50) to
 * (200,200), then blue text whose baseline at y 110 crosses the square.
 */
package com.zalbezo.gp.service;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalbezo.gp.utils.LogUtil;

public class MyView extends View {
	private Paint paint;

	/**
	 * The attribute-set constructor is the one used when the view is inflated from XML.
	 */
	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MyView(Context context) {
		super(context);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		LogUtil.d("onDrawonDrawonDraw");
		//创建画笔
		paint = new Paint();
		paint.setColor(Color.RED);// 画笔为红色
		paint.setStyle(Paint.Style.FILL);// 设置填充
		Rect rect = new Rect(50, 50, 200, 200);
		canvas.drawRect(rect, paint);// 画出矩形
		paint.setColor(Color.BLUE);// 更换画笔颜色
		String text = "Welcome to Mr Doe's blog";
		canvas.drawText(text, 10, 110, paint);// 画出文字

	}
}
