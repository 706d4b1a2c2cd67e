<?xml version="1.0" encoding="UTF-8"?>
<!-- DXIIImportAction: turns one document of a DX II (SmartFIX) Export.xml into a meta file (see
     XMLMetaDocument). Input: STACK with PROCESS/DOCUMENT (one) and ATTRIBUTES.
     DOCUMENT/@Class becomes the mask, each PAGE/@Path a document file, each element of the
     DOCUMENT with a Name attribute (FIELD Name="..." Value="..." or text) a key, and each
     ATTRIBUTES/KeyValuePair a key named after its Key without a leading "$". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes" encoding="UTF-8"/>
  <xsl:template match="/*">
    <metadocuments>
      <xsl:for-each select="*[local-name()='PROCESS']/*[local-name()='DOCUMENT']">
        <metadocument>
          <xsl:if test="@Class"><maskid><xsl:value-of select="@Class"/></maskid></xsl:if>
          <xsl:for-each select="*[local-name()='PAGE']">
            <docfile><xsl:value-of select="@Path"/></docfile>
          </xsl:for-each>
          <metadata>
            <key name="StackID"><xsl:value-of select="/*/@StackID"/></key>
            <xsl:for-each select="/*/*[local-name()='ATTRIBUTES']/*[@Key]">
              <key name="{translate(@Key, '$', '')}"><xsl:value-of select="@Value"/></key>
            </xsl:for-each>
            <xsl:for-each select="*[@Name]">
              <key name="{@Name}">
                <xsl:choose>
                  <xsl:when test="@Value"><xsl:value-of select="@Value"/></xsl:when>
                  <xsl:otherwise><xsl:value-of select="normalize-space(.)"/></xsl:otherwise>
                </xsl:choose>
              </key>
            </xsl:for-each>
          </metadata>
        </metadocument>
      </xsl:for-each>
    </metadocuments>
  </xsl:template>
</xsl:stylesheet>
