package org.elroro.web.forms;

import electric.xml.Element;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.elroro.util.ArrayUtils;
import org.elroro.util.IOUtils;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.elroro.web.AbstractResourceContext;
import org.elroro.web.Parameters;

/**
 * <p>
 * This class checks for valid captcha .  You must configure the application for a valid captcha as well as
 * the form for captcha valid checking.
 * For a form configure as an xml-process without fields:
 *  <pre>
 * &lt;xml-process path="/audio/form/login_form.xml" id="form-test-captcha"&gt;
 *      &lt;validation&gt;
 *          &lt;form-processors&gt;
 *             &lt;processor class-name='org.elroro.web.forms.CaptchaProcessor'/&gt;
 *          &lt;/form-processors&gt;
 *    &lt;/validation&gt;
 *   &lt;/xml-process&gt;
 *  </pre>
 *
 *   In the app.xml file add the following for captcha support:
 *
 *  <pre>
 *    &lt;config-elements&gt;
      ...
 *     &lt;captcha-key&gt;YOUR_CAPTCHA_PRIVATE_KEY&lt;/captcha-key&gt;
      ...
 *	  &lt;/config-elements&gt;
 *  </pre>
 *
 *
 * </p>
 *
 */

public class CaptchaProcessor extends AbstractNotificationProcessor
  {
    private String answer;
    private String challenge;

    private static final String verifyUrl
            = "https://api-verify.recaptcha.net/verify";

    @Override
    protected void init(FormConfig config)
    {
        super.init(config);
        answer = config.getConfigValue("captcha-answer-key", "recaptcha_response_field");
        challenge = config.getConfigValue("captcha-challenge-key", "recaptcha_challenge_field");
    }

    /**
     * @param rc, the Resource context, see {@link AbstractResourceContext}
     * @param pcfg, processor configuration configured in {@link FormConfig}
     * @param config
     */
    @Override
    protected void doProcess(AbstractResourceContext rc, Element pcfg, FormConfig config)
    {
        String key = rc.getApplicationContext().getConfigValue("captcha-key");

        String ip = rc.getParameter(Parameters.USER_IP);
        if(!verify(getAnswer(answer, config), getAnswer(challenge, config), key, ip)) fail();

        super.doProcess(rc, pcfg, config);
    }

    /**
     * This private method does the actual check of the configured captcha
     *
     * @param answers the captcha answers
     * @param challenges the captcha challenges
     * @param key the captcha private key
     * @param ip the user's ip address
     * @return true if the captcha was verified, otherwise false
     */
    private boolean verify(String[] answers, String[] challenges, String key, String ip)
    {
        if(StringUtil.isEmpty(key)) return false;
        //fail on answers or challenge coming in as arrays.
        if(ArrayUtils.isEmpty(answers)||answers.length > 1) return false;
        if(ArrayUtils.isEmpty(challenges)||challenges.length > 1) return false;
        try
          {
          String params = "privatekey=" + URLEncoder.encode(key, "UTF8") +
                        "&remoteip=" + URLEncoder.encode(ip, "UTF8") +
                        "&challenge=" + URLEncoder.encode(challenges[0], "UTF8") +
                        "&response=" + URLEncoder.encode(answers[0], "UTF8");

          URL url = new URL(verifyUrl);
          URLConnection connection = url.openConnection();
          connection.setDoOutput(true);
          connection.setDoInput(true);
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);
          IOUtils.write(connection.getOutputStream(), params);

          String result = IOUtils.read(connection.getInputStream());
          return result.startsWith("true");
          }
        catch (IOException ioe)
          {
          Log.exception("Unable to verify captcha", ioe);
          return false;
          }
    }
  }
