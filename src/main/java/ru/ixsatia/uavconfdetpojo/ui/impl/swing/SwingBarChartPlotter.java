/*
 * Swing panel that paints a bar chart and its legend into an off-screen image and then copies that
 * image to the screen. Each paint call resizes the buffer when needed, lets the chart draw through
 * the shared painter, hands the chart's plot data to the legend renderer, draws the legend over
 * the chart, and blits the result.
 */
package ru.ixsatia.uavconfdetpojo.ui.impl.swing;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import ru.ixsatia.uavconfdetpojo.ui.BarChartData;
import ru.ixsatia.uavconfdetpojo.ui.JBarChartPlotter;
import ru.ixsatia.uavconfdetpojo.ui.legend.JLegendRenderer;

public class SwingBarChartPlotter extends JPanel {
    JBarChartPlotter jPlotter;
    MatrixPainterSwingImpl painter;
    JLegendRenderer jLegendRenderer;

    int w, h;

    BufferedImage img;


    public SwingBarChartPlotter(BarChartData dataProvider) {
        super();
        jPlotter = new JBarChartPlotter(dataProvider);
        painter = new MatrixPainterSwingImpl();
        jLegendRenderer = new JLegendRenderer();
    }

    @Override
    public void paint(Graphics g) {
        w = this.getWidth();
        h = this.getHeight();
        // The buffer is reused until the panel size changes; the ABGR type keeps an alpha channel.
        if (img == null || h != img.getHeight() || w != img.getWidth()) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
        }
        Graphics bufferGraphics = img.getGraphics();
        painter.setGraphics(bufferGraphics);
        jPlotter.paintContent(painter, 0, 0, w, h);

        // The legend is drawn after the chart, so its markers and labels end up on top of the
        // bars.
        jLegendRenderer.init(jPlotter.getPlotterData());
        jLegendRenderer.paintContent(painter);
        bufferGraphics.dispose();

        g.drawImage(img, 0, 0, null);
    }

    public BufferedImage getImg() {
        return img;
    }

    public JBarChartPlotter getjPlotter() {
        return jPlotter;
    }

    public MatrixPainterSwingImpl getPainter() {
        return painter;
    }

    public JLegendRenderer getjLegendRenderer() {
        return jLegendRenderer;
    }
}
