/*
 * Checks label text for both axis kinds and the longitude wrap when ticks step past 180, while
 * latitude is left unwrapped.
 */
package PrileRio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class DEGFormatTest {

    @Test
    public void labelsCarryTheirHemisphere() {
        assertEquals("35.50N", new DEGFormat(35.5, 2, DEGFormat.DEGLocation.LATITUDE).getString());
        assertEquals("10S", new DEGFormat(-10, 0, DEGFormat.DEGLocation.LATITUDE).getString());
        assertEquals("139.8E", new DEGFormat(139.75, 1, DEGFormat.DEGLocation.LONGITUDE).getString());
        assertEquals("70W", new DEGFormat(-70, 0, DEGFormat.DEGLocation.LONGITUDE).getString());
    }

    @Test
    public void longitudeStepsAcross180() {
        DEGFormat east = new DEGFormat(175, 0, DEGFormat.DEGLocation.LONGITUDE);
        // 175 + 5 stays at 180 and gets no letter; another 5 wraps to -175, and stepping back 10
        // from there gives -185, which wraps to 175.
        assertEquals("180", east.plus(5).getString());
        DEGFormat west = east.plus(10);
        assertEquals(-175, west.getDegree(), 1e-9);
        assertEquals("175W", west.getString());
        assertEquals(175, west.plus(-10).getDegree(), 1e-9);
        // 緯度は回り込まない
        assertEquals(95, new DEGFormat(85, 0, DEGFormat.DEGLocation.LATITUDE).plus(10).getDegree(), 1e-9);
    }
}
