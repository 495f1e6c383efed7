package cbsw.gui;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.svg.SVGGraphics2D;
import org.jfree.svg.SVGUtils;

/**
 * Replaces the maker's library: a block plot of x, y, z series, each z painted from a colour
 * scale, saved as SVG.
 */
public class Histogram2D {

    /**
     * Marks the end of the stream that readStream has read.
     */
    public static class EOFException extends java.io.EOFException {
    }

    String title;
    DefaultXYZDataset dataset = new DefaultXYZDataset();
    double lower = 0, upper = 1, step = 1;

    public Histogram2D(String title) {
        this.title = title;
    }

    public DefaultXYZDataset getDataset() {
        return dataset;
    }

    /**
     * Colours run from blue at lower to red at upper; the legend has a tick every step.
     */
    public void setPaintScale(double lower, double upper, double step) {
        this.lower = lower;
        this.upper = upper;
        this.step = step;
    }

    /**
     * Reads an eye scan: a name line, then "h,v,total,errors" rows, each drawn as
     * log10(errors/total). Ends with an EOFException.
     */
    public void readStream(BufferedReader reader) throws IOException {
        String name = reader.readLine();
        List<double[]> rows = new ArrayList<>();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] v = line.split(",");
            rows.add(new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]),
                Math.log10(Double.parseDouble(v[3]) / Double.parseDouble(v[2]))});
        }
        double[][] data = new double[3][rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            for (int j = 0; j < 3; j++) {
                data[j][i] = rows.get(i)[j];
            }
        }
        if (name != null) {
            dataset.addSeries(name, data);
        }
        throw new EOFException();
    }

    public void saveAsSVG(File file) throws IOException {
        PaintScale scale = new PaintScale() {
            public double getLowerBound() {
                return lower;
            }

            public double getUpperBound() {
                return upper;
            }

            public Paint getPaint(double z) {
                if (Double.isNaN(z)) {
                    return Color.white;
                }
                double f = Math.max(0, Math.min(1, (z - lower) / (upper - lower)));
                return Color.getHSBColor((float) (0.66 * (1 - f)), 1f, 1f);
            }
        };
        XYBlockRenderer renderer = new XYBlockRenderer();
        renderer.setPaintScale(scale);
        XYPlot plot = new XYPlot(dataset, new NumberAxis(), new NumberAxis(), renderer);
        JFreeChart chart = new JFreeChart(title, plot);
        chart.removeLegend();
        NumberAxis scaleAxis = new NumberAxis();
        scaleAxis.setRange(lower, upper);
        scaleAxis.setTickUnit(new NumberTickUnit(step));
        PaintScaleLegend legend = new PaintScaleLegend(scale, scaleAxis);
        legend.setPosition(RectangleEdge.RIGHT);
        chart.addSubtitle(legend);
        SVGGraphics2D g2 = new SVGGraphics2D(600, 400);
        chart.draw(g2, new Rectangle(0, 0, 600, 400));
        SVGUtils.writeToSVG(file, g2.getSVGElement());
    }
}
