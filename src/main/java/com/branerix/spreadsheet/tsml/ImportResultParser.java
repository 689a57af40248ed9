package com.branerix.spreadsheet.tsml;

import com.branerix.spreadsheet.importresult.HeaderSessionMessage;
import com.branerix.spreadsheet.importresult.ImportResult;
import com.branerix.spreadsheet.importresult.SessionMessage;
import com.branerix.spreadsheet.util.ContinuousInputStream;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses an XML postoffice multidoc 'import result' file and returns the file
 * as an ImportResult object. <br>
 * When an instance of this handler is used for twice or more, a new instance of
 * ImportResultParser is needed.
 */
public class ImportResultParser implements ImportResultHandler.IParseProgressListener {

    /**
     * Parses a InputStream to an ImportResult
     */
    public ImportResult parse(InputStream input) throws Exception {
        // Returns as soon as <session> starts, while the parser thread keeps filling the session
        // in the background.
        startParserThread(input);
        // The start of a <session> element or the end of parsing ends this wait. A parse that
        // failed by then fails here.
        waitUntilSessionStarted();
        if (parseFailure != null) {
            throw parseFailure;
        }
        return importResult;
    }

    // <editor-fold defaultstate="collapsed" desc="Parser Thread">
    private class ParserRunner implements Runnable {

        private final ImportResultHandler handler;
        private final InputStream input;

        public ParserRunner(InputStream input, ImportResultHandler handler) {
            this.input = input;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {

                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Resolution of external entities is turned off for the parsed stream.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxParser = factory.newSAXParser();
                saxParser.parse(this.input, this.handler);
            } catch (Exception ex) {
                // Parse errors reach the caller of parse() only while it still waits. They are
                // logged, and a session that was already started is still marked as having its
                // final row.
                parseFailed(ex);
            } finally {
                parseEnded = true;
            }
        }
    }
    private static final int SLEEPTIME = 10;
    private static final Logger LOGGER = Logger.getLogger(ImportResultParser.class.getName());
    /**
     * Shared with ContinuousInputStream and set once </import-results> is reached.
     */
    private final AtomicBoolean eofReached = new AtomicBoolean(false);
    /**
     * Written on the parser thread and polled on the calling thread.
     */
    private volatile boolean sessionStarted;
    /**
     * Set on the parser thread when parsing ends, whether it succeeded or failed.
     */
    private volatile boolean parseEnded;
    private volatile Exception parseFailure;

    private void startParserThread(InputStream input) {
        ImportResultHandler handler = new ImportResultHandler();
        handler.setListener(this);
        InputStream continuousInput = new ContinuousInputStream(input, eofReached);
        Runnable parserRunner = new ParserRunner(continuousInput, handler);
        new Thread(parserRunner, "ImportResultParserThread").start();
    }

    private void waitUntilSessionStarted() throws InterruptedException {
        while (!sessionStarted && !parseEnded) {
            Thread.yield();
            try {
                Thread.sleep(SLEEPTIME);
            } catch (InterruptedException ex) {
                // An interrupt ends the wait and is passed on to the caller of parse().
                LOGGER.log(Level.WARNING, "InterruptedException while waiting for parsing <session>", ex);
                throw ex;
            }
        }
    }

    private void parseFailed(Exception ex) {
        parseFailure = ex;
        if (importResult != null && importResult.getSession() != null) {
            importResult.getSession().finalRowMessageAdded();
        }
        LOGGER.log(Level.SEVERE, "Error when parsing the import result", ex);
    }

    @Override
    public void importResultStarted(ImportResult importResult) {
        LOGGER.fine("Started parsing <import-result>");
        this.importResult = importResult;
    }

    @Override
    public void importResultComplete() {
        LOGGER.fine("Completed parsing <import-result>");
        eofReached.set(true);
    }

    @Override
    public void headerSessionStarted(HeaderSessionMessage message) {
        LOGGER.fine("Started parsing <header-session>");
    }

    @Override
    public void headerSessionComplete() {
        LOGGER.fine("Completed parsing <header-session>");
    }

    @Override
    public void sessionStarted(SessionMessage message) {
        LOGGER.fine("Started parsing <session>");
        sessionStarted = true;
    }

    @Override
    public void sessionComplete() {
        LOGGER.fine("Completed parsing <session>");
    }

    /**
     * Assigned on the parser thread and read by the caller once sessionStarted is true.
     */
    private volatile ImportResult importResult;
    // </editor-fold>
}
