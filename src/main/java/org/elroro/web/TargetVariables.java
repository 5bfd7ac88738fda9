package org.elroro.web;

import electric.xml.Attribute;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import javax.servlet.http.HttpServletRequest;

import org.elroro.util.ElectricUtil;
import org.elroro.util.Log;

/**
 * <p>Loads named variables from the page configuration of the resource document and uses them
 * to replace text in targeted elements or attributes of the page template.</p>
 *
 * <p>Variables are read from <b>var</b> elements with a <b>key</b> attribute. An optional <b>type</b>
 * attribute of <b>elementXpath</b> or <b>attributeXpath</b> reads the value from the resource document
 * by the XPath in the element text; otherwise the element text itself is the value.</p>
 *
 * <p>Targets are read from the <b>var-refs</b> config element of the application. Each child has a
 * <b>key</b>, an optional <b>default</b> value and an XPath as its text; its <b>type</b> defaults to
 * <b>attributeXpath</b>.</p>
 *
 * <pre>
 *    &lt;var-refs&gt;
 *      &lt;var-ref key="footer-cs-email" type="attributeXpath"&gt;//page/footer/item[2]/div/@title&lt;/var-ref&gt;
 *    &lt;/var-refs&gt;
 * </pre>
 */ 
public class TargetVariables  implements PageClassCall
  {
  public static enum Type
    {
    elementXpath, attributeXpath, _static
    } 

  private String[][] variables  = new String[0][2];
  private AbstractResourceContext rc;


  public void setApplicationContext(AbstractApplicationContext appCtx)
    {
    }

  public void setResourceContext(AbstractResourceContext resCtx)
    {
    this.rc = resCtx;
    }

  public Element doTargetVariables( HttpServletRequest request, Element post_e )
    {
    loadVariables(rc.getResourceDocument());
    replaceVariables(rc.getApplicationContext().getConfigElement("var-refs"), rc.getTemplate());
    return null;
    }


  /**
   *  Method to load the variables from the page configuration
   */
  public void loadVariables(ResourceDocument resourceDocument)
    {
    Element[] vars = ElectricUtil.getAllElementsNamed(resourceDocument.getPost(), "var");
    if (vars == null || vars.length == 0) return;
    Log.console("TargetVariables.loadVariables() : loading " + vars.length + " variable(s)");
    
    
    variables = new String[vars.length][2];
    
    for (int x = 0; x < vars.length; x++)
      {
      Element next = vars[x];
      variables[x][0] = next.getAttribute("key");
      variables[x][1] = processVariable(next, resourceDocument);
      Log.console("TargetVariables.loadVariables() : key [" + variables[x][0] + "] value [" + variables[x][1] + "]");
      }
    }

  /**
   *  Method to replace the text of specific targets with variable values
   */
  public void replaceVariables(Element ref, Element page)
    {
    if (ref == null || page == null) return;

    for (Elements refs = ref.getElements(); refs.hasMoreElements();)
    	{
    	Element  next = refs.next();    
      String   key     = next.getAttribute("key");
      String defaultValue = next.getAttribute("default");
      String   xpathString  = next.getString(); 
      Type type     = processType(next, Type.attributeXpath);
      completeReplacement(key, defaultValue, xpathString, page, type);
    	}
    }

  public void completeReplacement(String key, String replacement, String xpathStr, Element page, Type type)
    {
    if (page == null) return;

    // Determine if there is a value
    for (String[] next : variables) if (next[0].equals(key)) replacement = next[1];

    // Get the target
    try
      {
      XPath  xpath   = new XPath(xpathStr);
      
      switch (type)
      {
      case elementXpath:
	      Element element = page.getElement(xpath);
	      if (element != null) element.setText(replacement);
	      break;
      case attributeXpath: 
	      Attribute att = page.getAttributeObject(xpath);
	      if (att != null) att.setNodeValue(replacement);
	      break;
      default:
	      break;
      }
      }
    catch (Exception e) { Log.exception("Unable to process replacement", e); }
    }

  private String processVariable(Element var, ResourceDocument resourceDocument)
    {
    if (var == null) return null;
    Type type = processType(var, Type._static);
    Element root = resourceDocument.getRoot();
    try
    {
    switch (type)
    	{
    	case elementXpath:
    					return root.getElement(new XPath(var.getString())).getString();
    	case attributeXpath:
		    			return root.getAttributeValue(new XPath(var.getString()));
    	case _static:
      default:
    				return var.getString();
    	}
    }catch (Exception e)
      {
      Log.exception("Unable to process variable", e);
      return null;
      }
    	
    }

  private Type processType(Element lookup, Type _default) {
	try
	{return Type.valueOf( lookup.getAttribute("type"));}
	catch( Exception e )
	{return _default;}
	}
  }
