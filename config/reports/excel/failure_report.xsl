<?xml version="1.0" encoding="UTF-8"?>
<!-- Failure analysis as a workbook (DBReports failureReport, type=excel; offline excel failure
     report). Input: as html/failure_report.xsl; the JSON step lists and failure trees stay text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<workbook>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Failures'"/>
				<xsl:with-param name="rows" select="suites/suite/failures/failure"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Failure history'"/>
				<xsl:with-param name="rows" select="suites/suite/failureHistory/failedScript"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Success history'"/>
				<xsl:with-param name="rows" select="suites/suite/successHistory/failedScript"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Runs'"/>
				<xsl:with-param name="rows" select="suites/suite/suiteSummary"/>
				<xsl:with-param name="cols" select="suites/suite[1]/suiteSummary/*[not(self::nodes)]"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Sub-suites'"/>
				<xsl:with-param name="rows" select="suites/suite//suite/suiteSummary"/>
			</xsl:call-template>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Sub-suite scripts'"/>
				<xsl:with-param name="rows" select="suites/suite//suite/scriptSummaries/summary"/>
			</xsl:call-template>
			<xsl:call-template name="record-sheet">
				<xsl:with-param name="name" select="'Counts'"/>
				<xsl:with-param name="fields" select="suites/suite/failureHistory/scriptCount | suites/suite/successHistory/scriptCount"/>
			</xsl:call-template>
		</workbook>
	</xsl:template>
</xsl:stylesheet>
