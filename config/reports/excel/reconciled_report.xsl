<?xml version="1.0" encoding="UTF-8"?>
<!-- Reconciled (load run) report as a workbook (DBReports reconciledReport, type=excel).
     Input: as html/reconciled_report.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<workbook>
			<xsl:call-template name="record-sheet">
				<xsl:with-param name="name" select="'Suite'"/>
				<xsl:with-param name="fields" select="suite/SUITESTATUS | suite/harLogsData/harLogs"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Scripts'"/>
				<xsl:with-param name="rows" select="suite/scriptSummaries/summary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Steps'"/>
				<xsl:with-param name="rows" select="suite/stepSummaries/steps/step"/>
			</xsl:call-template>
		</workbook>
	</xsl:template>
</xsl:stylesheet>
