/*
 * The map's tile layer: projects latitude and longitude to screen pixels (Web Mercator, 256-pixel
 * tiles, an integer zoom level), keeps the map centre, and fetches the tiles around the centre
 * over HTTP off the UI thread, redrawing the view as each arrives.
 */
package cn.almetra.cartracker.track;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 地图瓦片图层
 *
 * @see ViewComponent
 */
public class Baidu extends ViewComponent {
	private static final String TAG = "Baidu";

	/** 瓦片根地址，其后为 z/x/y.png **/
	private static final String tileRootURL = "http://www.tile-server.example/tiles/";
	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 3, MAX_ZOOM = 18;

	private final MapView mapView;
	/**
	 * At level z the world is 256·2^z pixels wide, so the starting level 14 gives 4194304 pixels.
	 */
	private int zoom = 14;
	/** 地图中心在当前缩放级别下的世界像素坐标 **/
	private double centerX, centerY;
	/**
	 * Both maps stay null until prepareImageBuffer runs, and draw skips its work until then.
	 */
	private Map<String, Bitmap> tiles;
	private Map<String, Boolean> loading;
	/** 瓦片下载线程，所有地图共用 **/
	private static final ExecutorService loader = Executors.newFixedThreadPool(2);

	public Baidu(Context context, MapView mapView) {
		this.mapView = mapView;
		// mapView is assigned first because setCenter asks it to redraw.
		setCenter(39.9, 116.4);
	}

	/**
	 * 准备瓦片缓存
	 */
	public void prepareImageBuffer() {
		tiles = new ConcurrentHashMap<String, Bitmap>();
		loading = new ConcurrentHashMap<String, Boolean>();
	}

	public void setCenter(double lat, double lon) {
		double[] world = toWorld(lon, lat);
		centerX = world[0];
		centerY = world[1];
		mapView.postInvalidate();
	}

	/**
	 * 经纬度转换为屏幕坐标
	 *
	 * @return {x, y}
	 */
	public float[] jwToFloatXy(double lon, double lat) {
		double[] world = toWorld(lon, lat);
		// Screen position is the world position minus the centre plus half the view, so the centre
		// lands in the middle of the view: on a 1080×1920 view it maps to (540, 960).
		return new float[] { (float) (world[0] - centerX + mapView.getWidth() / 2.0),
				(float) (world[1] - centerY + mapView.getHeight() / 2.0) };
	}

	private double[] toWorld(double lon, double lat) {
		// Longitude is linear, so 0° gives size/2; y is the Mercator formula, so the equator (sin
		// 0, log 1 = 0) lands at 0.5·size and y grows southward.
		double size = TILE_SIZE * Math.pow(2, zoom);
		double sin = Math.sin(Math.toRadians(lat));
		return new double[] { (lon + 180) / 360 * size,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size };
	}

	/**
	 * 地图随手指移动 dx, dy 像素
	 */
	public void shiftMap(float dx, float dy) {
		// Dragging right by dx moves the content right, which means moving the centre left by the
		// same amount.
		centerX -= dx;
		centerY -= dy;
		mapView.postInvalidate();
	}

	/**
	 * 按比例缩放，(midX, midY) 处的地点保持不动；缩放级别取最接近的整数级
	 */
	public void setZoomLevel(float scale, float midX, float midY) {
		// The scale becomes the nearest whole number of levels: 2 gives +1, 0.5 gives -1, and 1.3
		// (log2 ≈ 0.38) gives no change.
		changeZoom((int) Math.round(Math.log(scale) / Math.log(2)), midX, midY);
	}

	/**
	 * 以屏幕中心缩放 num 级
	 *
	 * @return 实际的放大倍数
	 */
	public float zoomBy(int num) {
		return changeZoom(num, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
	}

	private float changeZoom(int num, float midX, float midY) {
		// The level is clamped to 3..18, and the factor comes from the change that actually
		// happened, so zoomBy(1) at level 18 returns 1.
		int newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + num));
		float factor = (float) Math.pow(2, newZoom - zoom);
		double offsetX = midX - mapView.getWidth() / 2.0, offsetY = midY - mapView.getHeight() / 2.0;
		// The world point under (midX, midY) is centre + offset; scaling that point by the factor
		// and subtracting the same offset keeps it at the same screen spot. With the midpoint at
		// the view centre the offset is 0 and the centre simply scales.
		centerX = (centerX + offsetX) * factor - offsetX;
		centerY = (centerY + offsetY) * factor - offsetY;
		zoom = newZoom;
		mapView.postInvalidate();
		return factor;
	}

	@Override
	public void draw(Canvas canvas, MyMatrix mm) {
		if (tiles == null) {
			return;
		}
		canvas.save();
		// A non-zero scale previews a pinch around its midpoint; otherwise the canvas is shifted
		// by the pending drag offset.
		if (mm.scale != 0) {
			canvas.scale(mm.scale, mm.scale, mm.midX, mm.midY);
		} else {
			canvas.translate(mm.dx, mm.dy);
		}
		// left and top are the world coordinates of the view's top-left corner.
		double left = centerX - mapView.getWidth() / 2.0, top = centerY - mapView.getHeight() / 2.0;
		int count = 1 << zoom;
		// Columns run from the tile containing the left edge until a tile would start past the
		// right edge; x may fall below 0 or reach 2^zoom and is wrapped when the key is built.
		for (int x = (int) Math.floor(left / TILE_SIZE); x * TILE_SIZE < left + mapView.getWidth(); x++) {
			// Rows are clamped to 0..2^zoom−1, so the area above and below the world stays blank.
			for (int y = Math.max(0, (int) Math.floor(top / TILE_SIZE)); y < count
					&& y * TILE_SIZE < top + mapView.getHeight(); y++) {
				// The wrap keeps x in range for negatives too: with 4 columns, x = -1 gives ((-1 %
				// 4) + 4) % 4 = 3. The key z/x/y is also the URL path.
				Bitmap tile = getTile(zoom + "/" + (((x % count) + count) % count) + "/" + y);
				if (tile != null) {
					canvas.drawBitmap(tile, (float) (x * TILE_SIZE - left), (float) (y * TILE_SIZE - top), new Paint());
				}
			}
		}
		canvas.restore();
	}

	private Bitmap getTile(final String key) {
		Bitmap tile = tiles.get(key);
		// putIfAbsent returns null only for the first caller, so a key is fetched at most once at
		// a time; the tile is still null this frame and appears on the redraw posted after it
		// arrives.
		if (tile == null && loading.putIfAbsent(key, Boolean.TRUE) == null) {
			loader.execute(new Runnable() {
				public void run() {
					try {
						InputStream is = new URL(tileRootURL + key + ".png").openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						// A null bitmap means the data did not decode; nothing is cached and the
						// finally clause clears the loading mark, so the next draw tries again.
						if (bitmap != null) {
							tiles.put(key, bitmap);
							mapView.postInvalidate();
						}
					} catch (Exception e) {
						Log.i(TAG, key + ": " + e);
					} finally {
						loading.remove(key);
					}
				}
			});
		}
		return tile;
	}

	/**
	 * 瓦片图层不响应点击
	 */
	@Override
	public boolean isTouch(MotionEvent event) {
		return false;
	}
}
