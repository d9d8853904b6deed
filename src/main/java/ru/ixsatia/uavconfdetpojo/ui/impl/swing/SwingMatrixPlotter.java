/*
 * Swing panel that renders a matrix plot into an off-screen image and then copies it to the screen
 * in one draw call.
 */
package ru.ixsatia.uavconfdetpojo.ui.impl.swing;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import ru.ixsatia.uavconfdetpojo.ui.JMatrixPlotter;
import ru.ixsatia.uavconfdetpojo.ui.MatrixData;

public class SwingMatrixPlotter extends JPanel {
    JMatrixPlotter jPlotter;
    MatrixPainterSwingImpl painter;

    int w, h;

    BufferedImage img;


    public SwingMatrixPlotter(MatrixData dataProvider) {
        super();
        jPlotter = new JMatrixPlotter(dataProvider);
        painter = new MatrixPainterSwingImpl();
    }

    @Override
    public void paint(Graphics g) {
        w = this.getWidth();
        h = this.getHeight();
        // Reused until the panel size changes and never cleared between frames, so any pixel the
        // plotter does not draw keeps its previous value; this buffer has no alpha channel.
        if (img == null || h != img.getHeight() || w != img.getWidth()) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        }
        Graphics bg = img.getGraphics();
        painter.setGraphics(bg);
        jPlotter.paintContent(painter, 0, 0, w, h);
        // The buffer's graphics is released before the finished image is drawn to the screen.
        bg.dispose();
        g.drawImage(img, 0, 0, null);
    }

    public JMatrixPlotter getjPlotter() {
        return jPlotter;
    }

    public MatrixPainterSwingImpl getPainter() {
        return painter;
    }
}
