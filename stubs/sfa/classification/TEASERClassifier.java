// Stands in for the sfa library's TEASERClassifier: a slave classifier on each snapshot, and a
// one-class SVM master that accepts or rejects its prediction.
package sfa.classification;

import com.carrotsearch.hppc.DoubleIntHashMap;
import de.bwaldvogel.liblinear.Model;
import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;
import sfa.timeseries.TimeSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TEASERClassifier extends Classifier {
    public static int S = 20; // the number of snapshots

    public EarlyClassificationModel model;
    public WEASELClassifier slaveClassifier = new WEASELClassifier();

    public static class EarlyClassificationModel {
        public Model[] slaveModels = new Model[S];
        public svm_model[] masterModels = new svm_model[S]; // null where none could be trained
        public int[] offsets = new int[S];
        public int threshold;
    }

    static {
        svm.svm_set_print_string_function(s -> { });
    }

    public void fit(TimeSeries[] samples) {
        int maxLength = Arrays.stream(samples).mapToInt(TimeSeries::getLength).max().orElse(0);
        model = new EarlyClassificationModel();
        for (int s = 0; s < S; s++) {
            model.offsets[s] = ((s + 1) * maxLength + S - 1) / S;
            TimeSeries[] snapshots = extractUntilOffset(samples, model.offsets[s], false);
            model.slaveModels[s] = slaveClassifier.fit(snapshots);
            Predictions result = slaveClassifier.predictProbabilities(snapshots);
            // The master learns the features of the series that the slave gets right
            List<svm_node[]> correct = new ArrayList<>();
            for (int i = 0; i < samples.length; i++) {
                if (result.labels[i].equals(samples[i].getLabel())) {
                    correct.add(generateFeatures(result.probabilities[i], result.realLabels));
                }
            }
            svm_problem problem = new svm_problem();
            problem.l = correct.size();
            problem.x = correct.toArray(new svm_node[0][]);
            problem.y = new double[problem.l];
            svm_parameter parameter = new svm_parameter();
            parameter.svm_type = svm_parameter.ONE_CLASS;
            parameter.kernel_type = svm_parameter.RBF;
            parameter.gamma = 1;
            parameter.nu = 0.05;
            parameter.cache_size = 40;
            parameter.eps = 0.001;
            model.masterModels[s] = correct.isEmpty() ? null : svm.svm_train(problem, parameter);
        }

        // The threshold with the best harmonic mean of accuracy and earliness on the train set
        double best = -1;
        int bestThreshold = 1;
        for (model.threshold = 1; model.threshold <= 5; model.threshold++) {
            int[] lengths = new int[samples.length];
            Double[] labels = predict(samples, lengths);
            double accuracy = 0;
            double earliness = 0;
            for (int i = 0; i < samples.length; i++) {
                accuracy += samples[i].getLabel().equals(labels[i]) ? 1 : 0;
                earliness += 1 - lengths[i] / (double) samples[i].getLength();
            }
            double harmonicMean = 2 * accuracy * earliness / (accuracy + earliness);
            if (harmonicMean > best) {
                best = harmonicMean;
                bestThreshold = model.threshold;
            }
        }
        model.threshold = bestThreshold;
    }

    public Double[] predict(TimeSeries[] samples) {
        return predict(samples, new int[samples.length]);
    }

    // Decides each series at the first snapshot where the master accepts (or the series ends) and
    // the slave's label has been accepted threshold times; lengths gets that snapshot's offset.
    private Double[] predict(TimeSeries[] samples, int[] lengths) {
        Double[] labels = new Double[samples.length];
        DoubleIntHashMap[] counts = new DoubleIntHashMap[samples.length];
        Arrays.setAll(counts, i -> new DoubleIntHashMap());
        for (int s = 0; s < model.slaveModels.length; s++) {
            if (model.masterModels[s] == null) {
                continue;
            }
            slaveClassifier.setModel(model.slaveModels[s]);
            Predictions result = slaveClassifier.predictProbabilities(extractUntilOffset(samples, model.offsets[s], true));
            for (int i = 0; i < samples.length; i++) {
                boolean forced = s >= S || model.offsets[s] >= samples[i].getLength();
                if ((forced || svm.svm_predict(model.masterModels[s], generateFeatures(result.probabilities[i], result.realLabels)) == 1)
                        && (getCount(counts[i], result.labels[i]) >= model.threshold || forced) && labels[i] == null) {
                    labels[i] = result.labels[i];
                    lengths[i] = model.offsets[s];
                }
            }
        }
        return labels;
    }

    public TimeSeries[] extractUntilOffset(TimeSeries[] samples, int offset, boolean testing) {
        return Arrays.stream(samples).map(t -> new TimeSeries(
                Arrays.copyOf(t.getData(), Math.min(offset, t.getLength())), t.getLabel())).toArray(TimeSeries[]::new);
    }

    // The class probabilities, then the gap between the two highest
    public static svm_node[] generateFeatures(double[] probabilities, Double[] realLabels) {
        int n = probabilities.length;
        double[] sorted = probabilities.clone();
        Arrays.sort(sorted);
        svm_node[] features = new svm_node[n + 1];
        for (int c = 0; c <= n; c++) {
            features[c] = new svm_node();
            features[c].index = c + 1;
            features[c].value = c < n ? probabilities[c] : sorted[n - 1] - (n > 1 ? sorted[n - 2] : 0);
        }
        return features;
    }

    public int getCount(DoubleIntHashMap counts, double label) {
        return counts.addTo(label, 1);
    }
}
