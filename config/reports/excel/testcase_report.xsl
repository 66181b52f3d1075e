<?xml version="1.0" encoding="UTF-8"?>
<!-- Test-case report as a workbook (DBReports testCaseReport, type=excel; offline excel test-case
     summary). Input: as html/testcase_report.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<workbook>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Test cases'"/>
				<xsl:with-param name="rows" select="suites//scriptSummary/testCaseSummaries/testCaseSummary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Scripts'"/>
				<xsl:with-param name="rows" select="suites//scriptSummary/summary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Suites'"/>
				<xsl:with-param name="rows" select="suites//suite/suiteSummary"/>
				<xsl:with-param name="cols" select="(suites//suite/suiteSummary)[1]/*[not(self::nodes)]"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Nodes'"/>
				<xsl:with-param name="rows" select="suites/suite/suiteSummary/nodes/node"/>
			</xsl:call-template>
		</workbook>
	</xsl:template>
</xsl:stylesheet>
