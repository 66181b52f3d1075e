<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shared part of the excel report pages; every page imports it. A page writes the workbook that
  in.co.torlevia.util.XMLtoExcelTransformer turns into an .xls file:
  <workbook><sheet name="..."><row><cell>text</cell><cell type="number">1</cell></row></sheet></workbook>
  Template "sheet" writes one sheet: a header row with the child element names of the rows, then one
  row per element, every child value in a cell.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" indent="no"/>

	<xsl:param name="lang" select="''"/>

	<xsl:key name="cells" match="*" use="concat(name(..), '|', name())"/>

	<xsl:template name="sheet">
		<xsl:param name="name"/>
		<xsl:param name="rows"/>
		<xsl:param name="cols" select="$rows[1]/* | $rows/*[generate-id() = generate-id(key('cells', concat(name(..), '|', name()))[1])]"/>
		<sheet name="{$name}">
			<row>
				<xsl:for-each select="$cols">
					<cell><xsl:value-of select="name()"/></cell>
				</xsl:for-each>
			</row>
			<xsl:for-each select="$rows">
				<xsl:variable name="row" select="."/>
				<row>
					<xsl:for-each select="$cols">
						<xsl:call-template name="cell">
							<xsl:with-param name="v" select="$row/*[name() = name(current())]"/>
						</xsl:call-template>
					</xsl:for-each>
				</row>
			</xsl:for-each>
		</sheet>
	</xsl:template>

	<!-- A sheet of name / value rows. -->
	<xsl:template name="record-sheet">
		<xsl:param name="name"/>
		<xsl:param name="fields"/>
		<sheet name="{$name}">
			<xsl:for-each select="$fields">
				<row>
					<cell><xsl:value-of select="name()"/></cell>
					<xsl:call-template name="cell">
						<xsl:with-param name="v" select="."/>
					</xsl:call-template>
				</row>
			</xsl:for-each>
		</sheet>
	</xsl:template>

	<!-- One cell: a number when the value reads as one; an element with children, or two elements of
	     one name (as a join gives), give their values joined by ", "; text is cut to the 32767
	     characters a cell can hold. -->
	<xsl:template name="cell">
		<xsl:param name="v"/>
		<xsl:variable name="text">
			<xsl:for-each select="$v">
				<xsl:if test="position() > 1">, </xsl:if>
				<xsl:choose>
					<xsl:when test="*">
						<xsl:for-each select="*">
							<xsl:if test="position() > 1">, </xsl:if>
							<xsl:value-of select="normalize-space(.)"/>
						</xsl:for-each>
					</xsl:when>
					<xsl:otherwise>
						<xsl:value-of select="."/>
					</xsl:otherwise>
				</xsl:choose>
			</xsl:for-each>
		</xsl:variable>
		<xsl:choose>
			<xsl:when test="normalize-space($text) != '' and string(number($text)) != 'NaN'">
				<cell type="number"><xsl:value-of select="normalize-space($text)"/></cell>
			</xsl:when>
			<xsl:otherwise>
				<cell><xsl:value-of select="substring($text, 1, 32767)"/></cell>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
