/*
 * Renders the nine-patch background view into bitmaps through the first view manager the host
 * holds, then reads single pixels. The tests check that parts outside the stretch ranges keep
 * their size, that an unknown image draws nothing, and how segments splits a range when repeating.
 */
package com.abc.learning.android.react;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.abc.learning.android.JsHost;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(JsHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NinePatchBackgroundViewTest {
    private static final int BLUE = 0xFF1E50AA;
    private static final int YELLOW = 0xFFF0C828;
    private JsHost host;
    private NinePatchBackgroundViewManager manager;

    @Before
    public void setUp() throws Exception {
        host = new JsHost(false);
        manager = (NinePatchBackgroundViewManager) host.viewManagers.get(0);
    }

    private Bitmap draw(String sourceName, int width, int height) {
        // The 60 by 40 base has stretch ranges 20 to 40 across and 14 to 26 down. That leaves
        // fixed parts 20 wide on each side and 14 high at top and bottom.
        return host.draw(manager, JavaOnlyMap.of("sourceName", sourceName, "baseWidth", 60.0, "baseHeight", 40.0,
                "horizontalStretchStart", 20.0, "horizontalStretchLength", 20.0,
                "verticalStretchStart", 14.0, "verticalStretchLength", 12.0), width, height);
    }

    /** The placeholder is blue with yellow bands over its stretch ranges: the fixed parts stay blue and as wide. */
    @Test
    public void fixedPartsKeepTheirSizeAtEverySize() {
        for (int[] size : new int[][]{{120, 40}, {200, 80}}) {
            Bitmap bitmap = draw("nine_patch_sample", size[0], size[1]);
            int width = size[0];
            int height = size[1];
            // Each probe is either the first or last pixel of a fixed part or a pixel 6 inside a
            // band. For example, at width 120, x 19 and 100 are blue while 26 and 93 are yellow.
            assertEquals(BLUE, bitmap.getPixel(19, 5));
            assertEquals(YELLOW, bitmap.getPixel(26, 5));
            assertEquals(YELLOW, bitmap.getPixel(width - 27, 5));
            assertEquals(BLUE, bitmap.getPixel(width - 20, 5));
            assertEquals(BLUE, bitmap.getPixel(5, 13));
            assertEquals(YELLOW, bitmap.getPixel(5, 20));
            assertEquals(YELLOW, bitmap.getPixel(5, height - 21));
            assertEquals(BLUE, bitmap.getPixel(5, height - 14));
        }
    }

    @Test
    public void unknownSourceDrawsNoBackground() {
        assertEquals(Color.TRANSPARENT, draw("no_such_image", 120, 40).getPixel(5, 5));
    }

    /** Repeat: a 20-unit range in a 100-wide view with 40 fixed gives tiles 20, 20, 20; the last is cut short when it doesn't fit. */
    @Test
    public void repeatTilesTheRange() {
        assertEquals(5, NinePatchBackgroundView.segments(60, 60, 20, 20, 100, 1, true).length);
        // At 90 wide, the fixed parts take 40, leaving 50 for 20-unit tiles. The third tile keeps
        // 10 and ends at 20 + 20 + 20 + 10 = 70.
        float[][] cut = NinePatchBackgroundView.segments(60, 60, 20, 20, 90, 1, true);
        assertEquals(10, cut[3][1] - cut[3][0], 0.01);
        assertEquals(70, cut[3][3], 0.01);
        // Without repeat, the range is stretched once, giving left, middle and right segments
        // only.
        assertEquals(3, NinePatchBackgroundView.segments(60, 60, 20, 20, 100, 1, false).length);
    }
}
