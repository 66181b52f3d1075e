<?xml version="1.0" encoding="UTF-8"?>
<!--
  Test-case report (DBReports testCaseReport; offline page of ReportType.transformTestcaseSummary).
  Input: <suites><suite>
    <suiteSummary> SUITEREPORTS columns <nodes><node/></nodes></suiteSummary>
    <scriptSummaries><scriptSummary>
      <summary>SCRIPTNAME, SCRIPTREPORTID, SUITEID, SCRIPTSTATUS, SUITEREPORTID</summary>
      <testCaseSummaries><testCaseSummary>TESTCASEREPORTS columns</testCaseSummary></testCaseSummaries>
    </scriptSummary></scriptSummaries>
    <suite> sub-suites: suiteSummary, scriptSummaries, suite ... </suite>
  </suite></suites>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<html>
			<head>
				<xsl:call-template name="head">
					<xsl:with-param name="title" select="concat('Test cases ', suites/suite[1]/suiteSummary/SUITENAME)"/>
				</xsl:call-template>
			</head>
			<body data-images="{$imagesURL}">
				<xsl:apply-templates select="suites"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="suites">
		<h1>Test cases <xsl:value-of select="suite[1]/suiteSummary/SUITENAME"/></h1>
		<xsl:choose>
			<xsl:when test="not(suite/suiteSummary/SUITEREPORTID)">
				<xsl:call-template name="not-found">
					<xsl:with-param name="what" select="'suite report'"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<xsl:apply-templates select="suite"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="suite">
		<div>
			<xsl:if test="parent::suite">
				<xsl:attribute name="class">suite</xsl:attribute>
			</xsl:if>
			<h2>
				<xsl:if test="parent::suite">Sub-suite </xsl:if>
				<xsl:value-of select="suiteSummary/SUITENAME"/>
				<xsl:text> </xsl:text>
				<xsl:call-template name="status">
					<xsl:with-param name="s" select="string(suiteSummary/SUITESTATUS)"/>
				</xsl:call-template>
			</h2>
			<xsl:if test="parent::suites">
				<xsl:call-template name="suite-nav">
					<xsl:with-param name="id" select="string(suiteSummary/SUITEREPORTID)"/>
					<xsl:with-param name="name" select="string(suiteSummary/SUITENAME)"/>
				</xsl:call-template>
				<xsl:if test="$served">
					<div class="nav noprint">
						<a href="{$reportsURL}testCaseReport?id={suiteSummary/SUITEREPORTID}&amp;type=excel">excel</a>
					</div>
				</xsl:if>
			</xsl:if>
			<xsl:call-template name="record">
				<xsl:with-param name="row" select="suiteSummary"/>
			</xsl:call-template>
			<h3>Scripts</h3>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="scriptSummaries/scriptSummary/summary"/>
			</xsl:call-template>
			<h3>Test cases</h3>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="scriptSummaries/scriptSummary/testCaseSummaries/testCaseSummary"/>
			</xsl:call-template>
			<xsl:apply-templates select="suite"/>
		</div>
	</xsl:template>
</xsl:stylesheet>
