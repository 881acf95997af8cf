// Stands in for the sfa library's Classifier: holds the Predictions of a classifier.
package sfa.classification;

public abstract class Classifier {
    public static class Predictions {
        public Double[] labels;
        public double[][] probabilities; // a row a series, a column a class
        public Double[] realLabels;      // the class of each column
    }
}
