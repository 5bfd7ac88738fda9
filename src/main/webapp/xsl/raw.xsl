<?xml version="1.0" encoding="iso-8859-1"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/doc">
    <headings><xsl:for-each select="*/heading"><h><xsl:value-of select="."/></h></xsl:for-each></headings>
  </xsl:template>
</xsl:stylesheet>
