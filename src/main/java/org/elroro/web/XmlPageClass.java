package org.elroro.web;

/**
 * This interface can be implemented by a page class to pass the resource page XML
 * to the Web page from the PageClass call.
 */

public interface XmlPageClass
  {
    /**
     * Method to set a flag that the transformation should be skipped and send the
     * XML document directly through to the browser.
     */
    public void skipTransform();

    /**
     * Method to get the completed ResourceContext for the page processed.
     *
     * @return the AbstractResourceContext object
     */
    public AbstractResourceContext getCompleteResourceContext();
  }
