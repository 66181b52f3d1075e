<?xml version="1.0" encoding="UTF-8"?>
<!-- Node analysis as a workbook (DBReports nodeAnalysis, type=excel; offline excel node analysis).
     Input: as html/node_analysis.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<workbook>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Runs'"/>
				<xsl:with-param name="rows" select="suites/suite/suiteSummary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Nodes'"/>
				<xsl:with-param name="rows" select="suites/suite/nodeSummaries/nodeSummary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Scripts'"/>
				<xsl:with-param name="rows" select="suites/suite/scriptSummaries/scriptSummary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'CPU'"/>
				<xsl:with-param name="rows" select="suites/suite/cpuReports/cpuReport"/>
			</xsl:call-template>
		</workbook>
	</xsl:template>
</xsl:stylesheet>
