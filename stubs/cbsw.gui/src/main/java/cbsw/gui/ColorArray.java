package cbsw.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Replaces the maker's library: a grid of coloured cells, column x and row y painted from
 * color[x][y]; a null cell stays the background.
 */
public class ColorArray extends JComponent {

    int columns, rows, cellWidth, cellHeight;
    Color[][] color;

    public ColorArray(Component parent, int columns, int rows, int cellWidth, int cellHeight) {
        this.columns = columns;
        this.rows = rows;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        setPreferredSize(new Dimension(columns * cellWidth, rows * cellHeight));
        setBackground(parent.getBackground());
    }

    public void setColor(Color[][] color) {
        this.color = color;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (color == null) {
            return;
        }
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                if (color[x][y] != null) {
                    g.setColor(color[x][y]);
                    // Row 0 at the bottom, as the scan's offsets run upwards.
                    g.fillRect(x * cellWidth, (rows - 1 - y) * cellHeight, cellWidth, cellHeight);
                }
            }
        }
    }
}
