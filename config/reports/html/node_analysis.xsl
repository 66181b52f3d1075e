<?xml version="1.0" encoding="UTF-8"?>
<!--
  Node analysis (DBReports nodeAnalysis; offline page of ReportType.transformNodeAnalysis).
  Input: <suites><suite>
    <suiteSummary>SUITENAME, STARTTIME, ENDTIME, SUITEREPORTID, SUITEINFO, FAILEDCOUNT</suiteSummary>
    <nodeSummaries><nodeSummary>HOSTNAME, PORT, NODEREPORTID, NODEINFO</nodeSummary></nodeSummaries>
    <scriptSummaries><scriptSummary>SCRIPTREPORTID, SCRIPTNAME, TIMETAKEN, SCRIPTSTATUS, STARTTIME,
      THREADNO, NODEREPORTID</scriptSummary></scriptSummaries>
    <cpuReports><cpuReport>CPUUSAGE, MONITORTIME, NODEREPORTID</cpuReport></cpuReports>
  </suite></suites>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<html>
			<head>
				<xsl:call-template name="head">
					<xsl:with-param name="title" select="concat('Node analysis ', suites/suite[1]/suiteSummary/SUITENAME)"/>
				</xsl:call-template>
			</head>
			<body data-images="{$imagesURL}">
				<xsl:apply-templates select="suites"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="suites">
		<h1>Node analysis <xsl:value-of select="suite[1]/suiteSummary/SUITENAME"/></h1>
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

	<xsl:template match="suites/suite">
		<xsl:variable name="scripts" select="scriptSummaries/scriptSummary"/>
		<xsl:variable name="cpu" select="cpuReports/cpuReport"/>
		<xsl:variable name="nodes" select="nodeSummaries/nodeSummary"/>
		<h2>
			<xsl:if test="position() > 1">Compared run: </xsl:if>
			<xsl:value-of select="suiteSummary/SUITENAME"/>
		</h2>
		<xsl:call-template name="suite-nav">
			<xsl:with-param name="id" select="string(suiteSummary/SUITEREPORTID)"/>
			<xsl:with-param name="name" select="string(suiteSummary/SUITENAME)"/>
		</xsl:call-template>
		<xsl:if test="$served">
			<div class="nav noprint">
				<a href="{$reportsURL}nodeAnalysis?id={suiteSummary/SUITEREPORTID}&amp;type=excel">excel</a>
			</div>
		</xsl:if>
		<xsl:call-template name="record">
			<xsl:with-param name="row" select="suiteSummary"/>
		</xsl:call-template>
		<h3>Nodes</h3>
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$nodes"/>
		</xsl:call-template>
		<xsl:for-each select="$nodes">
			<xsl:variable name="id" select="string(NODEREPORTID)"/>
			<h3>Node <xsl:value-of select="HOSTNAME"/>:<xsl:value-of select="PORT"/></h3>
			<h4>Scripts (<xsl:value-of select="count($scripts[NODEREPORTID = $id])"/>)</h4>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="$scripts[NODEREPORTID = $id]"/>
				<xsl:with-param name="cols" select="$scripts[1]/*"/>
			</xsl:call-template>
			<h4>CPU</h4>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="$cpu[NODEREPORTID = $id]"/>
				<xsl:with-param name="cols" select="$cpu[1]/*"/>
			</xsl:call-template>
		</xsl:for-each>
		<xsl:variable name="noNodeScripts" select="$scripts[not(NODEREPORTID = $nodes/NODEREPORTID)]"/>
		<xsl:variable name="noNodeCpu" select="$cpu[not(NODEREPORTID = $nodes/NODEREPORTID)]"/>
		<xsl:if test="$noNodeScripts or not($nodes)">
			<h3>Scripts without a node</h3>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="$noNodeScripts"/>
				<xsl:with-param name="cols" select="$scripts[1]/*"/>
			</xsl:call-template>
		</xsl:if>
		<xsl:if test="$noNodeCpu">
			<h3>CPU without a node</h3>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="$noNodeCpu"/>
				<xsl:with-param name="cols" select="$cpu[1]/*"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
