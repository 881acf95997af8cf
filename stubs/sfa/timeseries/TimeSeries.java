// Stands in for the sfa library's TimeSeries: a series' values and its class label.
package sfa.timeseries;

public class TimeSeries {
    private final double[] data;
    private final Double label;

    public TimeSeries(double[] data, Double label) {
        this.data = data;
        this.label = label;
    }

    public double[] getData() {
        return data;
    }

    public int getLength() {
        return data.length;
    }

    public Double getLabel() {
        return label;
    }
}
