<?xml version="1.0" encoding="iso-8859-1"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/doc">
    <xsl:variable name="post" select="*[name() = current()/params/page-post]"/>
    <div class="journal">
      <h1><xsl:value-of select="$post/@title"/></h1>
      <xsl:for-each select="$post/page-class/*">
        <p class="count"><xsl:value-of select="@count"/> article(s)</p>
        <xsl:for-each select=".//article">
          <div class="article">
            <h2><xsl:value-of select="title"/></h2>
            <p><xsl:value-of select="authors"/>. <xsl:value-of select="journal"/>. <xsl:value-of select="citation"/></p>
          </div>
        </xsl:for-each>
        <xsl:for-each select="summary | commentary"><p class="{name()}"><xsl:value-of select="."/></p></xsl:for-each>
        <xsl:for-each select="see-others/other"><p class="see-other"><xsl:value-of select="title"/></p></xsl:for-each>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
