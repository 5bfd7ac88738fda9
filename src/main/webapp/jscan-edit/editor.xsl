<?xml version="1.0" encoding="iso-8859-1"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/doc">
    <xsl:variable name="post" select="*[name() = current()/params/page-post]"/>
    <div class="editor">
      <h1><xsl:value-of select="$post/@title"/></h1>
      <xsl:copy-of select="$post/page-class/*"/>
    </div>
  </xsl:template>
</xsl:stylesheet>
