<?xml version="1.0" encoding="iso-8859-1"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/doc">
    <xsl:variable name="post" select="params/page-post"/>
    <div class="secure">
      <h1><xsl:value-of select="*[name() = $post]/heading"/></h1>
      <xsl:if test="params/reason"><p class="reason"><xsl:value-of select="params/reason"/></p></xsl:if>
      <xsl:if test="params/user-id"><p class="user"><xsl:value-of select="params/user-id"/></p></xsl:if>
      <xsl:for-each select="params/user-group"><p class="group"><xsl:value-of select="."/></p></xsl:for-each>
      <xsl:for-each select="*[name() = $post]/login-form">
        <form method="post" action="secure">
          <input type="hidden" name="page" value="login"/>
          <input type="hidden" name="login-type" value="form"/>
          <input type="hidden" name="pgid" value="{@pgid}"/>
          <input type="text" name="user"/>
          <input type="password" name="pass"/>
          <input type="submit" value="Log in"/>
        </form>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
