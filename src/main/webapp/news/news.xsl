<?xml version="1.0" encoding="iso-8859-1"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="xsl/inc/para.xsl"/>
  <xsl:template match="/doc">
    <xsl:variable name="post" select="params/page-post"/>
    <div class="news">
      <xsl:for-each select="*[name() = $post]">
        <h1><xsl:value-of select="heading"/></h1>
        <xsl:apply-templates select="para"/>
        <xsl:for-each select="doc | heading[position() &gt; 1]">
          <div class="included"><xsl:value-of select="page-0/heading | self::heading"/></div>
        </xsl:for-each>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
