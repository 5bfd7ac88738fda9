/*
 * Binds an XML form definition to submitted request parameters and writes the answers back into
 * that same tree, as f-value children and as checked or selected attributes on choice options.
 * Each submitted value arrives as a child element of a parameter element, named after the field it
 * answers. processForm, setFieldValue and checkField each handle a field by the first input type
 * it declares, in the order of the types array, and flag required fields left unanswered with a
 * field-error attribute. mailForm, mailPage and logForm then read the f-value children, so they
 * report whatever the last processing call stored. formOK tells whether a constructor located the
 * form; the other methods use form_e and fields_e without checking them.
 */
package org.elroro.web;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.NodeReader;
import electric.xml.NodeWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.elroro.util.Log;
import org.elroro.util.MailUtil;
import org.elroro.util.StringUtil;
import org.elroro.web.impl.SimpleApplicationContext;

/**
 * Constructors that receive an Element keep that reference, so every processing call changes the
 * caller's tree in place.
 */
public class ApplicationForm {

   private SimpleApplicationContext appCtx = null;
   /**
    * Root of the form definition; its form-fields, form-email and form-log children drive
    * processing, mailing and logging.
    */
   private Element form_e = null;
   /**
    * Holds one child element per field, and each field's name is the parameter name looked up in
    * the submitted values.
    */
   private Element fields_e = null;

   /**
    * Becomes true only as the last step of a constructor's try block, so any failure before that
    * leaves it false.
    */
   private boolean formOK = false;

   /**
    * The array index is the case number in the switch statements below, so adding or reordering
    * entries also means changing those cases.
    */
   static final String[] types = {"text", "textarea", "radios", "select", "checkboxes"};
   static final int maxTypes = types.length;
   /**
    * Pads date parts to two digits for the log timestamp, so 7 becomes "07".
    */
   private static final DecimalFormat fmt = new DecimalFormat("00");
 
   /**
    * Uses an already parsed form element. A null forme makes getElement throw, and the catch logs
    * it, leaving formOK false and fields_e null.
    */
   public ApplicationForm(SimpleApplicationContext ap, String dir, Element forme, String fieldsNode) {
      try {
         appCtx = ap;
         form_e = forme;
         fields_e = form_e.getElement("form-fields");
         formOK = true;
      }
      catch (Exception exp) {
         Log.exception("ApplicationForm 1 init error", exp);
      }
   }

   /**
    * Loads dir + "/" + formFile and picks the root child named formNode. A missing file is only
    * noted on the console and leaves formOK false.
    */
   public ApplicationForm(SimpleApplicationContext ap, String dir, String formFile, String formNode) {
      try {
         appCtx = ap;
         String fname = dir + "/" + formFile;
         Log.console("ApplicationFormFile: " + fname);          
         File f = new File(fname);
         if (f.exists()) {
            Document doc = new Document();

            // The reader is closed in the finally block, so it is released even when parsing
            // throws.
            NodeReader nr = new NodeReader(new FileReader(fname));
            try {
               doc.read(nr);
            } finally {
               nr.close();
            }

            Element doc_e = doc.getRoot();
            // If formNode is absent, the getElement call on the next line fails, and the catch
            // leaves formOK false.
            form_e = doc_e.getElement(formNode);
            fields_e = form_e.getElement("form-fields");
            formOK = true;
         }
      }
      catch (Exception exp) {
         Log.exception("ApplicationForm 2 init error: ", exp);
      }
   }

   /**
    * Has no try block, so a null fe throws straight to the caller instead of leaving formOK false.
    */
   public ApplicationForm(SimpleApplicationContext ap, Element fe) {
         appCtx = ap;
         form_e = fe;
         fields_e = form_e.getElement("form-fields");
         formOK = true;
   } 


   /**
    * Parses fname exactly as given, without a directory prefix. As in the other file constructor,
    * a missing file leaves formOK false without throwing.
    */
   public ApplicationForm(SimpleApplicationContext ap, String fname) {
      try {
         appCtx = ap;
         Log.console("ApplicationFormFile: " + fname);          
         File f = new File(fname);
         if (f.exists()) {
            Document doc = new Document();
            NodeReader nr = new NodeReader(new FileReader(f));
            try {
               doc.read(nr);
            } finally {
               nr.close();
            }

            Element doc_e = doc.getRoot();
            form_e = doc_e.getRoot();
            fields_e = form_e.getElement("form-fields");
            formOK = true;
         }
      }
      catch (Exception exp) {
         Log.exception("ApplicationForm 4 init error: ", exp);
      }
   }

   public Element getFormElement() {
      return form_e;
   }

   public boolean formOK() {
      return formOK;
   }

   /**
    * Runs processField on every child of form-fields and returns how many required fields were
    * left unanswered. The form is marked with form-error only when that count is above zero, so an
    * earlier form-error attribute stays when the count is zero.
    */
   public int processForm(Element params_e, Element new_e) {
  
      int errCnt = 0;
      try {
			Elements es = fields_e.getElements();
			Element e = null;
			while ((e = es.next()) != null) {
            Log.debug("processing: FIELD: " + e.getName());
            // processField returns true only for a required field that got no usable answer.
            if (processField(params_e, new_e, e))
               errCnt++;
         }
         if (errCnt > 0)
            form_e.setAttribute("form-error", String.valueOf(errCnt));

      }
      catch (Exception exp) {
         Log.exception("processForm exp", exp);
      }
      return errCnt;
   }

   /**
    * Same as the variant above, but only for the fields whose names are the text of the given
    * elements. If a name has no matching field, processField throws, and the catch ends the loop,
    * returning the partial count without setting form-error.
    */
   public int processForm(Element params_e, Element new_e, Elements es) {

      int errCnt = 0;
      try {

         Element e = null;
			while ((e = es.next()) != null) {
            
            Element field_e = fields_e.getElement(e.getString());
            if (processField(params_e, new_e, field_e))
               errCnt++;
         }
         if (errCnt > 0)
            form_e.setAttribute("form-error", String.valueOf(errCnt));

      }
      catch (Exception exp) {
         Log.exception("processForm exp", exp);
      }
      return errCnt;
   }


   /**
    * Processes only the fields whose names are in the array. A name with no matching field ends
    * the loop through the catch, just as in the Elements variant.
    */
   public int processForm(Element params_e, String[] es) {

      int errCnt = 0;
      Element new_e = null;
      try {

         for (int i=0; i < es.length; i++) {
            
            Element field_e = fields_e.getElement(es[i]);
            if (processField(params_e, new_e, field_e))
               errCnt++;
         }
         if (errCnt > 0)
            form_e.setAttribute("form-error", String.valueOf(errCnt));

      }
      catch (Exception exp) {
         Log.exception("processForm exp", exp);
      }
      return errCnt;
   }

   /**
    * Fills one field from the submitted parameters and reports whether it is required but
    * unanswered. Only the first type child found, in the order of the types array, is handled. An
    * exception inside a type case skips the break below the switch, so the loop goes on to try the
    * later types.
    */
   private boolean processField(Element params_e, Element new_e, Element field_e) {

      Vector ans = new Vector();
      StringBuffer sb = new StringBuffer();
      int ckCnt = 0;

      String fieldName = field_e.getName();
      boolean rtn = false;
      boolean req = false;

      // Any req attribute makes the field required, whatever its value.
      if (field_e.getAttribute("req") != null)
         req = true;

      // Collects every non-empty submitted value for this field. A blank submission therefore
      // counts as no answer.
      Elements es = params_e.getElements(fieldName);
      Element e = null;
      while ((e = es.next()) != null) {
         String v = e.getString();
         if (v != null && v.length() > 0)
            ans.add(v);
      }              

      Log.debug("FIELD: " + fieldName);

      // Type children are looked up in array order, so a field holding both text and select is
      // handled as text.
      for (int i=0; (i < maxTypes); i++) {
         try {
            String value = null;
            Element ft_e = field_e.getElement(types[i]);
            if (ft_e != null) {
               boolean anyChecked = false;
               Log.debug("FIELD TYPE: " + types[i]);
               switch (i) {
                  // Only the first submitted value is used, and a missing answer clears f-value to
                  // an empty string.
                  case 0: // text
                     if (ans.size() > 0) {
                        value = (String)ans.elementAt(0);
                        anyChecked = true;
                     }
                     else
                        value = "";

                     if (req && !anyChecked)
                        rtn = true;

                     field_e.setString("f-value", value);
                     break;
                  // f-value is only updated when an answer exists. The textarea child is
                  // overwritten either with the submitted text or with a single space.
                  case 1: // textarea
                     if (ans.size() > 0) {
                      
                       value = (String)ans.elementAt(0);
                       sb.append(value);
                       int z = 0;
                       while ((z = sb.indexOf("\n")) != -1)
                          sb.replace(z, z+1, " ");
                        anyChecked = true;
                        field_e.setString("f-value", value);
                     }
                     else
                        value = " ";

                     if (req && !anyChecked)
                        rtn = true;
                     field_e.setString("textarea", value);
                     break;
                  // Options are matched by their value attribute against all submitted values.
                  // Matches get checked, all others lose it, so an earlier selection is cleared.
                  case 2: // radios

                     es = ft_e.getElements("radio");
                     while ((e = es.next()) != null) {
                        String ov = e.getAttribute("value");
                        if (ov != null && ans.contains(ov)) {
                           e.setAttribute("checked", "checked");
                           anyChecked = true;
                           if (ckCnt > 0)
                              sb.append(",");
                           sb.append(ov);
                           ckCnt++;
                        }
                        else
                           e.removeAttribute("checked");
                     }
                     // f-value is written only when at least one option matched, so with no match
                     // any earlier f-value is kept.
                     if (sb.length() > 0) {
                        field_e.setString("f-value", sb.toString());
                     }
                     if (req && !anyChecked)
                        rtn = true;
                     break;
                  // Works like radios, but with option elements and the selected attribute.
                  case 3: // select
                     es = ft_e.getElements("option");
                     while ((e = es.next()) != null) {
                       
                        String ov = e.getAttribute("value");
                        if (ov != null && ans.contains(ov)) {
                           e.setAttribute("selected", "selected");
                           anyChecked = true;
                           if (ckCnt > 0)
                              sb.append(",");
                           sb.append(ov);
                           ckCnt++;
                        }
                        else
                           e.removeAttribute("selected");
                     }
                     if (sb.length() > 0) {
                        field_e.setString("f-value", sb.toString());
                     }
                     if (req && !anyChecked)
                        rtn = true;
                     break;
                  // For options a, b and c with submitted values a and c, a and c are checked, b
                  // is unchecked and f-value becomes "a,c".
                  case 4: // checkboxes
                     es = ft_e.getElements("checkbox");
                     while ((e = es.next()) != null) {
                        String ov = e.getAttribute("value");
                        if (ov != null && ans.contains(ov)) {
                           e.setAttribute("checked", "checked");
                           anyChecked = true;
                           if (ckCnt > 0)
                              sb.append(",");
                           sb.append(ov);
                           ckCnt++;
                        }
                        else
                           e.removeAttribute("checked");
                     }
                     if (sb.length() > 0) {
                        field_e.setString("f-value", sb.toString());
                     }
                     if (req && !anyChecked)
                        rtn = true;
                     break;
               }
               break;
            }
         }    
         catch (Exception exp) {
            Log.exception("processField", exp);
         }
      }
      // Sets field-error on a required field with no answer. In every other case the result is
      // forced to false, and an existing field-error is not removed.
      if (req && rtn)
         field_e.setAttribute("field-error", "no-answer");
      else
         rtn = false;
      
      return rtn;
   }

   /**
    * Returns whatever the lookup gives for the name, without checking it.
    */
   public Element getField(String nodeName) {
      return fields_e.getElement(nodeName);
   }

   /**
    * Returns null when the field cannot be found, because the failing call is caught and logged.
    */
   public String getFieldValue(String nodeName) {
      try {
         Element f = fields_e.getElement(nodeName);
         return f.getString("f-value");         
      }
      catch (Exception exp) {
         Log.exception("getFieldValue", exp);
      }
      return null;
   }

   /**
    * Stores a programmatic answer as if it had been submitted. The value is one comma-separated
    * string, and nodeName must name an existing field, because the lookup and first setString are
    * outside any try. Returns true only for a required field with an empty answer. The answer
    * marked there is no-answer.
    */
   public boolean setFieldValue(String nodeName, String nodevalue) {
      Element field_e = fields_e.getElement(nodeName);
      // This raw value stays as f-value for choice types when none of their options match it.
      field_e.setString("f-value", nodevalue);

      Elements es = null;
      Element e = null;
      Vector ans = new Vector();
      StringBuffer sb = new StringBuffer();
      int ckCnt = 0;
      boolean rtn = false;
      boolean req = false;

      if (field_e.getAttribute("req") != null)
         req = true;

         // split the comma separated value list
         int p1 = 0, p2 = 0;
         // Splits on every comma, keeping empty pieces: "a,,c" gives "a", "" and "c", and "x"
         // gives just "x".
         while ((p2 = nodevalue.indexOf(",", p1)) != -1) {
            String v = nodevalue.substring(p1, p2);
            ans.add(v);
            p1 = p2+1;
         }
         ans.add(nodevalue.substring(p1));

         for (int i=0; (i < maxTypes); i++) {
            try {
               String value = null;
               Element ft_e = field_e.getElement(types[i]);
               if (ft_e != null) {
                  boolean anyChecked = false;
                  switch (i) {
                     case 0: // text
                        // Text and textarea take the whole string, commas included, not the split
                        // pieces.
                        if (nodevalue.length() > 0) {
                           value = nodevalue;
                           anyChecked = true;
                        }
                        else
                           value = "";

                        if (req && !anyChecked)
                           rtn = true;

                        field_e.setString("f-value", value);
                        break;
                     case 1: // textarea
                        if (nodevalue.length() > 0) {
                           value = nodevalue;
                           sb.append(value);
                           int z = 0;
                           while ((z = sb.indexOf("\n")) != -1)
                              sb.replace(z, z+1, " ");
                           anyChecked = true;
                           field_e.setString("f-value", value);
                        }
                        else
                           value = " ";

                        if (req && !anyChecked)
                           rtn = true;
                        field_e.setString("textarea", value);
                        break;
                     // Choice options are matched against the split pieces, so "a,c" checks both a
                     // and c.
                     case 2: // radios

                        es = ft_e.getElements("radio");
                        while ((e = es.next()) != null) {
                           String ov = e.getAttribute("value");
                           if (ov != null && ans.contains(ov)) {
                              e.setAttribute("checked", "checked");
                              anyChecked = true;
                              if (ckCnt > 0)
                                 sb.append(",");
                              sb.append(ov);
                              ckCnt++;
                           }
                           else
                              e.removeAttribute("checked");
                        }
                        if (sb.length() > 0) {
                           field_e.setString("f-value", sb.toString());
                        }
                        if (req && !anyChecked)
                           rtn = true;
                        break;
                     case 3: // select
                        es = ft_e.getElements("option");
                        while ((e = es.next()) != null) {
                           String ov = e.getAttribute("value");
                           if (ov != null && ans.contains(ov)) {
                              e.setAttribute("selected", "selected");
                              anyChecked = true;
                              if (ckCnt > 0)
                                 sb.append(",");
                              sb.append(ov);
                              ckCnt++;
                           }
                           else
                              e.removeAttribute("selected");
                        }
                        if (sb.length() > 0) {
                           field_e.setString("f-value", sb.toString());
                        }
                        if (req && !anyChecked)
                           rtn = true;
                        break;
                     case 4: // checkboxes
                        es = ft_e.getElements("checkbox");
                        while ((e = es.next()) != null) {
                           String ov = e.getAttribute("value");
                           // Console output lists each checkbox value and whether it matched.
                           Log.console("checkbox: " + ov);                           
                           if (ov != null && ans.contains(ov)) {
                              Log.console("checkbox: " + ov + "checked");
                              e.setAttribute("checked", "checked");
                              anyChecked = true;
                              if (ckCnt > 0)
                                 sb.append(",");
                              sb.append(ov);
                              ckCnt++;
                           }
                           else
                              e.removeAttribute("checked");
                        }
                        if (sb.length() > 0) {
                           field_e.setString("f-value", sb.toString());
                        }
                        if (req && !anyChecked)
                           rtn = true;
                        break;
                  }
                  break;
               }
            }    
            catch (Exception exp) {
               Log.exception("processField", exp);
            }
         }
         // Same final rule as processField: only a required, unanswered field is flagged and
         // returns true.
         if (req && rtn)
            field_e.setAttribute("field-error", "no-answer");
         else
            rtn = false;
      return rtn;
   }

   /**
    * Returns the field after the named one in document order, or null when the name is not found.
    */
   public Element getNextField(String nodeName) {
      Element e = fields_e.getElement(nodeName);
      if (e != null)
         return (Element) e.getNextSiblingChild();
      return null;
   }

   public Elements getFields() {
      return fields_e.getElements();
   }

   /**
    * Grades one field against the options marked with a ca attribute. Returns -1 when unanswered,
    * 1 when answered and correct, and 0 when answered but wrong. Text and textarea never set
    * fcorrect, so an answered text field yields 0. Options are renamed to mark selected and
    * correct ones, so a later call looking for radio or checkbox children will not find the
    * renamed elements.
    */
   public int checkField(Element params_e, Element field_e) {

      int rtn = -1;
      Vector ans = new Vector();
      StringBuffer sb = new StringBuffer();
      int ansCnt = 0, anscorCnt = 0, corCnt = 0;

      boolean frequired = false;
      boolean fanswered = false;
      boolean fcorrect = false;
      boolean fselected = false;
      String fieldName = field_e.getName();

      if (field_e.getAttribute("req") != null)
         frequired = true;

      Log.console("ANS FOR: " + fieldName);

      // As in processField, empty submitted values are dropped before grading.
      Elements es = params_e.getElements(fieldName);
      Element e = null;
      while ((e = es.next()) != null) {
         String v = e.getString();
         if (v != null && v.length() > 0)
            ans.add(v);
      }

      String value = null;

      for (int i=0; (i < maxTypes); i++) {
         try {
            Element ft_e = field_e.getElement(types[i]);
            if (ft_e != null) {
               switch (i) {
                  case 0: // text
                     if (ans.size() > 0) {
                        value = (String)ans.elementAt(0);
                        fanswered = true;
                     }
                     else {
                        value = "";
                        fanswered = false;
                     }
                     
                     field_e.setString("f-value", value);
                     break;
                  case 1: // textarea
                     if (ans.size() > 0) {
                      
                       value = (String)ans.elementAt(0);
                       sb.append(value);
                       int z = 0;
                       while ((z = sb.indexOf("\n")) != -1)
                          sb.replace(z, z+1, " ");
                        fanswered = true;
                        field_e.setString("f-value", value);
                     }
                     else {
                        value = " ";
                        fanswered = false;
                     }
                     field_e.setString("textarea", value);
                     break;
                  // A radio field is correct when any selected radio carries ca. Unlike
                  // processField, unselected radios keep any checked attribute they had.
                  case 2: // radios

                     es = ft_e.getElements("radio");
                     while ((e = es.next()) != null) {
                        fselected = false;
                        String ov = e.getAttribute("value");
                        if (ov != null && ans.contains(ov)) {

                           fselected = true;
                           fanswered = true;
                           e.setAttribute("checked", "checked");
                           if (ansCnt > 0)
                              sb.append(",");
                           sb.append(ov);
                           ansCnt++;
                            // Appends "-selected", so the element name changes from radio to
                            // radio-selected. The ca test below can further make it
                            // radio-selected-correct.
                            e.setName(e.getName()+"-selected");
                        }
                        
                        if (e.getAttribute("ca") != null) {
                           e.setName(e.getName()+"-correct");
                           if (fselected)
                              fcorrect = true;
                        }
                     }
                     if (sb.length() > 0) {
                        field_e.setString("f-value", sb.toString());
                     }
                     break;
                  // Counts the correct options (corCnt), how many of those were picked (anscorCnt)
                  // and all picks (ansCnt). Option names are not changed here.
                  case 3: // select
                     es = ft_e.getElements("option");
                     while ((e = es.next()) != null) {
                       
                        fselected = false;
                        String ov = e.getAttribute("value");
                        if (ov != null && ans.contains(ov)) {
                           e.setAttribute("selected", "selected");
                           fanswered = true;

                           fselected = true;
                           if (ansCnt > 0)
                              sb.append(",");
                           sb.append(ov);
                           ansCnt++;
                        }
                        
                        if (e.getAttribute("ca") != null) {
                           corCnt++;
                           if (fselected)
                              anscorCnt++;
                              
                        }
                     }
                     
                     if (ansCnt > 0)
                        fanswered = true;
                     
                     // Correct only when every correct option was picked and nothing else. With
                     // correct options b and c, picking b and c gives 2, 2 and 2, which is
                     // correct. Picking b, c and d makes ansCnt 3, which is wrong. With no ca
                     // options and no pick, fcorrect is true, but fanswered is false, so the
                     // result is -1.
                     if (anscorCnt == corCnt && ansCnt == corCnt)
                        fcorrect = true;
                           
                     if (sb.length() > 0) {
                        field_e.setString("f-value", sb.toString());
                     }
                     break;
                  case 4: // checkboxes
                     // Same counting rule as select, and it also renames the elements, as for
                     // radios.
                     es = ft_e.getElements("checkbox");
                     while ((e = es.next()) != null) {
                        fselected = false;
                        String ov = e.getAttribute("value");
                        if (ov != null && ans.contains(ov)) {
                           fselected = true;
                           e.setAttribute("checked", "checked");
                           e.setName(e.getName()+"-selected");
                           if (ansCnt > 0)
                              sb.append(",");
                           sb.append(ov);
                           ansCnt++;
                        }
                        
                        if (e.getAttribute("ca") != null) {
                           corCnt++;
                           e.setName(e.getName()+"-correct");
                           if (fselected)
                              anscorCnt++;
                        }
                     }
                     
                     if (ansCnt > 0)
                        fanswered = true;
                     
                     if (anscorCnt == corCnt && ansCnt == corCnt)
                        fcorrect = true;
                     
                     if (sb.length() > 0) {
                        field_e.setString("f-value", sb.toString());
                     }
                     
                     break;
               }
               break;
            }
         }    
         catch (Exception exp) {
            Log.exception("processField", exp);
         }
      }
      
      // field-error is set only when the field is required. The correct attribute is set only on a
      // correct answer.
      if (!fanswered) {
         rtn = -1;
         if (frequired)
            field_e.setAttribute("field-error", "no-answer");
      }
      else if (fanswered && fcorrect) {
         rtn = 1;
         field_e.setAttribute("correct", "correct");
      }
      else 
         rtn = 0;
      
      return rtn;
   }


 /**
  * Returns the value of the first checked radio, or else of the first checked checkbox, in the
  * child of form_e named nodeName. Returns "0" when nothing is checked or the lookup fails,
  * because the catch leaves the default in place.
  */
 public String checkNode(String nodeName) {
      
      String rtn = "0";
      try {
         Elements es = null;
         Element field_e = form_e.getElement(nodeName);
         Element radio_e = field_e.getElement("radios");
         // Radios are preferred. Checkboxes are searched only when the field has no radios child.
         if (radio_e == null) {
            radio_e = field_e.getElement("checkboxes");
            es = radio_e.getElements("checkbox");
         }
         else 
            es = radio_e.getElements("radio");

         Element e = null;
         while ((e = es.next()) != null) {
            if (e.getAttribute("checked") != null) {
               rtn = e.getAttribute("value");
               break;
            }
         }         
      }
      catch (Exception exp) {
         Log.exception("checkNode", exp);
      }
      return rtn;
   }

   /**
    * Sends the form using the subject element from the form-email configuration.
    */
   public void mailForm() {
      mailForm(null);
   }

   /**
    * Mails the form to each to address listed in form-email. When subjectText is given, it becomes
    * both the subject and the first line of the body. Does nothing when the form has no form-email
    * element.
    */
   public void mailForm(String subjectText) {

      Element mail_e = form_e.getElement("form-email");
      if (mail_e == null)
         return;

      Log.console("mailForm BEGIN: " + subjectText);

      StringBuffer text;
      int cnt;
      Elements es;
      Element field_e;

      text = new StringBuffer();
      if (subjectText != null) {
         text.append(subjectText+"\n");
      }

      cnt = 0;
      es = mail_e.getElements("message");
      field_e = null;
      // Joins the text of all message elements with a blank line between each pair.
      while ((field_e = es.next()) != null) {

         if (cnt > 0)
            text.append("\n\n");

         text.append(field_e.getString());
         cnt++;
      }

      String mailMessage = text.toString();

      // When a mail-data element is present, appends a DATA section with one line per field, for
      // example FIELD 1:city="x", numbered from 1 in document order.
      if (mail_e.getElement("mail-data") != null) {
         text = new StringBuffer();
         Element fields_e = form_e.getElement("form-fields");
         es = fields_e.getElements();
         field_e = null;
         cnt = 0;
         while((field_e = es.next()) != null) {
            cnt++;
            text.append("FIELD "+String.valueOf(cnt)+":");
            text.append(field_e.getName());
            text.append("=\"");
            text.append(field_e.getString("f-value"));
            text.append("\"\n");
         }
         mailMessage += "\n\nDATA:\n\n"+text.toString();
      }

      String mailSubject = mail_e.getString("subject");

      // A given subjectText replaces the configured subject.
      if (subjectText != null) {
         mailSubject = subjectText;
      }

      try {
         es = mail_e.getElements("to");
         field_e = null;

         // One message is sent to each to element. A non-empty result from MailUtil is stored as
         // mail-error, so when several sends fail only the last result remains.
         while ((field_e = es.next()) != null) {
            String result = MailUtil.sendmail("mail/MailSession", 
                                              field_e.getString(), 
                                              mail_e.getString("from"), 
                                              mail_e.getString("reply-to"), 
                                              mailSubject, 
                                              mailMessage);
            if (!StringUtil.isEmpty(result))
               mail_e.setString("mail-error", result);
         }
      }
      catch (Exception exp) {
         Log.exception("General mail error", exp);
      }
   }

   /**
    * Builds and sends the mail in the same steps as mailForm(String). The only extra step is the
    * MAIL2 console line before sending.
    */
   public void mailPage(String subjectText) {

      Element mail_e = form_e.getElement("form-email");
      if (mail_e == null)
         return;

      Log.console("mailForm BEGIN: " + subjectText);

      StringBuffer text;
      int cnt;
      Elements es;
      Element field_e;

      text = new StringBuffer();
      if (subjectText != null) {
         text.append(subjectText+"\n");
      }

      cnt = 0;
      es = mail_e.getElements("message");
      field_e = null;
      while ((field_e = es.next()) != null) {

         if (cnt > 0)
            text.append("\n\n");

         text.append(field_e.getString());
         cnt++;
      }

      String mailMessage = text.toString();

      // Reports the f-value children, so the values come from the last processing or setFieldValue
      // call.
      if (mail_e.getElement("mail-data") != null) {
         text = new StringBuffer();
         Element fields_e = form_e.getElement("form-fields");
         es = fields_e.getElements();
         field_e = null;
         cnt = 0;
         while((field_e = es.next()) != null) {
            cnt++;
            text.append("FIELD "+String.valueOf(cnt)+":");
            text.append(field_e.getName());
            text.append("=\"");
            text.append(field_e.getString("f-value"));
            text.append("\"\n");
         }
         mailMessage += "\n\nDATA:\n\n"+text.toString();
      }

      String mailSubject = mail_e.getString("subject");

      
      if (subjectText != null) {
         mailSubject = subjectText;
      }
         
      Log.console("MAIL2: ");

      try {
         es = mail_e.getElements("to");
         field_e = null;
         // Each failed send overwrites mail-error, as in mailForm.
         while ((field_e = es.next()) != null) {
            String result = MailUtil.sendmail("mail/MailSession", 
                                              field_e.getString(), 
                                              mail_e.getString("from"), 
                                              mail_e.getString("reply-to"), 
                                              mailSubject, 
                                              mailMessage);
            if (!StringUtil.isEmpty(result))
               mail_e.setString("mail-error", result);
         }
      }
      catch (Exception exp) {
         Log.exception("General mail error", exp);
      }
   }

   /**
    * Logs the form without any extra text.
    */
   public void logForm() {
      logForm(null);
   }

   /**
    * Appends a form-data record to the file named by the form-log text, resolved under the
    * application web directory. The record holds an optional log-info note, a ts timestamp, and
    * one child per field carrying its f-value. Does nothing when the form has no form-log element.
    */
   public void logForm(String additionalText) {

      Element log_e = form_e.getElement("form-log");
      if (log_e != null) {

         Log.console("logForm BEGIN");

         Element new_e = new Element("form-data");
         if (additionalText != null)
            new_e.setString("log-info", additionalText);

         GregorianCalendar gc = new GregorianCalendar();
         // Builds "yyyy-MM-dd HH:mm:ss" in local time. Calendar months start at 0, so January is 0
         // + 1 and formats as "01".
         String dt = String.valueOf(gc.get(Calendar.YEAR))+"-"+fmt.format((gc.get(Calendar.MONTH)+1))+"-"+fmt.format(gc.get(Calendar.DAY_OF_MONTH))+" "+
                     fmt.format(gc.get(Calendar.HOUR_OF_DAY))+":"+fmt.format(gc.get(Calendar.MINUTE))+":"+fmt.format(gc.get(Calendar.SECOND));

         new_e.setAttribute("ts", dt);

         String logFile = appCtx.getAppWebDir()+"/"+log_e.getString();
         Element fields_e = form_e.getElement("form-fields");
         Elements es = fields_e.getElements();
         Element e = null;

         // Each record child takes the field's name and its current f-value as its text.
         while ((e=es.next()) != null) {
            Element nfield_e = new Element(e.getName());
            new_e.addElement(nfield_e);
            nfield_e.setString(e.getString("f-value"));
         }
         
         Log.console("logFile: " + logFile);

         try {
            // The writer is opened in append mode, so each call adds one more form-data element
            // after the earlier ones, with no common root element.
            FileWriter fw = new FileWriter(logFile, true);
            try {
               NodeWriter nw = new NodeWriter(fw, 0, true, 4, "\n");
               new_e.write(nw);
               nw.writeEOL();
               nw.flush();
            } finally {
               // The writer is closed in the finally block, even if writing fails.
               fw.close();
            }
         }
         catch (IOException exp) {
            Log.exception("log form error", exp);
            log_e.setString("log-error", exp.toString());
         }
      }
   }
}
