package org.elroro.web.forms;

import electric.xml.Element;
import electric.xml.Elements;

import java.util.HashMap;

import org.apache.commons.lang.text.StrSubstitutor;
import org.elroro.util.ArrayUtils;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractResourceContext;

/**
 * This class provides a basic form processor implementation
 * including methods to read answers, add global elements and
 * create a string substitutor lookup.
 */

public abstract class AbstractProcessor implements FormProcessor
  {
    protected static final String keyLookupElementName = "form-key-attribute";
    protected static final String defaultKeyAttribute = "key";

    /**
     * The questions enclosed in the form element
     */
    private Element[] questions;

    protected Element[] getQuestions()
    {
        return questions;
    }

    /**
     * This method allows Subclasses to implement initial parsing
     * of any configuration elements.
     *
     */
    protected void init(FormConfig config)
    { }

    public void process(AbstractResourceContext rc, Element processorConfig, FormConfig config)
    {
        init(config);
        questions = config.getQuestionElements();
        //null questions means nothing to process.
        if(questions == null||questions.length == 0)
        {
            return;
        }
 
        doProcess(rc, processorConfig, config);
    }

    /**
     * This method allows Subclasses to implement their own form processor
     */
    protected abstract void doProcess(AbstractResourceContext rc, Element processorConfig, FormConfig config);

    /**
     * This method determines if the form processing should continue to the next
     * form processor in the chain.  By default this method will return true and
     * the form processing chain will continue to the next method.
     *
     * @return true to continue the processing chain
     */
    public boolean continueProcess(){ return true; }

    /**
     * This method gets the answer values of a question element.
     */
    protected String[] getAnswer(Element question, FormConfig config)
    {
        Elements result = question.getElements(config.getAnswerKey());
        if(result == null) return new String[0];
        String[] answers = new String[result.size()];
        for(int x = 0; x < answers.length; x++) answers[x] = result.next().getString();
        return answers;
    }

    /**
     * Gets the answers by an 'alias'. Otherwise known as the name of the question
     */
    protected String[] getAnswer(String alias, FormConfig config)
    {
        if(StringUtil.isEmpty(alias)) return null;
        for(Element question: getQuestions())
        {
            String next = question.getAttribute(config.getAliasKey());
            if(alias.equals(next)) return getAnswer(question, config);
        }
        return null;
    }

    /**
     * This method adds an element with the given name and value to the global
     * config element.  If an element with that name already exists, its value
     * is replaced.
     *
     * @param resourceContext the resource context
     * @param name the name of the element
     * @param value the value of the element
     * @param config the form configuration
     * @return the added or updated element
     */
    protected Element addGlobalElement(AbstractResourceContext resourceContext, String name, String value, FormConfig config)
      {
      
      	Element element = config.getGlobalElement().getElement( name );
			if(element == null)
				{
				element = new Element( name );
				config.getGlobalElement().addElement( element );
				}
			else
				{
				Log.debug( "AbstractProcessor.addGlobalElement() : replacing existing global" );
				}
			
			element.setString( value );
	    return element;

      }

    /**
     * This method adds a global element whose name is looked up in the configuration by key
     */
    protected Element addGlobalElement(AbstractResourceContext resourceContext, String key, String _default, String value, FormConfig config)
    {
        return addGlobalElement(resourceContext, config.getConfigValue(key, _default), value, config);
    }

    /**
     * This method adds a global element with an integer value
     */
    protected Element addGlobalElement(AbstractResourceContext resourceContext, String key, String _default, int value, FormConfig config)
    {
        return addGlobalElement(resourceContext, key, _default, Integer.toString(value), config);
    }

    
    /**
     * Creates a substitutor mapping each question's id, and its alias if set,
     * to the comma separated answers of the question.
     *
     */
    protected StrSubstitutor generateSubstitor(FormConfig config)
      {
		HashMap<String, String> replacements = new HashMap<String, String>();
		for(Element question: getQuestions())
		  {
			String id = question.getAttribute(config.getIdKey());
			if(!StringUtil.isEmpty(id))
			{
				String answer = ArrayUtils.commaString(getAnswer(question, config));
	            replacements.put(id, answer);
	            String name = question.getAttribute(config.getAliasKey());
	            if(!StringUtil.isEmpty(name)) replacements.put(name, answer);
	        }
        }
        return new StrSubstitutor(new FormsLookup(replacements));
    }

   }
