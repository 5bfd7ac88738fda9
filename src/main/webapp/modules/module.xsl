<?xml version="1.0" encoding="iso-8859-1"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/doc">
    <div class="module">
      <xsl:copy-of select="*[name() = current()/params/page-post]/page-class/module"/>
    </div>
  </xsl:template>
</xsl:stylesheet>
