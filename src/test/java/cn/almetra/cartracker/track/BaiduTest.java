/*
 * Checks how the map projection turns longitude and latitude into pixels on a 480 by 800 view
 * centred at 39.9 N, 116.4 E. The centre sits mid-screen, a drag moves every point with the
 * finger, a pinch scales about the fingers' midpoint by whole powers of two, and zoom steps stop
 * at a bound.
 */
package cn.almetra.cartracker.track;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Baidu's projection, centre, shift and zoom, which every map layer draws through. */
@RunWith(RobolectricTestRunner.class)
public class BaiduTest {
    private Baidu baidu;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        MapView view = new MapView(context, null);
        view.layout(0, 0, 480, 800);
        baidu = new Baidu(context, view);
        // setCenter takes latitude first, while jwToFloatXy takes longitude first.
        baidu.setCenter(39.9, 116.4);
    }

    private void assertAt(float x, float y, double lon, double lat) {
        float[] xy = baidu.jwToFloatXy(lon, lat);
        assertEquals(x, xy[0], 0.01);
        assertEquals(y, xy[1], 0.01);
    }

    @Test
    public void centreIsDrawnMidScreenAndEastAndNorthMoveRightAndUp() {
        assertAt(240, 400, 116.4, 39.9);
        // Web Mercator at zoom 14: 256 * 2^14 / 360 pixels a degree of longitude
        assertAt(240 + 0.01f * 256 * 16384 / 360, 400, 116.41, 39.9);
        float[] north = baidu.jwToFloatXy(116.4, 39.91);
        assertEquals(240, north[0], 0.01);
        // Mercator stretches northward distances by about 1/cos(latitude), about 1/0.767 at the
        // midpoint latitude, so 0.01 degree north is roughly 152 pixels up. The wider 0.5
        // tolerance covers the midpoint approximation.
        assertEquals(400 - 0.01 * 256 * 16384 / 360 / Math.cos(Math.toRadians(39.905)), north[1], 0.5);
        baidu.setCenter(39.91, 116.41);
        assertAt(240, 400, 116.41, 39.91);
    }

    @Test
    public void shiftMovesEveryPointWithTheFinger() {
        float[] before = baidu.jwToFloatXy(116.42, 39.89);
        baidu.shiftMap(-30, 45);
        assertAt(before[0] - 30, before[1] + 45, 116.42, 39.89);
    }

    @Test
    public void pinchZoomKeepsThePointUnderTheFingers() {
        float[] p = baidu.jwToFloatXy(116.41, 39.89);
        // 2.2 rounds to one level up: distances from the fingers' midpoint (100, 200) double
        baidu.setZoomLevel(2.2f, 100, 200);
        assertAt(100 + 2 * (p[0] - 100), 200 + 2 * (p[1] - 200), 116.41, 39.89);
        // 0.9 rounds to no level change
        baidu.setZoomLevel(0.9f, 100, 200);
        assertAt(100 + 2 * (p[0] - 100), 200 + 2 * (p[1] - 200), 116.41, 39.89);
    }

    @Test
    public void zoomButtonsStepOneLevelWithinBounds() {
        // Starting from level 14, one level up gives scale 2 and one back down gives 0.5. Ten
        // levels up stop at a factor of 16, which is four levels, and a further step returns 1, so
        // the top level is four above 14; the centre stays put throughout.
        assertEquals(2f, baidu.zoomBy(1), 0);
        assertEquals(0.5f, baidu.zoomBy(-1), 0);
        assertEquals(16f, baidu.zoomBy(10), 0);
        assertEquals(1f, baidu.zoomBy(1), 0);
        assertAt(240, 400, 116.4, 39.9);
    }
}
