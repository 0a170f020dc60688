<?xml version="1.0" encoding="UTF-8"?>
<!-- A process for the stand-in server: the text of its input in upper case. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/">
        <Upper><xsl:value-of select="translate(normalize-space(.), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')"/></Upper>
    </xsl:template>
</xsl:stylesheet>
