<?xml version="1.0" encoding="UTF-8"?>
<!--
  Reconciled (load run) report (DBReports reconciledReport; offline page of
  ReportType.transformReconciled).
  Input: <suite><SUITESTATUS/>
    <scriptSummaries><summary>SCRIPTREPORTS columns</summary></scriptSummaries>
    <stepSummaries><steps><step>STEPREPORTS columns</step></steps> one per script</stepSummaries>
    <harLogsData><harLogs>HARViewer.getHARLogs of the suite</harLogs></harLogsData>
  </suite>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<html>
			<head>
				<xsl:call-template name="head">
					<xsl:with-param name="title" select="'Reconciled report'"/>
				</xsl:call-template>
			</head>
			<body data-images="{$imagesURL}">
				<xsl:apply-templates select="suite"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template name="page-styles">
		<xsl:call-template name="script-styles"/>
	</xsl:template>

	<xsl:template match="suite">
		<h1>
			<xsl:text>Reconciled report </xsl:text>
			<xsl:call-template name="status">
				<xsl:with-param name="s" select="string(SUITESTATUS)"/>
			</xsl:call-template>
		</h1>
		<xsl:choose>
			<xsl:when test="not(SUITESTATUS) and not(scriptSummaries/summary)">
				<xsl:call-template name="not-found">
					<xsl:with-param name="what" select="'suite report'"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<xsl:if test="scriptSummaries/summary[1]/SUITEREPORTID">
					<xsl:call-template name="suite-nav">
						<xsl:with-param name="id" select="string(scriptSummaries/summary[1]/SUITEREPORTID)"/>
						<xsl:with-param name="name" select="string(scriptSummaries/summary[1]/SUITENAME)"/>
					</xsl:call-template>
				</xsl:if>
				<table class="record">
					<tr><th>SUITESTATUS</th><td><xsl:apply-templates select="SUITESTATUS" mode="cell"/></td></tr>
				</table>
				<h2>Scripts</h2>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="scriptSummaries/summary"/>
				</xsl:call-template>
				<h2>Steps</h2>
				<xsl:for-each select="stepSummaries/steps">
					<h3>
						<xsl:text>Script </xsl:text>
						<xsl:apply-templates select="step[1]/SCRIPTREPORTID" mode="cell"/>
					</h3>
					<xsl:call-template name="table">
						<xsl:with-param name="rows" select="step"/>
						<xsl:with-param name="class" select="'steps'"/>
					</xsl:call-template>
				</xsl:for-each>
				<h2>HAR logs</h2>
				<xsl:choose>
					<xsl:when test="normalize-space(harLogsData/harLogs) or harLogsData/harLogs/*">
						<xsl:apply-templates select="harLogsData/harLogs" mode="cell"/>
					</xsl:when>
					<xsl:otherwise>
						<p class="empty">none</p>
					</xsl:otherwise>
				</xsl:choose>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
