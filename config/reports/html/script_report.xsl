<?xml version="1.0" encoding="UTF-8"?>
<!--
  Script report (DBReports scriptReport; offline script pages of ReportType.transform).
  Input: <result>
    <summary>SCRIPTREPORTS columns, SUITEREPORTTOPLEVELONLY</summary>
    <testCaseSummaries><testCaseSummary>TESTCASEREPORTS columns</testCaseSummary></testCaseSummaries>
    <steps><step>STEPREPORTS columns (SCREENSHOT: comma-separated image names)</step></steps>
    <suiteInfo>SUITEREPORTS columns</suiteInfo>
  </result>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<html>
			<head>
				<xsl:call-template name="head">
					<xsl:with-param name="title" select="concat('Script report ', result/summary/SCRIPTNAME)"/>
				</xsl:call-template>
			</head>
			<body data-images="{$imagesURL}">
				<xsl:apply-templates select="result"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template name="page-styles">
		<xsl:call-template name="script-styles"/>
	</xsl:template>

	<xsl:template match="result">
		<h1>
			<xsl:text>Script report </xsl:text>
			<xsl:value-of select="summary/SCRIPTNAME"/>
			<xsl:text> </xsl:text>
			<xsl:call-template name="status">
				<xsl:with-param name="s" select="string(summary/SCRIPTSTATUS)"/>
			</xsl:call-template>
		</h1>
		<xsl:choose>
			<xsl:when test="not(summary/SCRIPTREPORTID)">
				<xsl:call-template name="not-found">
					<xsl:with-param name="what" select="'script report'"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="suite-nav">
					<xsl:with-param name="id" select="string(suiteInfo/SUITEREPORTID)"/>
					<xsl:with-param name="name" select="string(suiteInfo/SUITENAME)"/>
				</xsl:call-template>
				<xsl:if test="$served">
					<div class="nav noprint">
						<a href="{$reportsURL}scriptReport?id={summary/SCRIPTREPORTID}&amp;type=excel">excel</a>
						<a href="{$reportsURL}scriptUIComparisonReport?id={summary/SCRIPTREPORTID}">screenshots</a>
					</div>
				</xsl:if>
				<h2>Summary</h2>
				<xsl:call-template name="record">
					<xsl:with-param name="row" select="summary"/>
				</xsl:call-template>
				<h2>Test cases</h2>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="testCaseSummaries/testCaseSummary"/>
				</xsl:call-template>
				<h2>Steps</h2>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="steps/step"/>
					<xsl:with-param name="class" select="'steps'"/>
				</xsl:call-template>
				<h2>Suite</h2>
				<xsl:call-template name="record">
					<xsl:with-param name="row" select="suiteInfo"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
