package com.branerix.spreadsheet.importresult;

/**
 * The results of an import represent the summary result of an import and
 * details of what is the reasons for the summarized status. Each session will
 * have 0..* messages of information that will communicate its individual state
 * and which may or may not have an impact on the session status. Each session
 * will also have 0..* lines of information concerning the import of that
 * session and which may or may not have an impact on the session status.
 */
public class ImportResult {

  /**
   * Both parts start null and stay null until set, so callers must check before use.
   */
  private HeaderSessionMessage headerSession;
  private SessionMessage session;

  /**
   * @return the headerSession
   */
  public HeaderSessionMessage getHeaderSession() {
    return headerSession;
  }

  /**
   * @param headerSession the headerSession to set
   */
  public void setHeaderSession(HeaderSessionMessage headerSession) {
    this.headerSession = headerSession;
  }

  /**
   * @return the session
   */
  public SessionMessage getSession() {
    return session;
  }

  /**
   * @param session the session to set
   */
  public void setSession(SessionMessage session) {
    this.session = session;
  }
}
