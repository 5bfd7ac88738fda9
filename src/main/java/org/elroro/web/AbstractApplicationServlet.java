package org.elroro.web;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.elroro.util.Log;
import org.elroro.util.ServletUtil;
import org.elroro.util.StringUtil;

/**
 * Base servlet: subclasses supply the application and resource contexts. POST is funnelled into
 * the GET pipeline.
 */
public abstract class AbstractApplicationServlet extends HttpServlet {
  private static final long serialVersionUID = -3651658429533901483L;

  /**
   * The error key for any upload errors that occurred. This is the key that can be found in the
   * servlet request attributes.
   */
  public static final String UPLOAD_ERROR = "upload-error";

  /**
   * The name of the request attribute that overrides the rc page with a different page.
   */
  protected static final String override = "rcoverride";
  /**
   * The name of the session attribute holding failure parameters.
   */
  protected static final String failParams = "failparams";

  /**
   * @return the application context for this servlet.
   */
  public abstract AbstractApplicationContext getApplicationContext();

  /**
   * @param req
   * @param resp
   * @return the ResourceContext for this context.
   */
  public abstract AbstractResourceContext getResourceContext(HttpServletRequest req,
      HttpServletResponse resp);

  /**
   * Override to pre-process post calls prior to calling do get.
   * <p>
   * Note that you CAN load existing parameters from the session or other locations to recreate the
   * page...GO FOR IT!
   * </p>
   * 
   * @param req
   * @param resp
   * @see #doPost(HttpServletRequest, HttpServletResponse)
   */
  public void preprocessPost(HttpServletRequest req, HttpServletResponse resp) {
    // does nothing
  }

  /**
   * Override to post-process get calls once the resource context has been obtained, before any
   * override is applied.
   * 
   * @param req - servlet request
   * @param resp - servlet response
   * @param rc - resource context generated or transformed by this particular response
   * @see #doGet(HttpServletRequest, HttpServletResponse)
   */
  public void postprocessGet(HttpServletRequest req, HttpServletResponse resp,
      AbstractResourceContext rc) {
    // does nothing
  }

  /**
   * This allows for a class to do something just after the resource document has been loaded.
   * This occurs before the page class for the element is executed.
   * 
   * @param req - servlet request
   * @param resp - servlet response
   * @param rc - resource context generated or transformed by this particular response
   * @see #doGet(HttpServletRequest, HttpServletResponse)
   */
  public void postLoad(HttpServletRequest req, HttpServletResponse resp, AbstractResourceContext rc) {
    // does nothing
  }

  /**
   * Returns the class name of the servlet.
   * 
   * @return the name of the servlet.
   */
  @Override
  public String getServletInfo() {
    return this.getClass().getName();
  }

  /**
   * Handles any multipart upload, then hands off the post call to the doGet method.
   * 
   * @param req - servlet request
   * @param resp - servlet response
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {
    Log.begin("AbstractApplicationServlet.doPost()");
    // Uploads are stored before preprocessPost, so hooks and page classes can see the UPLOAD_ERROR
    // attribute. A failed upload does not stop the request.
    if (FileUploadBase.isMultipartContent(new ServletRequestContext(req))) {
      String path = getUploadPath(this.getApplicationContext());
      String rtn = ServletUtil.handleUpload(req, path, this.getMaxSize());
      if (!StringUtil.isEmpty(rtn)) {
        req.setAttribute(UPLOAD_ERROR, rtn);
      }
    }

    preprocessPost(req, resp);
    doGet(req, resp);
  }

  /**
   * Retrieves a resource context, then performs the following:
   * <ul>
   * <li>if no rc is found, then we do an http 404 send error, and return</li>
   * <li>we activate the postprocessGet</li>
   * <li>if the request has an override attribute, then we replace the rc with the one for the
   * override page</li>
   * <li>if there were any failed parameters in the session, then we add them to the parameter
   * failure-params</li>
   * <li>we load the resource document from the servlet request</li>
   * <li>if everything loads up well, we activate the postload and execute the page class associated
   * with the document</li>
   * <li>if we had a problem, we invalidate the session and send an error</lI>
   * <li>we check the redirecturl; if it exists</li>
   * <li>if we are not committed and we have a url, then, we try to vlidate it; if good, then we
   * redirect</li>
   * </ul>
   * 
   * <pre>
   * AbstractApplicationServlet.doGet(req, resp)
   * |
   * |-- AbstractApplicationServlet.getResourceContext(req, resp)
   * |
   * |-- AbstractApplicationServlet.postprocessGet(req, resp, rc)
   * |
   * |-- AbstractResourceContext.loadResourceDocument(req)
   * |
   * |-- AbstractApplicationServlet.postLoad(req, resp, rc)
   * |
   * |-- AbstractApplicationServlet.doPgClass(req, resp, rc)
   * </pre>
   * 
   * @param req - servlet request
   * @param resp - servlet response
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {
    Log.begin("AbstractApplicationServlet.doGet()");

    // Creates a session when none exists. It is needed to read failParams and to invalidate it on
    // error.
    HttpSession sess = req.getSession();
    AbstractResourceContext rc = this.getResourceContext(req, resp);

    if (rc == null) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    postprocessGet(req, resp, rc);

    // Applied after postprocessGet, so that hook always sees the context for the original request.
    rc = this.checkOverride(rc, req);

    /* If there are any failure params, we will receive them here. */
    String fail = (String) sess.getAttribute(failParams);
    if (!StringUtil.isEmpty(fail)) {
      // Copied into the context only. The session attribute is not removed here.
      rc.setParameter("failure-params", fail);
    }

    Log.console("AbstractApplicationServlet.doGet() : page [" + rc.getParameter("page") + "]");
    int reason;
    // The page class runs only when the document loads with 200, and its return value becomes the
    // status.
    if ((reason = rc.loadResourceDocument(req)) == HttpServletResponse.SC_OK) {
      postLoad(req, resp, rc);
      reason = doPgClass(req, resp, rc);

      if (Log.isDebugEnabled() && (rc.getResourceDocument() != null)) {
        Log.debugXml("Resource", rc.getResourceDocument().getRoot());
      }
    }

    // Any non-200 status discards the session and sends the error. sendError commits the response,
    // so the redirect below is skipped.
    if (reason != HttpServletResponse.SC_OK) {
      /* Invalidate this session because we had a problem. */
      sess.invalidate();
      resp.sendError(reason);
    }

    /* If the resource context has a redirect url, let's just redirect it. */
    String strUrl = StringUtil.decodeUrl(rc.getRedirectUrl());
    if (!resp.isCommitted() && !StringUtil.isEmpty(strUrl)) {
      URL url = null;
      /*
       * try the url as is first; otherwise treat it as relative to the request URL
       */
      try {
        url = new URL(strUrl);
      } catch (MalformedURLException mue) {
        try {
          Log.debug("AbstractApplicationServlet.doGet() : using core request URL ["
              + req.getRequestURL() + "]");
          // a query alone keeps the request's path, as RFC 3986 has it
          url = strUrl.startsWith("?") ? new URL(req.getRequestURL() + strUrl)
              : new URL(new URL(req.getRequestURL().toString()), strUrl);
        } catch (MalformedURLException mue2) {
          // failed again: we shall not have a redirect, shall we?
        }
      }

      if (url != null) {
        resp.sendRedirect(url.toString());
      } else {
        Log.error("Unable to process redirect [" + strUrl + "]");
      }
    }
  }

  /**
   * @param ac - application context for this servlet.
   * @return The path for the file upload for this web application. This uses the
   *         <code>upload-path</code> from the configuration section. If this doesn't exist, then it
   *         defaults to 'app-uploads' directory.
   */
  public static String getUploadPath(AbstractApplicationContext ac) {
    String relativePath = ac.getConfigValue("upload-path");
    // Only a null value falls back. An empty value yields appWebDir + "/".
    if (relativePath == null) {
      relativePath = "app-uploads";
    }

    return ac.getAppWebDir() + "/" + relativePath;
  }

  /**
   * This asks the application context for the page class of the passed resource document and
   * executes its page method.
   * 
   * @param req - servlet request
   * @param resp - servlet response
   * @param rc
   * @return the http status of the page class call
   */
  protected int doPgClass(HttpServletRequest req, HttpServletResponse resp,
      AbstractResourceContext rc) {
    try {
      AbstractApplicationContext ctx = this.getApplicationContext();
      Class<?> cls = ctx.findPageClass(rc.getResourceDocument());
      if (cls == null) {
        // A resource with no page class counts as success.
        return HttpServletResponse.SC_OK;
      }

      // The page method must take (request, response) and return an Integer status. A null or
      // failed call unboxes or throws into the catch, giving 404.
      return (Integer) ctx.executeStandardPageClass(cls, ctx, rc, ctx.getDoPageMethodName(),
          new Class[] {HttpServletRequest.class, HttpServletResponse.class}, new Object[] {req,
              resp});
    } catch (Exception exp) {
      Log.exception(getServletName() + " doPgClass", exp);
    }

    return HttpServletResponse.SC_NOT_FOUND;
  }

  private AbstractResourceContext checkOverride(AbstractResourceContext rc, HttpServletRequest req) {
    // Any non-null attribute is used through toString() as the page name.
    Object rcoverride = req.getAttribute(override);
    if (rcoverride == null) {
      return rc;
    }

    // Rebuilt through the server/port/uri variant, so its parameters come from a URL whose query
    // is only "page=" plus the override.
    return this.getApplicationContext().getResourceContext(req.getServerName(),
        req.getServerPort(), req.getRequestURI(), rcoverride.toString());
  }

  /**
   * Retrieves the maximum size of an upload from the configuration domain.
   * 
   * @return the maximum size of an upload.
   */
  public Long getMaxSize() {
    try {
      // A missing or non-numeric upload-max-size falls back to 1000000.
      return Long.parseLong(getApplicationContext().getConfigValue("upload-max-size"));
    } catch (Exception e) {
      return 1000000L;
    }
  }
}
