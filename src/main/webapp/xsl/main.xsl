<?xml version="1.0" encoding="iso-8859-1"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/doc">
    <xsl:variable name="post" select="params/page-post"/>
    <div class="content">
      <xsl:for-each select="*[name() = $post]">
        <h1><xsl:value-of select="heading"/></h1>
        <xsl:for-each select="para"><p><xsl:value-of select="."/></p></xsl:for-each>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
