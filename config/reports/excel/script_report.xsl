<?xml version="1.0" encoding="UTF-8"?>
<!-- Script report as a workbook (DBReports scriptReport, type=excel; offline excel script reports).
     Input: as html/script_report.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<workbook>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Script'"/>
				<xsl:with-param name="rows" select="result/summary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Steps'"/>
				<xsl:with-param name="rows" select="result/steps/step"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Test cases'"/>
				<xsl:with-param name="rows" select="result/testCaseSummaries/testCaseSummary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Suite'"/>
				<xsl:with-param name="rows" select="result/suiteInfo"/>
			</xsl:call-template>
		</workbook>
	</xsl:template>
</xsl:stylesheet>
