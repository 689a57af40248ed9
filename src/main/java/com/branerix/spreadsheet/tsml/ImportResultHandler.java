/*
 * Builds an ImportResult from import-results XML as SAX events arrive. Start tags create
 * header-session, session, row and message objects and attach the header session and session to
 * the result. End tags hand each finished row to the session and each finished message to the row,
 * session or header session that is currently open, tracked by reference in messageRecipient. An
 * optional listener receives start and complete events for the import result, header session and
 * session during the parse, so a consumer can act on the result before the document ends.
 */
package com.branerix.spreadsheet.tsml;

import com.branerix.spreadsheet.importresult.HeaderSessionMessage;
import com.branerix.spreadsheet.importresult.ImportResult;
import com.branerix.spreadsheet.importresult.Message;
import com.branerix.spreadsheet.importresult.MessageType;
import com.branerix.spreadsheet.importresult.RowMessage;
import com.branerix.spreadsheet.importresult.SessionMessage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML postoffice multidoc 'import result' files. <br>
 * Will send the parsed data in progress to an IParseProgressListener
 */
public class ImportResultHandler extends DefaultHandler {

    /**
     * Callbacks are made from inside startElement and endElement, on whichever thread runs the
     * parse, in document order.
     */
    public interface IParseProgressListener {

        void importResultStarted(ImportResult importResult);

        void importResultComplete();

        void headerSessionStarted(HeaderSessionMessage message);

        void headerSessionComplete();

        void sessionStarted(SessionMessage message);

        void sessionComplete();

    }

    enum Element {

        IMPORT_RESULTS("import-results"),
        HEADER_SESSION("header-session"),
        SESSION("session"),
        ROW("row"),
        MESSAGE("message");

        private final String elementName;

        Element(String elementName) {
            this.elementName = elementName;
        }

        /**
         * The match ignores case. Any name outside this enum throws IllegalArgumentException, so
         * the handler stops the parse on any unexpected element rather than skipping it.
         */
        public static Element fromName(String elementName) {
            Element element = null;
            for (Element e : Element.values()) {
                if (e.elementName.equalsIgnoreCase(elementName)) {
                    element = e;
                    break;
                }
            }
            if (element == null) {
                throw new IllegalArgumentException("Invalid element " + elementName);
            }
            return element;
        }
    }

    public static final String ATTR_CODE = "code";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_NUMBER = "number";
    public static final String ATTR_ISLAST = "islast";
    public static final String ATTR_TYPE = "type";

    /**
     * Character data from every element is appended here, but the buffer is cleared only when a
     * message starts. Its contents are read only when that message ends.
     */
    private final StringBuilder text = new StringBuilder();
    private ImportResult importResult;
    private HeaderSessionMessage headerSession;
    /**
     * Holds the innermost open container. endElement compares it by reference against row, session
     * and headerSession to route each message.
     */
    private Object messageRecipient;
    private SessionMessage session;
    private RowMessage row;
    private Message message;
    private IParseProgressListener listener;

    @Override
    public void startElement(String namespaceUri, String localName, String qName, Attributes attributes) throws SAXException {
        Element element = Element.fromName(qName);
        switch (element) {
            case IMPORT_RESULTS: {
                importResult = new ImportResult();
                notifyImportResultStarted();
                break;
            }
            case HEADER_SESSION: {
                headerSession = new HeaderSessionMessage();
                headerSession.setName(attributes.getValue(ATTR_NAME));
                // An import-results element must already have started, because importResult is
                // created only there.
                importResult.setHeaderSession(headerSession);
                messageRecipient = headerSession;
                notifyHeaderSessionStarted();
                break;
            }
            case SESSION: {
                session = new SessionMessage();
                session.setName(attributes.getValue(ATTR_NAME));
                importResult.setSession(session);
                messageRecipient = session;
                notifySessionStarted();
                break;
            }
            case ROW: {
                row = new RowMessage();
                String number = attributes.getValue(ATTR_NUMBER);
                try {
                    // A missing or non-numeric number attribute fails parseInt and is rethrown as
                    // a SAXException; for example, number="12" gives row 12.
                    row.setNumber(Integer.parseInt(number));
                } catch (Exception ex) {
                    throw new SAXException(ex);
                }
                String isLast = attributes.getValue(ATTR_ISLAST);
                // parseBoolean returns true only for "true" in any case, so a missing islast
                // attribute means false.
                row.setLastRow(Boolean.parseBoolean(isLast));
                messageRecipient = row;
                break;
            }

            case MESSAGE: {
                text.setLength(0);
                message = new Message();
                message.setCode(attributes.getValue(ATTR_CODE));
                String type = attributes.getValue(ATTR_TYPE);
                try {
                    // valueOf is case-sensitive and throws on a null or unknown type name; that
                    // failure is wrapped in a SAXException.
                    message.setType(MessageType.valueOf(type));
                } catch (Exception ex) {
                    throw new SAXException(ex);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        Element element = Element.fromName(qName);
        switch (element) {
            case IMPORT_RESULTS: {
                notifyImportResultComplete();
                break;
            }
            case HEADER_SESSION: {
                notifyHeaderSessionComplete();
                break;
            }
            case SESSION: {
                // The session is marked as having its final row before listeners hear that it is
                // complete.
                session.finalRowMessageAdded();
                notifySessionComplete();
                break;
            }
            case ROW: {
                try {
                    // The interrupt flag is restored before the exception is converted, so code
                    // further up the call stack still sees the interrupt.
                    session.addRowMessage(row);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new SAXException("Thread interrupted", ex);
                }
                // After a row closes, any later message belongs to the session again.
                messageRecipient = session;
                break;
            }
            case MESSAGE: {
                message.setText(text.toString());
                // The checks run in order row, session, header session, comparing by identity with
                // the container that was current when the message ended.
                if (messageRecipient == row) {
                    row.addMessage(message);
                } else if (messageRecipient == session) {
                    session.addSessionMessage(message);
                } else if (messageRecipient == headerSession) {
                    headerSession.addMessage(message);
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one run of text in several calls, so chunks are appended rather than
        // replaced.
        text.append(ch, start, length);
    }

    /**
     * Returns the parsed ImportResult
     */
    public ImportResult getImportResult() {
        // This is null until an import-results start tag has been seen.
        return importResult;
    }

    /**
     * Sets the parse listener to receive event notifications
     */
    public void setListener(IParseProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Each notify helper does nothing when no listener has been set.
     */
    private void notifyImportResultStarted() {
        if (listener != null) {
            listener.importResultStarted(importResult);
        }
    }

    private void notifyImportResultComplete() {
        if (listener != null) {
            listener.importResultComplete();
        }
    }

    private void notifyHeaderSessionStarted() {
        if (listener != null) {
            listener.headerSessionStarted(headerSession);
        }
    }

    private void notifyHeaderSessionComplete() {
        if (listener != null) {
            listener.headerSessionComplete();
        }
    }

    private void notifySessionStarted() {
        if (listener != null) {
            listener.sessionStarted(session);
        }
    }

    private void notifySessionComplete() {
        if (listener != null) {
            listener.sessionComplete();
        }
    }
}
