<?xml version="1.0" encoding="UTF-8"?>
<!--
  Failure analysis (DBReports failureReport; offline page of ReportType.transformSuiteAnalysis).
  Input: <suites><suite>
    <suiteSummary> SUITEREPORTS columns <nodes><node/></nodes></suiteSummary>
    <suite> sub-suites: suiteSummary, scriptSummaries/summary, suite ... </suite>
    <failures><failure> LINE, MESSAGESUBTYPE, STEPMESSAGE (JSON list), FAILUREMESSAGES (JSON tree),
      HEALEDMESSAGES, NUM_STEPS, FAILED_SCRIPT_REPORTIDS/reportId, FAILED_SCRIPT_REPORTIDS_DUPLICATES,
      NUM_SCRIPTS, FAILED_SCRIPTS/script </failure></failures>
    <failureHistory><failedScript><scriptName/><passPercentage/><latestStatus/><allpassPercentage/>
      <alllatestStatus/></failedScript><scriptCount/></failureHistory>
    <successHistory> as failureHistory </successHistory>
  </suite></suites>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<html>
			<head>
				<xsl:call-template name="head">
					<xsl:with-param name="title" select="concat('Failure analysis ', suites/suite[1]/suiteSummary/SUITENAME)"/>
				</xsl:call-template>
			</head>
			<body data-images="{$imagesURL}">
				<xsl:apply-templates select="suites"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="suites">
		<h1>Failure analysis <xsl:value-of select="suite[1]/suiteSummary/SUITENAME"/></h1>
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
		<h2>
			<xsl:if test="position() > 1">Compared run: </xsl:if>
			<xsl:value-of select="suiteSummary/SUITENAME"/>
			<xsl:text> </xsl:text>
			<xsl:call-template name="status">
				<xsl:with-param name="s" select="string(suiteSummary/SUITESTATUS)"/>
			</xsl:call-template>
		</h2>
		<xsl:call-template name="suite-nav">
			<xsl:with-param name="id" select="string(suiteSummary/SUITEREPORTID)"/>
			<xsl:with-param name="name" select="string(suiteSummary/SUITENAME)"/>
		</xsl:call-template>
		<xsl:if test="$served">
			<div class="nav noprint">
				<a href="{$reportsURL}failureReport?id={suiteSummary/SUITEREPORTID}&amp;type=excel">excel</a>
			</div>
		</xsl:if>
		<xsl:call-template name="record">
			<xsl:with-param name="row" select="suiteSummary"/>
		</xsl:call-template>
		<h3>Failures (<xsl:value-of select="count(failures/failure)"/>)</h3>
		<xsl:if test="not(failures/failure)">
			<p class="empty">none</p>
		</xsl:if>
		<xsl:for-each select="failures/failure">
			<h4>Failure <xsl:value-of select="position()"/>: <xsl:value-of select="NUM_STEPS"/> step(s) in <xsl:value-of select="NUM_SCRIPTS"/> script(s)</h4>
			<xsl:call-template name="record">
				<xsl:with-param name="row" select="."/>
			</xsl:call-template>
		</xsl:for-each>
		<h3>History of the failed scripts</h3>
		<xsl:call-template name="history">
			<xsl:with-param name="h" select="failureHistory"/>
		</xsl:call-template>
		<h3>History of the passed scripts</h3>
		<xsl:call-template name="history">
			<xsl:with-param name="h" select="successHistory"/>
		</xsl:call-template>
		<xsl:if test="suite">
			<h3>Sub-suites</h3>
			<xsl:apply-templates select="suite" mode="sub"/>
		</xsl:if>
	</xsl:template>

	<xsl:template name="history">
		<xsl:param name="h"/>
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$h/failedScript"/>
		</xsl:call-template>
		<xsl:if test="$h/scriptCount">
			<p>scriptCount: <xsl:value-of select="$h/scriptCount"/></p>
		</xsl:if>
	</xsl:template>

	<xsl:template match="suite" mode="sub">
		<div class="suite">
			<h4>
				<xsl:value-of select="suiteSummary/SUITENAME"/>
				<xsl:text> </xsl:text>
				<xsl:call-template name="status">
					<xsl:with-param name="s" select="string(suiteSummary/SUITESTATUS)"/>
				</xsl:call-template>
			</h4>
			<xsl:call-template name="record">
				<xsl:with-param name="row" select="suiteSummary"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="scriptSummaries/summary"/>
			</xsl:call-template>
			<xsl:apply-templates select="suite" mode="sub"/>
		</div>
	</xsl:template>

	<!-- STEPMESSAGE holds a JSON list of steps and FAILUREMESSAGES (or HEALEDMESSAGES for a healed
	     step) a JSON tree of the stack traces; common.js draws them, the JSON text stays otherwise. -->
	<xsl:template match="failure/STEPMESSAGE" mode="cell">
		<pre class="json-list"><xsl:value-of select="."/></pre>
	</xsl:template>

	<xsl:template match="failure/FAILUREMESSAGES | failure/HEALEDMESSAGES" mode="cell">
		<pre class="json-tree"><xsl:value-of select="."/></pre>
	</xsl:template>

	<xsl:template match="failure/FAILED_SCRIPT_REPORTIDS | failure/FAILED_SCRIPTS" mode="cell">
		<xsl:choose>
			<xsl:when test="*">
				<xsl:for-each select="*">
					<xsl:apply-templates select="." mode="cell"/>
					<br/>
				</xsl:for-each>
			</xsl:when>
			<xsl:otherwise>
				<xsl:value-of select="."/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

</xsl:stylesheet>
