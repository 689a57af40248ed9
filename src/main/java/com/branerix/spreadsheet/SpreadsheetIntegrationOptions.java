/*
 * Holds the command-line settings for one conversion; args4j fills it by calling each setter
 * marked with @Option whose flag is given, and unset fields keep their initial values. The entry
 * point reads the getters to pick the services, files, signal waiting and threading.
 */
package com.branerix.spreadsheet;

import java.io.File;

import org.kohsuke.args4j.Option;

public class SpreadsheetIntegrationOptions {

    /**
     * -i and -o are required, so args4j rejects a command line lacking either and the entry point
     * prints usage and exits.
     */
    private File inputFile;
    private File outputFile;
    /**
     * Optional; if null or missing on disk, conversion runs without import results, and a missing
     * file only logs a warning.
     */
    private File resultsFile;
    /**
     * XSSF and TSML apply when -of or -if is absent; a given value must name an enum constant.
     */
    private OutputFormat outputType = OutputFormat.XSSF;

    private InputFormat inputType = InputFormat.TSML;
    /**
     * Boolean options take no value; -s or -a alone sets them true, else they stay false.
     */
    private boolean waitForSignal;
    private boolean asyncJavaCall;

    /**
     * Used to be able to run multiple instances in the same JVM.
     */
    private String applicationId;

    public File getInputFile() {
        return inputFile;
    }

    @Option(name = "-i", usage = "The input file that contains the data that needs to be exported", required = true)
    public void setInputFile(final File inputFile) {
        this.inputFile = inputFile;
    }

    public File getOutputFile() {
        return outputFile;
    }

    @Option(name = "-o", usage = "The exported Spreadsheet output file", required = true)
    public void setOutputFile(final File outputFile) {
        this.outputFile = outputFile;
    }

    public OutputFormat getOutputType() {
        return outputType;
    }

    @Option(name = "-of", usage = "The output format in which the spreadsheet will be exported. This defaults to the XSSF format.", required = false)
    public void setOutputType(final OutputFormat type) {
        this.outputType = type;
    }

    public InputFormat getInputType() {
        return inputType;
    }

    @Option(name = "-if", usage = "The input format of the input file. This defaults to the TSML format.", required = false)
    public void setInputType(final InputFormat inputType) {
        this.inputType = inputType;
    }

    public boolean isWaitForSignal() {
        return waitForSignal;
    }

    @Option(name = "-s", usage = "Determines if the application should read continues from the input file until a signal is received to indicate that all the contents have been written to the file. Default is false.", required = false)
    public void setWaitForSignal(final boolean waitForSignal) {
        this.waitForSignal = waitForSignal;
    }

    public boolean isAsyncJavaCall() {
        return asyncJavaCall;
    }

    @Option(name = "-a", usage = "Determines if the call should start a new Thread and return. Default is false.", required = false)
    public void setAsyncJavaCall(final boolean asyncJavaCall) {
        this.asyncJavaCall = asyncJavaCall;
    }

    /**
     * Null without -id; the entry point then uses one shared fallback key, so runs without an id
     * in one JVM wait for each other.
     */
    public String getApplicationId() {
        return applicationId;
    }

    @Option(name = "-id", usage = "Should be specified when running multiple instances within the same JVM. In that case, each id should be unique. The id is not required when only running a single instance within a JVM.", required = false)
    public void setApplicationId(final String applicationId) {
        this.applicationId = applicationId;
    }

    public File getResultsFile() {
        return resultsFile;
    }

    @Option(name = "-r", usage = "The \"import results\" file that contains the messages created during an earlier import.", required = false)
    public void setResultsFile(final File resultsFile) {
        this.resultsFile = resultsFile;
    }

}
