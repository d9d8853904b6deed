/*
 * Renders ScanImageExample's 90 sample scans at 400×300 and checks the image size and its number
 * of distinct colours.
 */
package ru.ixsatia.uavconfdetpojo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ScanImageTest {

    @Test
    public void scanResultsAreDrawnIntoTheImage() {
        BufferedImage image = ScanResultImageGenetator.create(ScanImageExample.sampleData(), 400, 300);
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
        // Every pixel's RGB value goes into the set, so its size is the count of distinct colours.
        Set<Integer> colors = new HashSet<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                colors.add(image.getRGB(x, y));
            }
        }
        // background, cells of three signal types at several levels, axes and labels
        assertTrue("colors: " + colors.size(), colors.size() > 10);
    }
}
