/*
 * Trains a TEASER early classifier on a training set, then replays its snapshot-by-snapshot
 * decision loop on the test set to record, for each test series, every slave prediction and the
 * snapshot at which a final label was fixed. main compares those replayed labels with the
 * classifier's own predict output, reports any mismatch, and writes all records as one JSON
 * document. predict reads the fitted model's offsets, slave and master models and threshold, so it
 * needs fit to have run first.
 */
package edu.welbetor.test;

import com.carrotsearch.hppc.DoubleIntHashMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import libsvm.svm;

import sfa.classification.Classifier;
import sfa.classification.TEASERClassifier;
import sfa.classification.WEASELClassifier;
import sfa.timeseries.TimeSeries;
import sfa.timeseries.TimeSeriesLoader;

public class TEASERTester {
    /**
     * Holds one test series' record; toString assembles JSON by hand with fixed decimals, seven
     * for exemplar values and four for probabilities.
     */
    static class FullPrediction {
        private double[] exemplar;  // the original example sequence
        private int earliness;      // at what earliness this prediction was made
        private int truthLabel;     // ground-truth label
        private int predictedLabel; // predicted final label
        private double probability; // predicted probability
        private List<FullPrediction.EarlyPrediction> earlyPredictions;  // all earlier prediction made

        /**
         * One slave output at one snapshot; probability is the largest entry of the slave's
         * probability vector.
         */
        static class EarlyPrediction {
            private int snapshotLength;
            private int label;
            private double probability;

            EarlyPrediction(int snapshotLength, int label, double probability) {
                this.snapshotLength = snapshotLength;
                this.label = label;
                this.probability = probability;
            }

            @Override
            public String toString() {
                return String.format("{ \"snapshotLength\": %d, \"label\": %d, \"probability\": %.4f }", snapshotLength, label, probability);
            }
        }

        FullPrediction(double[] exemplar, int earliness, int truthLabel, int predictedLabel,
                       double probability, List<FullPrediction.EarlyPrediction> earlyPredictions) {
            this.exemplar = exemplar;
            this.earliness = earliness;
            this.truthLabel = truthLabel;
            this.predictedLabel = predictedLabel;
            this.probability = probability;
            this.earlyPredictions = earlyPredictions;
        }

        @Override
        public String toString() {
            // The early-prediction list is the same object predict keeps appending to, so the JSON
            // also holds snapshots tried after the decision was fixed.
            return String.format("{ \"exemplar\": [%s], \"earliness\": %d, \"truthLabel\": %d, \"predictedLabel\": %d, \"probability\": %.4f, \"earlyPredictions\": [%s] }",
                    Arrays.stream(exemplar).mapToObj(d -> String.format("%.7f", d)).collect(Collectors.joining(",")),
                    earliness,
                    truthLabel,
                    predictedLabel,
                    probability,
                    earlyPredictions.stream().map(FullPrediction.EarlyPrediction::toString).collect(Collectors.joining(", "))
            );
        }
    }

    /**
     * Returns one record per test sample in input order, or null where no snapshot decided.
     */
    private static FullPrediction[] predict(TEASERClassifier teaserClassifier, TimeSeries[] testSamples) {
        FullPrediction[] fullPredictions = new FullPrediction[testSamples.length];
        ArrayList<List<FullPrediction.EarlyPrediction>> earlyPredictions = new ArrayList<>();
        // One label-count map per sample, read through getCount when a snapshot is accepted.
        ArrayList<DoubleIntHashMap> predictionCounts = new ArrayList<>();
        TEASERClassifier.EarlyClassificationModel model = teaserClassifier.model;
        WEASELClassifier slaveClassifier = teaserClassifier.slaveClassifier;

        for (int i = 0; i < testSamples.length; i++) {
            predictionCounts.add(new DoubleIntHashMap());
            earlyPredictions.add(new ArrayList<>());
        }

        // Walks snapshots in model order; one without a master model is skipped and leaves no
        // early prediction.
        for (int s = 0; s < model.slaveModels.length; s++) {
            if (model.masterModels[s] == null) {
                continue;
            }

            // Cuts every test series down to this snapshot's offset.
            TimeSeries[] snapshots = teaserClassifier.extractUntilOffset(testSamples, model.offsets[s], true);
            // The single slave classifier is reused, so its model must be swapped in before each
            // snapshot's predictions.
            slaveClassifier.setModel(model.slaveModels[s]);
            Classifier.Predictions result = slaveClassifier.predictProbabilities(snapshots);
            for (int i = 0; i < snapshots.length; i++) { // for all test samples
                Double predictedLabel = result.labels[i];
                double[] probabilities = result.probabilities[i];
                // orElse(0) gives a probability of 0 if the vector is empty.
                double maxProbability = Arrays.stream(probabilities).max().orElse(0);
                FullPrediction.EarlyPrediction earlyPrediction = new FullPrediction.EarlyPrediction(
                        model.offsets[s],
                        predictedLabel.intValue(),
                        maxProbability
                );
                earlyPredictions.get(i).add(earlyPrediction);
                // The master SVM judges from the probabilities and labels whether to accept this
                // snapshot's label; 1 means accept.
                double predictNow = svm.svm_predict(model.masterModels[s], TEASERClassifier.generateFeatures(probabilities, result.realLabels));
                // Acceptance is forced at snapshot index S or later, or once the offset covers the
                // series, e.g. a series of length 50 at offset 50, whatever the master says.
                if (s >= TEASERClassifier.S || model.offsets[s] >= testSamples[i].getLength() || predictNow == 1) {
                    int counts = teaserClassifier.getCount(predictionCounts.get(i), predictedLabel);
                    // Only master-accepted labels must reach the count threshold; the null check
                    // keeps the first decision, so later snapshots never overwrite it.
                    if ((counts >= model.threshold || s >= TEASERClassifier.S || model.offsets[s] >= testSamples[i].getLength()) && fullPredictions[i] == null) {
                        fullPredictions[i] = new FullPrediction(
                                testSamples[i].getData(),
                                model.offsets[s],
                                testSamples[i].getLabel().intValue(),
                                predictedLabel.intValue(),
                                maxProbability,
                                earlyPredictions.get(i)
                        );
                    }
                }
            }
        }
        return fullPredictions;
    }

    public static void main(String[] args) throws IOException {
        // Expects four arguments: dataset name, train path, test path and output JSON path.
        String datasetName = args[0];
        String trainPath = args[1];
        String testPath = args[2];
        String outputJsonPath = args[3];

        // Load dataset
        TimeSeries[] trainData = TimeSeriesLoader.loadDataset(trainPath);
        TimeSeries[] testData = TimeSeriesLoader.loadDataset(testPath);

        // Train model
        TEASERClassifier classifier = new TEASERClassifier();
        classifier.fit(trainData);

        // Predict
        FullPrediction[] fullPredictions = predict(classifier, testData);
        // Reference labels from the classifier's own early prediction, used to check the replay.
        Double[] earlyPredictions = classifier.predict(testData);
        boolean verified = true;
        // A mismatch clears the flag but the loop goes on, so every mismatching index is printed.
        for (int i = 0; i < fullPredictions.length; i++) {
            // A sample that no snapshot decided must be undecided in the reference too
            if (fullPredictions[i] == null ? earlyPredictions[i] != null
                    : fullPredictions[i].predictedLabel != earlyPredictions[i].intValue()) {
                verified = false;
                System.out.println("Not match: " + i);
            }
        }
        System.out.println("Predictions verified: " + (verified ? "Yes" : "No"));

        // Output; an undecided sample is written as null
        try (PrintWriter outputWriter = new PrintWriter(outputJsonPath)) {
            // String.valueOf writes a null record as the JSON literal null.
            outputWriter.println(String.format("{ \"classifierName\": \"TEASER\", \"datasetName\": \"%s\", \"predictions\": [%s] }",
                    datasetName,
                    Arrays.stream(fullPredictions).map(String::valueOf).collect(Collectors.joining(", "))
            ));
        }

        // Exits with status 0 even when verification failed.
        System.exit(0);
    }
}
