/*
 * Base for each map layer: MapView calls draw in layer order with the shared gesture matrix, and
 * isTouch answers whether a tap hits the layer's item.
 */
package cn.almetra.cartracker.track;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * 每个对象都是MapView的一个组成部分，MapView由多个ViewComponent组成，每个ViewComponent必须实现相应的会制方法从而让MapView来绘制各自部分
 * 
 * 
 */
public abstract class ViewComponent{
	/**
	 * volatile, so a value set on another thread is seen by the next draw.
	 */
	protected volatile int paintType;
	
	/**
	 * 实现此方法来制定绘制何种东西在地图上
	 * @param canvas
	 * @param myMatrix
	 */
	public abstract void draw(Canvas canvas,MyMatrix myMatrix);

	public void setPaintType(int type){
		paintType = type;
	}
	
	public int getPaintType(){
		return paintType;
	}
	
	/**
	 * 点击屏幕是否是此对象所对应的坐标
	 * @param event
	 * @return  
	 */
	public abstract boolean isTouch(MotionEvent event);
}
