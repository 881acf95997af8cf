// Stands in for the sfa library's TimeSeriesLoader: reads a UCR-format file.
package sfa.timeseries;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class TimeSeriesLoader {
    // One series a line, its class label first, values separated by commas or white space.
    public static TimeSeries[] loadDataset(String path) throws IOException {
        return Files.readAllLines(Paths.get(path)).stream().map(String::trim).filter(line -> !line.isEmpty()).map(line -> {
            String[] fields = line.split("[,\\s]+");
            double[] data = Arrays.stream(fields, 1, fields.length).mapToDouble(Double::parseDouble).toArray();
            return new TimeSeries(data, Double.valueOf(fields[0]));
        }).toArray(TimeSeries[]::new);
    }
}
