<?xml version="1.0" encoding="UTF-8"?>
<!--
  Suite report (DBReports suiteReport; offline suite page of ReportType.transformSuite).
  Input: <suites><suite> per run (the first is the run asked for, the others compareIds):
    <suiteSummary> SUITEREPORTS columns <nodes><node>NODEREPORTS columns</node></nodes></suiteSummary>
    <scriptSummaries><summary>SCRIPTREPORTS columns (+ SUITENAME, SUITEINFO)</summary></scriptSummaries>
    <suite> sub-suites: suiteSummary, scriptSummaries, suite ... </suite>
    <testCaseSummaries><testCaseSummary>TESTCASEREPORTS columns</testCaseSummary></testCaseSummaries>?
  </suite></suites>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<html>
			<head>
				<xsl:call-template name="head">
					<xsl:with-param name="title" select="concat('Suite report ', suites/suite[1]/suiteSummary/SUITENAME)"/>
				</xsl:call-template>
			</head>
			<body data-images="{$imagesURL}">
				<xsl:apply-templates select="suites"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="suites">
		<h1>Suite report <xsl:value-of select="suite[1]/suiteSummary/SUITENAME"/></h1>
		<xsl:choose>
			<xsl:when test="not(suite/suiteSummary/SUITEREPORTID)">
				<xsl:call-template name="not-found">
					<xsl:with-param name="what" select="'suite report'"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<xsl:if test="count(suite) > 1">
					<h2>Compared runs</h2>
					<xsl:call-template name="table">
						<xsl:with-param name="rows" select="suite/suiteSummary"/>
						<xsl:with-param name="cols" select="suite[suiteSummary/*][1]/suiteSummary/*"/>
					</xsl:call-template>
				</xsl:if>
				<xsl:apply-templates select="suite"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- One run. -->
	<xsl:template match="suites/suite">
		<h2>
			<xsl:if test="position() > 1">Compared run: </xsl:if>
			<xsl:value-of select="suiteSummary/SUITENAME"/>
			<xsl:text> </xsl:text>
			<xsl:call-template name="status">
				<xsl:with-param name="s" select="string(suiteSummary/SUITESTATUS)"/>
			</xsl:call-template>
		</h2>
		<xsl:choose>
			<xsl:when test="not(suiteSummary/SUITEREPORTID)">
				<xsl:call-template name="not-found">
					<xsl:with-param name="what" select="'suite report'"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="suite-nav">
					<xsl:with-param name="id" select="string(suiteSummary/SUITEREPORTID)"/>
					<xsl:with-param name="name" select="string(suiteSummary/SUITENAME)"/>
				</xsl:call-template>
				<xsl:if test="$served">
					<form class="noprint" onsubmit="return saveComment(this)">
						<input type="hidden" name="id" value="{suiteSummary/SUITEREPORTID}"/>
						<input name="comment" size="60" value="{suiteSummary/COMMENTDATA}"/>
						<xsl:text> </xsl:text>
						<button type="submit">save comment</button>
						<xsl:text> </xsl:text>
						<a href="{$reportsURL}suiteReport?id={suiteSummary/SUITEREPORTID}&amp;type=excel">excel</a>
					</form>
				</xsl:if>
				<xsl:call-template name="record">
					<xsl:with-param name="row" select="suiteSummary"/>
				</xsl:call-template>
				<h3>Scripts</h3>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="scriptSummaries/summary"/>
				</xsl:call-template>
				<xsl:apply-templates select="suite" mode="sub"/>
				<xsl:if test="testCaseSummaries">
					<h3>Test cases</h3>
					<xsl:call-template name="table">
						<xsl:with-param name="rows" select="testCaseSummaries/testCaseSummary"/>
					</xsl:call-template>
				</xsl:if>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- A sub-suite of a run, with its own sub-suites. -->
	<xsl:template match="suite" mode="sub">
		<div class="suite">
			<h3>
				<xsl:text>Sub-suite </xsl:text>
				<xsl:value-of select="suiteSummary/SUITENAME"/>
				<xsl:text> </xsl:text>
				<xsl:call-template name="status">
					<xsl:with-param name="s" select="string(suiteSummary/SUITESTATUS)"/>
				</xsl:call-template>
			</h3>
			<xsl:call-template name="record">
				<xsl:with-param name="row" select="suiteSummary"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="scriptSummaries/summary"/>
			</xsl:call-template>
			<xsl:apply-templates select="suite" mode="sub"/>
		</div>
	</xsl:template>

	<!-- Script rows: their report, their screenshots, and the screenshots beside the same script of
	     the compared runs. -->
	<xsl:template match="summary" mode="head-start">
		<th>pages</th>
	</xsl:template>

	<xsl:template match="summary" mode="row-start">
		<xsl:variable name="id" select="string(SCRIPTREPORTID)"/>
		<td>
			<xsl:call-template name="link">
				<xsl:with-param name="page" select="'scriptReport'"/>
				<xsl:with-param name="id" select="$id"/>
				<xsl:with-param name="text" select="'report'"/>
			</xsl:call-template>
			<xsl:if test="$served">
				<br/>
				<xsl:call-template name="link">
					<xsl:with-param name="page" select="'scriptUIComparisonReport'"/>
					<xsl:with-param name="id" select="$id"/>
					<xsl:with-param name="text" select="'screenshots'"/>
				</xsl:call-template>
				<xsl:variable name="same" select="/suites/suite//summary[SCRIPTNAME = current()/SCRIPTNAME and SCRIPTREPORTID != $id]"/>
				<xsl:if test="count(/suites/suite) > 1 and $same">
					<br/>
					<xsl:call-template name="link">
						<xsl:with-param name="page" select="'scriptUIComparisonReport'"/>
						<xsl:with-param name="id" select="$id"/>
						<xsl:with-param name="text" select="'compare screenshots'"/>
						<xsl:with-param name="extra">
							<xsl:text>&amp;compareIds=</xsl:text>
							<xsl:for-each select="$same">
								<xsl:if test="position() > 1">,</xsl:if>
								<xsl:call-template name="encode">
									<xsl:with-param name="s" select="string(SCRIPTREPORTID)"/>
								</xsl:call-template>
							</xsl:for-each>
						</xsl:with-param>
					</xsl:call-template>
				</xsl:if>
			</xsl:if>
		</td>
	</xsl:template>
</xsl:stylesheet>
