package edu.welbetor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.junit.Test;

public class TEASERTesterTest {
    @Test
    public void classifiesSampleDataEarlyAndVerifiesPredictions() throws Exception {
        String json = run("data/Sample_TEST.txt");
        assertTrue(json.contains("\"classifierName\": \"TEASER\", \"datasetName\": \"Sample\""));
        // One prediction a test series, one decided before the series' full length of 20
        assertEquals(3, json.split("\"earliness\": ").length - 1);
        assertTrue(Pattern.compile("\"earliness\": 1?\\d,").matcher(json).find());
    }

    // Longer than the train series, so no snapshot covers it all and none decides it
    @Test
    public void writesAnUndecidedSeriesAsNull() throws Exception {
        File test = File.createTempFile("teaser", ".txt");
        test.deleteOnExit();
        Files.write(test.toPath(), ("1" + new String(new char[30]).replace("\0", ",5")).getBytes());
        assertTrue(run(test.getPath()).contains("\"predictions\": [null]"));
    }

    // main ends in System.exit, so the program runs in a child JVM on the sample train data.
    private static String run(String testPath) throws Exception {
        File output = File.createTempFile("teaser", ".json");
        output.deleteOnExit();
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), TEASERTester.class.getName(),
                "Sample", "data/Sample_TRAIN.txt", testPath, output.getPath())
                .redirectErrorStream(true).start();
        String printed = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
        assertEquals(0, process.waitFor());
        assertTrue(printed, printed.contains("Predictions verified: Yes"));
        return new String(Files.readAllBytes(output.toPath()), "UTF-8");
    }
}
