package org.elroro.web;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.NodeReader;

import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Vector;

import org.elroro.util.Log;
import org.elroro.util.StringUtil;

/**
 * This class wraps the XML document read from the resource xml file of a page
 * and provides access to its elements, page parameters and security groups.
 */
public class ResourceDocument extends Document
  {
  private static final long serialVersionUID = -2848601720873885356L;

  private static final String  DOC_ENCODING = "iso-8859-1";

  private AbstractResourceContext     rc = null;
  private Element     params = null;
  private Element     doc_e  = null;
  private Element     post_e = null;
  private HashSet<String>   secv   = new HashSet<String>();
  private boolean     docOk  = false;

  /**
   * Constructs a ResourceDocument object.
   *
   * @param rc the ResourceContext object holding the servlet request and response parameters
   *           for this page
   */
  public ResourceDocument(AbstractResourceContext rc)
    {
    super.setEncoding(DOC_ENCODING);

    this.rc = rc;

    // Get the parameters
    params = rc.getParameters();

    // Ensure the resource xml document can be found
    File f = rc.getFile(params.getString("page") + ".xml");
    if (!f.exists()) f = rc.getFile(rc.getDefaultFile() + ".xml");
    if (!f.exists())
      {
      Log.error("XML [" + f.getAbsolutePath() + " ] not found");
      return;
      }

    try
      {
      Log.console("ResourceDocument() : XML [" + f.getAbsolutePath() + "]");

      // Read the document
      NodeReader nr = new NodeReader(new FileReader(f));
      try
        {
        read(nr);
        }
      finally
        {
        nr.close();
        }

      // Get the document root element
      doc_e = getRoot();

      // Get the page configuration element
      post_e = doc_e.getElement(params.getString("page-post"));

      // Add the parameters to it
      params = doc_e.addElement(params);

      // Get the security groups
      String secAtt = doc_e.getAttribute("sec-gp");
      if (!StringUtil.isEmpty(secAtt)) secv.add(secAtt);

      Element secGps = doc_e.getElement("sec-gps");
      if (secGps != null)
        {
        Elements es = secGps.getElements("sec-gp");
        Element e = null;
        while ((e = es.next()) != null) secv.add(e.getString());
        }

      docOk = true;
      }
    catch (Exception exp) { Log.exception("prep resource document", exp); }
    }

  /**
   * Method to determine if the XML document is properly configured
   *
   * @return true if configured properly, otherwise false
   */
  public boolean docOk()
    { return docOk; }

  /**
   * Method to get page configuration Element for this page
   *
   * @return the XML configuration Element
   */
  public Element getPost()
    { return post_e; }

  /**
   *  Method to get post element for a page
   */
  public Element getPost(String page)
    { return doc_e.getElement(page); }

  /**
   * Method to get the page directory on the server containing all the pages
   *
   * @return the page directory
   */
  public String getAppPageDir()
    { return rc.getPageDir(); }

  /**
   * Method to get the path for links in the web application
   *
   * @return the web application path for the application
   */
  public String getAppWebDir()
    { return rc.getAppWebDir(); }

  /**
   * Method to get the parameters for this page
   *
   * @return the XML Element containing the parameters for this page
   */
  public Element getParameters()
    { return params; }

  /**
   * Method to get the value of a parameter for this page
   *
   * @param name the name of the parameter
   *
   * @return the value of the parameter
   */
  public String getParameter(String name)
    { return params.getString(name); }

  /**
   * Method to get the values of a parameter for this page
   *
   * @param name the name of the parameter
   *
   * @return the values of the parameter or an empty array if not defined
   */
  public String[] getParameters(String name)
    {
    Elements es = params.getElements(name);
    if (es != null && es.hasMoreElements())
      {
      Vector<String> v = new Vector<String>();
      while (es.hasMoreElements()) v.add(es.next().getString());
      return v.toArray(new String[0]);
      }

    return new String[0];
    }

  /**
   * Method to add a page parameter
   *
   * @param name the name of the new parameter
   * @param value the value of the new parameter
   */
  public void addParameter(String name, String value)
    {
    Element new_e = new Element(name);
    new_e.setString(value);
    params.addElement(new_e);
    }

  /**
   * Method to modify a page parameter
   *
   * @param name the name of the parameter
   * @param value the new value of the parameter
   */
  public void setParameter(String name, String value)
    { params.setString(name, value); }

  /**
   * Method to determine if the current users security group allows them access to the page
   *
   * @param usergroups an array of the users security groups
   *
   * @return true if the users security group allows access to the page, otherwise false
   */
  public boolean allowUserGroup(String[] usergroups)
    {
    if (secv.size() == 0) return true;

    // Check if the user arguments match any valid user groups for the page
    for (String usergroup : ((usergroups != null) ? usergroups : new String[0]))
      {
      if (secv.contains(usergroup)) return true;
      }

    return false;
    }

  /**
   * Method to set the user id and number. If the user id is null or empty, no elements
   * are added to the parameters.  If user id is set and user number is set, the user number
   * is added to the user id element created as an attribute to the element.
   *
   * @param num a string containing the user number for a login
   * @param user a string containing the user id for a login
   */
  public void setUser(String num, String user)
    {
    if (StringUtil.isEmpty(user)) return;

    Element new_e = new Element("user-id");
    new_e.setString(user);

    if (!StringUtil.isEmpty(num)) new_e.setAttribute("num", num);

    params.addElement(new_e);
    }

  /**
   * Method to set user user group parameters
   *
   * @param usergroups a string array containing user groups
   */
  public void setUserGroups(String[] usergroups)
    {
    if (usergroups == null) return;

    // Cycle through the elements
    for (String usergroup : usergroups)
      {
      Element new_e  = new Element("sec-" + usergroup);
      Element new_e2 = new Element("user-group");
      new_e.setString("OK");
      new_e2.setString(usergroup);

      params.addElement(new_e);
      params.addElement(new_e2);
      }
    }

  /**
   * Method to add a form to the document
   *
   * @param af an ApplicationForm object
   */
  public void addForm(ApplicationForm af)
    {
    if (af == null) return;
    if (af.getFormElement() == null) return; 

    doc_e.addElement(af.getFormElement());
    }
  }
