<?xml version="1.0" encoding="UTF-8"?>
<!-- Suite report as a workbook (DBReports suiteReport, type=excel; offline excel suite report).
     Input: as html/suite_report.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<workbook>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Runs'"/>
				<xsl:with-param name="rows" select="suites/suite/suiteSummary"/>
				<xsl:with-param name="cols" select="suites/suite[1]/suiteSummary/*[not(self::nodes)]"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Scripts'"/>
				<xsl:with-param name="rows" select="suites/suite//scriptSummaries/summary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Sub-suites'"/>
				<xsl:with-param name="rows" select="suites/suite//suite/suiteSummary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Nodes'"/>
				<xsl:with-param name="rows" select="suites/suite/suiteSummary/nodes/node"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Test cases'"/>
				<xsl:with-param name="rows" select="suites/suite/testCaseSummaries/testCaseSummary"/>
			</xsl:call-template>
		</workbook>
	</xsl:template>
</xsl:stylesheet>
