/*
 * Renders a scan matrix into a new ABGR image using the Swing painter and JMatrixPlotter. X is
 * labelled with whole numbers and Y as h:mm:ss.
 */
package ru.ixsatia.uavconfdetpojo.ui;

import java.awt.image.BufferedImage;
import java.util.Locale;

import ru.ixsatia.uavconfdetpojo.ui.impl.swing.MatrixPainterSwingImpl;

public class ScanResultImageGenetator {

    public static BufferedImage create(final ScanResultMatrixData scanMatrixData, int width, int height){
        // Switches the passed data to times relative to its smallest epoch, so Y starts at 0. The
        // change stays on the caller's object.
        scanMatrixData.setAbsotuleEpoch(false);


        final BufferedImage bufferedImage = new BufferedImage(width,height, BufferedImage.TYPE_4BYTE_ABGR);
        final MatrixPainterSwingImpl graphics2DWrapper = new MatrixPainterSwingImpl();
        graphics2DWrapper.setGraphics(bufferedImage.createGraphics());
        graphics2DWrapper.initPaint();
        final JMatrixPlotter plotter = new JMatrixPlotter(scanMatrixData);
        plotter.setFormaterX((d) -> d.intValue()+" ");
        // Converts seconds to h:mm:ss; for example, 3725 becomes 1:02:05.
        plotter.setFormaterY(d -> String.format(Locale.ROOT, "%d:%02d:%02d", d.intValue() / 3600, (d.intValue() % 3600) / 60, d.intValue() % 60));
        plotter.paintContent(graphics2DWrapper, 0, 0, width, height);

        return bufferedImage;
    }

}
