/*
 * Holds the pan or pinch in progress, which every layer adds when drawing; a scale of zero means
 * no pinch, so dx and dy apply instead.
 */
package cn.almetra.cartracker.track;

/**
 * 地图平移和缩放时的变换参数
 * 
 * 
 */
public class MyMatrix {
	public static final String TAG = "MyMatrix";
	
	public float scale = 0;// 比例

	/* 做缩放时决定放大中心 */
	public float midX = 0;// 放大中心的X坐标
	public float midY = 0;// 放大中心的Y坐标

	/* 做平移时的偏移量 */
	public float dx = 0;
	public float dy = 0;
	
	public void reset() {
		scale = midX = midY = dx = dy = 0;
	}
}
