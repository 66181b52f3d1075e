<?xml version="1.0" encoding="UTF-8"?>
<!--
  Script code coverage of a suite run (offline page of ReportType, written when offline code coverage
  reports are enabled).
  Input: new JSCodeCoverage(true).buildJSCodeCoverageSummaryXML(suiteReportId):
  <codeCoverageSummaries><suiteSummary>SUITEREPORTS columns</suiteSummary>
  <codeCoverage>CODECOVERAGEREPORTS columns</codeCoverage>...</codeCoverageSummaries>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<html>
			<head>
				<xsl:call-template name="head">
					<xsl:with-param name="title" select="'Script code coverage'"/>
				</xsl:call-template>
			</head>
			<body data-images="{$imagesURL}">
				<h1>Script code coverage <xsl:value-of select="codeCoverageSummaries/suiteSummary/SUITENAME"/></h1>
				<xsl:call-template name="suite-nav">
					<xsl:with-param name="id" select="string(codeCoverageSummaries/suiteSummary/SUITEREPORTID)"/>
					<xsl:with-param name="name" select="string(codeCoverageSummaries/suiteSummary/SUITENAME)"/>
				</xsl:call-template>
				<h2>Files</h2>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="codeCoverageSummaries/codeCoverage"/>
				</xsl:call-template>
				<h2>Suite</h2>
				<xsl:call-template name="record">
					<xsl:with-param name="row" select="codeCoverageSummaries/suiteSummary"/>
				</xsl:call-template>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
