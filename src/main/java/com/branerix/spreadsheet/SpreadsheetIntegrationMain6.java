package com.branerix.spreadsheet;

import com.branerix.spreadsheet.importresult.ImportResult;
import com.branerix.spreadsheet.tsml.ImportResultParser;
import com.branerix.spreadsheet.util.ContinuousInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 *
 * Converts an input file to a spreadsheet.
 *
 */
public final class SpreadsheetIntegrationMain6 {
    /**
     * Holds at most one running instance per application id. The entry is removed in startExport's
     * finally block, so a failed export frees the id.
     */
    private static final ConcurrentMap<String, SpreadsheetIntegrationMain6> APPLICATION_INSTANCES = new ConcurrentHashMap<String, SpreadsheetIntegrationMain6>();
    private static final String NO_APPLICATION_ID_KEY = "NO_APPLICATION_ID";
    private static final long APPLICATION_START_WAIT_TIME = 1000L;// in ms
    private static final String IMPOSSIBLE_URI_CONVERSION = "Impossible to resolve URI for URL: ";
    private static final String ABNORMAL_APPLICATION_EXIT = "Abnormal application exit";

    private static final SpreadsheetServices SPREADSHEET_SERVICES = new SpreadsheetServices();

    private static final int SLEEP_TIME = 1000;
    private static final int ATTEMPTS = 2;

    private static final Logger LOGGER = Logger.getLogger(SpreadsheetIntegrationMain6.class.getName());

    private final CountDownLatch continuousInputStreamLatch;
    /*
     * Used when the text system input is continuous, this boolean gets set to true when all the data is written to the
     * input stream from within the Java application.
     */
    private final AtomicBoolean eofReached = new AtomicBoolean(false);

    static {
        /*
         * Run in headless mode.
         */
        try {
            // Set in the static initializer so it takes effect before any AWT class loads. A
            // SecurityException is swallowed so that startup still goes ahead under a restrictive
            // security manager.
            System.setProperty("java.awt.headless", "true");
        } catch (final SecurityException e) {
            // ignore the exception and keep going.
        }

        /*
         * Set the timezone to GMT by default, unless the use.local.timezone property is set.
         */
        String useLocalTZ = null;

        try {
            useLocalTZ = System.getProperty("use.local.timezone");
        } catch (final SecurityException e) {
            // ignore the exception and keep going.
        }

        // Only an absent property forces GMT. Any value, even an empty one, keeps the local zone.
        // This changes the JVM-wide default for every thread.
        if (useLocalTZ == null) {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        }
    }

    /**
     * One latch per instance with a count of 1. It is released once, when startExportInstance
     * ends.
     */
    private SpreadsheetIntegrationMain6 () {
        continuousInputStreamLatch = new CountDownLatch(1);
    }

    /**
     * Only one 'execution' with the same applicationId can be in progress in the same JVM.
     *
     * @param args
     * @throws Exception
     */
    public static void main(final String[] args) throws Exception {
        // Trims the caller's array in place, so the caller also sees the trimmed values.
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].trim();
        }

        LOGGER.info("Main started with arguments: " + Arrays.toString(args));

        final SpreadsheetIntegrationOptions spreadsheetIntegrationOptions = new SpreadsheetIntegrationOptions();
        final CmdLineParser parser = new CmdLineParser(spreadsheetIntegrationOptions);

        try {
            parser.parseArgument(args);
            // In async mode main returns before the export ends. Export failures are then only
            // logged and printed, never rethrown. Argument errors are still reported on the
            // calling thread because parsing happens first.
            if (spreadsheetIntegrationOptions.isAsyncJavaCall()) {
                // not being able to start a new Thread will result in a logging and exception.
                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            startExport(spreadsheetIntegrationOptions);
                        } catch (final Exception e) {
                            LOGGER.log(Level.SEVERE, ABNORMAL_APPLICATION_EXIT, e);
                            System.err.println(ABNORMAL_APPLICATION_EXIT + ": " + e.getMessage());
                        }
                    }
                };
                thread.start();
            } else {
                startExport(spreadsheetIntegrationOptions);
            }
        } catch (final CmdLineException e) {
            LOGGER.log(Level.SEVERE, "Application exit due to commandline argument error.", e);
            System.err.println("java SpreadsheetIntegrationMain [options...] arguments...");
            parser.printUsage(System.err);
            // This ends the whole JVM, including any other instances running in it under different
            // ids.
            System.exit(1);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, ABNORMAL_APPLICATION_EXIT, e);
            throw e;
        }
    }

    private static void startExport(final SpreadsheetIntegrationOptions spreadsheetIntegrationOptions)
            throws Exception {
        String applicationId = spreadsheetIntegrationOptions.getApplicationId();
        applicationId = applicationId == null ? NO_APPLICATION_ID_KEY : applicationId;

        // Polls once a second with no timeout until an export with the same id finishes.
        while (APPLICATION_INSTANCES.containsKey(applicationId)) {
            Thread.sleep(APPLICATION_START_WAIT_TIME);
        }

        final SpreadsheetIntegrationMain6 spreadsheetIntegrationMain = new SpreadsheetIntegrationMain6();
        final SpreadsheetIntegrationMain6 currentElement =
                APPLICATION_INSTANCES.putIfAbsent(applicationId, spreadsheetIntegrationMain);
        // Another caller can claim the id between the poll and putIfAbsent. The loser recurses to
        // wait again, so only the putIfAbsent winner runs the export.
        if (currentElement == null) {
            try {
                spreadsheetIntegrationMain.startExportInstance(spreadsheetIntegrationOptions);
            } finally {
                // The two-argument remove deletes the entry only if it is still this instance.
                APPLICATION_INSTANCES.remove(applicationId, spreadsheetIntegrationMain);
            }
        } else {
            startExport(spreadsheetIntegrationOptions);
        }
    }

    public static void writingToStreamFinished(final boolean waitForMainThread) {
        writingToStreamFinished(waitForMainThread, NO_APPLICATION_ID_KEY);
    }

    /**
     * Called when the input stream has been closed and this will cause the Main thread to finish after conversion to
     * spreadsheet (if needed) has finished.
     *
     * @param applicationId
     *
     * @param waitForMainThread
     */
    public static void writingToStreamFinished(final boolean waitForMainThread, final String applicationId) {
        // With ATTEMPTS = 2 the id is looked up at most 3 times, about 2 seconds apart in total.
        // This covers an asynchronous export that has not registered yet.
        writingToStreamFinished(waitForMainThread, applicationId, ATTEMPTS);
    }

    private static void writingToStreamFinished(final boolean waitForMainThread, final String applicationId,
            final int attempts) {
        final SpreadsheetIntegrationMain6 spreadsheetIntegrationMain = APPLICATION_INSTANCES.get(applicationId);
        if (spreadsheetIntegrationMain == null) {
            // if the application doesn't exist, retry a few times and then ignore the call.
            try {
                // Once the attempts run out, the call returns without error and no flag is set.
                if (attempts > 0) {
                    // Wait for the main method to pick up the continuous asyncJavaCall and mark that it has reached end
                    // of the stream.
                    Thread.sleep(SLEEP_TIME);
                    writingToStreamFinished(waitForMainThread, applicationId, attempts - 1);
                }
            } catch (final InterruptedException e) {// NOSONAR ignore interruption.
                // ignore interruption
            }
        } else {
            spreadsheetIntegrationMain.writingToStreamFinishedInstance(waitForMainThread);
        }
    }

    /**
     * Forwards the call to {@link #writingToStreamFinished(boolean)}; a value of 1 means true.
     *
     * @param waitForMainThread
     */
    public static void writingToStreamFinished(final int waitForMainThread) {
        // Any value other than 1 means false.
        writingToStreamFinished(waitForMainThread == 1);
    }

    /**
     * Forwards the call to {@link #writingToStreamFinished(boolean, String)}; a value of 1 means true.
     *
     * @param applicationId
     *
     * @param waitForMainThread
     */
    public static void writingToStreamFinished(final int waitForMainThread, final String applicationId) {
        writingToStreamFinished(waitForMainThread == 1, applicationId);
    }

    private void startExportInstance(final SpreadsheetIntegrationOptions spreadsheetIntegrationOptions)
            throws Exception {

        try {
            // The -i option is required, so the input file is set here. With -s the URL is
            // replaced by one whose stream waits for the end-of-data signal.
            URL url = spreadsheetIntegrationOptions.getInputFile().toURI().toURL();

            if (spreadsheetIntegrationOptions.isWaitForSignal()) {
                url = registerContinuousInputStream(url);
            }

            OutputStream out = null;
            InputStream importResultsStream = null;
            IWorkbookWriter workbookWriter = null;
            try {
                // The output file is created or truncated before the results file is parsed, so a
                // parse failure still leaves it emptied.
                out = new FileOutputStream(spreadsheetIntegrationOptions.getOutputFile());
                ImportResult importResult = null;

                // If "import results" file is specified load its content
                final File resultsFile = spreadsheetIntegrationOptions.getResultsFile();
                // A missing results file only logs a warning. The conversion then runs with a null
                // import result.
                if (resultsFile != null) {
                    if (resultsFile.exists()) {
                        importResultsStream = new FileInputStream(resultsFile);
                        final ImportResultParser parser = new ImportResultParser();
                        importResult = parser.parse(importResultsStream);
                    } else {
                        LOGGER.warning(String.format("Specified results file (%s) does not exist.",
                                resultsFile.getPath()));
                    }
                }

                // The writer service comes from the output format and the reader service from the
                // input format. Each call creates new service objects.
                workbookWriter = SPREADSHEET_SERVICES.getWorkbookService(//
                        spreadsheetIntegrationOptions.getOutputType().getSpreadsheetFormat())//
                                .createWorkbookWriter(out);

                final IWorkbookService converter = SPREADSHEET_SERVICES.getWorkbookService(//
                        spreadsheetIntegrationOptions.getInputType().getSpreadsheetFormat());
                converter.process(url, workbookWriter, importResult);

            } finally {
                // The writer is closed before the underlying stream so it can finish writing into
                // it. Every service closes the writer itself at the end of its input, and a failure
                // there fails the conversion; so this close only ends a writer that is already
                // closed or whose conversion failed, and an IOException from it is ignored.
                if (workbookWriter != null) {
                    try {
                        workbookWriter.close();
                    } catch (final IOException e) {
                        // ignore the close exception.
                    }
                }

                if (out != null) {

                    out.close();
                }

                if (importResultsStream != null) {
                    importResultsStream.close();
                }
            }
        } finally {
            // This is in the outer finally so that callers waiting in
            // writingToStreamFinished(true) are released even if opening files or converting
            // fails.
            continuousInputStreamLatch.countDown();
        }

        LOGGER.info("Export to spreadsheet finished.");
        // Add a message to the log file to indicate that the application normally terminates.
        LOGGER.fine("Application process Terminating.");
    }

    /**
     * Keeps the protocol, host, port and file, but opening goes through this handler. The stream
     * is then wrapped in a ContinuousInputStream that shares this instance's eofReached flag.
     */
    private URL registerContinuousInputStream(final URL url) throws MalformedURLException {
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile(), new URLStreamHandler() {

            @Override
            protected URLConnection openConnection(final URL u) throws IOException {
                return new URLConnection(u) {

                    @Override
                    public void connect() throws IOException {
                        // nothing to connect and this is an empty implementation
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        URL convertedUrl = u;
                        try {
                            // The URI round trip builds a URL with the default handler, so
                            // openStream reads the file itself and does not come back into this
                            // handler.
                            convertedUrl = this.url.toURI().toURL();
                        } catch (final URISyntaxException e) {
                            LOGGER.severe(IMPOSSIBLE_URI_CONVERSION + this.url.toString());
                        }
                        return new ContinuousInputStream(convertedUrl.openStream(), eofReached);
                    }

                };
            }

        });
    }

    private void writingToStreamFinishedInstance(final boolean waitForMainThread) {
        LOGGER.fine("Invocation of writingToStreamFinished(" + waitForMainThread + ")");
        // Set before any waiting, because the continuous stream needs this flag to finish reading.
        // Waiting first would block on a latch that only the finished conversion releases.
        eofReached.set(true);
        // When true, the caller blocks with no timeout until the export ends.
        if (waitForMainThread) {
            try {
                // Wait here for the main thread to finish it's conversion.
                continuousInputStreamLatch.await();
            } catch (final InterruptedException e) {// NOSONAR ignore interruption.
                // ignore interruption
            }
        }
        LOGGER.info("Writing to stream finished.");
    }

}
