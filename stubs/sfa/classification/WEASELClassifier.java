// Stands in for the sfa library's WEASELClassifier: not WEASEL's word model, but a logistic
// regression (liblinear) over a series' values, with a constant first feature as its bias.
package sfa.classification;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;
import de.bwaldvogel.liblinear.SolverType;
import sfa.timeseries.TimeSeries;

import java.util.Arrays;

public class WEASELClassifier extends Classifier {
    private Model model;

    static {
        Linear.disableDebugOutput();
    }

    // Trains on the given snapshots, keeps the model and returns it.
    public Model fit(TimeSeries[] samples) {
        Problem problem = new Problem();
        problem.l = samples.length;
        problem.bias = -1;
        problem.x = new Feature[samples.length][];
        problem.y = new double[samples.length];
        for (int i = 0; i < samples.length; i++) {
            problem.x[i] = features(samples[i]);
            problem.y[i] = samples[i].getLabel();
            problem.n = Math.max(problem.n, problem.x[i].length);
        }
        model = Linear.train(problem, new Parameter(SolverType.L2R_LR, 1, 0.01));
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public Predictions predictProbabilities(TimeSeries[] samples) {
        Predictions predictions = new Predictions();
        predictions.realLabels = Arrays.stream(model.getLabels()).mapToObj(c -> (double) c).toArray(Double[]::new);
        predictions.labels = new Double[samples.length];
        predictions.probabilities = new double[samples.length][model.getNrClass()];
        for (int i = 0; i < samples.length; i++) {
            predictions.labels[i] = Linear.predictProbability(model, features(samples[i]), predictions.probabilities[i]);
        }
        return predictions;
    }

    private static Feature[] features(TimeSeries sample) {
        double[] data = sample.getData();
        Feature[] features = new Feature[data.length + 1];
        features[0] = new FeatureNode(1, 1);
        for (int i = 0; i < data.length; i++) {
            features[i + 1] = new FeatureNode(i + 2, data[i]);
        }
        return features;
    }
}
