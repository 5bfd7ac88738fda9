<?xml version="1.0" encoding="iso-8859-1"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/doc">
    <xsl:variable name="post" select="*[name() = current()/params/page-post]"/>
    <div class="forms">
      <h1><xsl:value-of select="$post/@title"/></h1>
      <xsl:if test="global/form-status"><p class="status"><xsl:value-of select="global/form-status"/></p></xsl:if>
      <xsl:for-each select="global/quiz"><p class="quiz"><xsl:value-of select="@correct"/>/<xsl:value-of select="@count"/></p></xsl:for-each>
      <form method="post" action="{global/post-url}" accept-charset="UTF-8">
        <xsl:if test="$post/upload-config"><xsl:attribute name="enctype">multipart/form-data</xsl:attribute></xsl:if>
        <xsl:for-each select="$post/question">
          <p class="question">
            <xsl:value-of select="label"/>
            <xsl:for-each select="quiz-answer"> (<xsl:value-of select="."/>)</xsl:for-each>
            <xsl:for-each select="option">
              <label><input type="checkbox" name="{../@fid}" value="{@key}"><xsl:if test="@checked or ../answer = @key"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input><xsl:value-of select="."/></label>
            </xsl:for-each>
            <xsl:if test="not(option)">
              <input type="text" name="{@fid}" value="{answer}"><xsl:if test="$post/upload-config"><xsl:attribute name="type">file</xsl:attribute></xsl:if></input>
            </xsl:if>
          </p>
        </xsl:for-each>
        <input type="submit" value="Send"/>
      </form>
    </div>
  </xsl:template>
</xsl:stylesheet>
