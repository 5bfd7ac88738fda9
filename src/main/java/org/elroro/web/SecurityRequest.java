/*
 * Holds the fields of a login or registration request and the outcome of checking it. The servlet
 * constructor fills the input fields from request parameters, and the other public fields are
 * written by whatever code performs the check. A failure is recorded through setReasonForCode,
 * which clears authorized and picks the reason text by numeric code.
 */
package org.elroro.web;

import javax.servlet.http.HttpServletRequest;

/**
 * This class holds the parameters and the result of a security (login) request.
 */

public class SecurityRequest
  {
  /**
   * Entries line up by index with the REASON_ constants below, so REASON_INACTIVE (8) gives
   * "Inactive Account"; adding a reason means adding both the text and the constant in the same
   * position.
   */
  public static final String[] REASONS =
    {
     "Unknown",
     "No email entered",
     "Email account not found in the database",
     "Emails do not match",
     "Invalid Password",
     "Email account already exists",
     "No password entered",
     "Passwords do not match",
     "Inactive Account",
     "Not permitted for assigned group level access",
     "System Error"
    };

  public static final int REASON_UNK                 = 0;
  public static final int REASON_NO_EMAIL            = 1;
  public static final int REASON_EMAIL_NOT_FOUND     = 2;
  public static final int REASON_EMAIL_NO_MATCH      = 3;
  public static final int REASON_INVALID_PASSWORD    = 4;
  public static final int REASON_EMAIL_EXISTS        = 5;
  public static final int REASON_NO_PASSWORD         = 6;
  public static final int REASON_PASSWORDS_NO_MATCH  = 7;
  public static final int REASON_INACTIVE            = 8;
  public static final int REASON_GROUP_NOT_AUTHORIZED = 9;
  public static final int REASON_SYSTEM_ERROR        = 10;

  /**
   * Request parameter names read by the servlet constructor; LOGIN_TYPE fills the field named
   * login.
   */
  public static final String PGID       = "pgid";
  public static final String USER       = "user";
  public static final String PASS       = "pass";
  public static final String PASS1      = "pass1";
  public static final String SUBMIT     = "submit";
  public static final String LOGIN_TYPE = "login-type";

  public String pgid = null;
  public String user = null;
  public String pass = null;
  public String pass1 = null;
  public String submit = null;
  public String login = null;
  public String group = null;
  public boolean authorized = false; 
  public String reason = null;
  public String userid = null;
  public String usernum = null;
  /**
   * Starts at REASON_UNK (0), and userGroups starts as an empty array rather than null.
   */
  public int reason_no = REASON_UNK;
  public String[] userGroups = new String[] { };

  public SecurityRequest()
    { }

  public SecurityRequest(HttpServletRequest request)
    {
    // Each field stays null when the request lacks that parameter.
    pgid     = request.getParameter(PGID);
    user     = request.getParameter(USER);
    pass     = request.getParameter(PASS);
    pass1    = request.getParameter(PASS1);
    submit   = request.getParameter(SUBMIT);
    login    = request.getParameter(LOGIN_TYPE);
    }

  public String getPageId()
    { return pgid; }

  public void setReasonForCode(int code)
    {
    // A code outside 0 to 10 makes REASONS[code] throw, and the exception is ignored; authorized
    // and reason_no are still set, but reason keeps its earlier value.
    try
      {
      authorized = false;
      reason_no = code;
      reason = REASONS[code];
      }
    catch (Exception exp) { }
    }

  public void setReasonForCode(int code, String text)
    {
    try
      {
      authorized = false;
      reason_no = code;
      // Appends the extra text after the standard reason; for example, code 4 with "locked" gives
      // "Invalid Password: locked".
      reason = REASONS[code] + ": " + text;
      }
    catch (Exception exp) { }
    }
  }
