<?xml version="1.0" encoding="iso-8859-1"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/doc">
    <xsl:variable name="post" select="*[name() = current()/params/page-post]"/>
    <div class="forms">
      <h1><xsl:value-of select="$post/@title"/></h1>
      <xsl:if test="global/form-status"><p class="status"><xsl:value-of select="global/form-status"/></p></xsl:if>
      <xsl:for-each select="global/quiz"><p class="quiz"><xsl:value-of select="@correct"/>/<xsl:value-of select="@count"/></p></xsl:for-each>
      <form method="post" action="{global/post-url}">
        <xsl:for-each select="$post/question">
          <p class="question">
            <xsl:value-of select="label"/>
            <xsl:for-each select="quiz-answer"> (<xsl:value-of select="."/>)</xsl:for-each>
            <xsl:for-each select="option"> [<xsl:value-of select="@key"/><xsl:if test="@checked">*</xsl:if>]</xsl:for-each>
            <xsl:for-each select="answer"> = <xsl:value-of select="."/></xsl:for-each>
          </p>
        </xsl:for-each>
      </form>
    </div>
  </xsl:template>
</xsl:stylesheet>
