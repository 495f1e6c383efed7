package cbsw.gui;

import java.awt.Paint;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.svg.SVGGraphics2D;
import org.jfree.svg.SVGUtils;

/**
 * Replaces the maker's library: series of samples read from a CSV stream (a parameter line, a
 * line of series names, then a row of values a line), their statistics, and a histogram of the
 * shown series saved as SVG.
 */
public class Histogram {

    /**
     * Marks the end of the stream that readStream has read.
     */
    public static class EOFException extends java.io.EOFException {
    }

    String title;
    LinkedHashMap<String, List<Double>> series = new LinkedHashMap<>();
    LinkedHashSet<String> shown = new LinkedHashSet<>();
    Paint paint;

    public Histogram(String title) {
        this.title = title;
    }

    /**
     * Reads the whole stream and ends with an EOFException.
     */
    public void readStream(BufferedReader reader) throws IOException {
        reader.readLine();
        String names = reader.readLine();
        if (names != null) {
            for (String name : names.split(",")) {
                series.put(name.trim(), new ArrayList<>());
                shown.add(name.trim());
            }
        }
        List<List<Double>> columns = new ArrayList<>(series.values());
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] values = line.split(",");
            for (int i = 0; i < values.length && i < columns.size(); i++) {
                columns.get(i).add(Double.valueOf(values[i]));
            }
        }
        throw new EOFException();
    }

    public List<String> keys() {
        return new ArrayList<>(series.keySet());
    }

    public void hide() {
        shown.clear();
    }

    public void show(Comparable<?> key) {
        shown.add((String) key);
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public double mean(Comparable<?> key) {
        return series.get(key).stream().mapToDouble(Double::doubleValue).average().orElse(0);
    }

    /**
     * The spread of the samples about their mean.
     */
    public double rms(Comparable<?> key) {
        double mean = mean(key);
        return Math.sqrt(series.get(key).stream().mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0));
    }

    public void saveAsSVG(File file) throws IOException {
        HistogramDataset dataset = new HistogramDataset();
        for (String key : shown) {
            double[] values = series.get(key).stream().mapToDouble(Double::doubleValue).toArray();
            if (values.length > 0) {
                dataset.addSeries(key, values, 50);
            }
        }
        JFreeChart chart = ChartFactory.createHistogram(title, String.join(",", shown), "Entries", dataset);
        XYBarRenderer renderer = (XYBarRenderer) ((XYPlot) chart.getPlot()).getRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);
        if (paint != null) {
            renderer.setDefaultPaint(paint);
            renderer.setAutoPopulateSeriesPaint(false);
        }
        SVGGraphics2D g2 = new SVGGraphics2D(600, 400);
        chart.draw(g2, new java.awt.Rectangle(0, 0, 600, 400));
        SVGUtils.writeToSVG(file, g2.getSVGElement());
    }
}
