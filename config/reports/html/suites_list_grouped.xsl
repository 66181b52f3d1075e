<?xml version="1.0" encoding="UTF-8"?>
<!--
  Run history grouped by suite name (DBReports runHistoryTFC).
  Input: <suiteSummaries><totalSuite/><dbType/><error/>?<filter><sql/><filterInfo/></filter>
  <suiteSummary><SUITENAME/><TOTALRUNS/><PROJECTLASTRUNTIME/><STATUSES/><TIMETAKEN/>
  <TOTALCOUNTS/><PASSEDCOUNTS/></suiteSummary>...</suiteSummaries>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<html>
			<head>
				<xsl:call-template name="head">
					<xsl:with-param name="title" select="'Runs by suite'"/>
				</xsl:call-template>
			</head>
			<body data-images="{$imagesURL}">
				<xsl:apply-templates select="suiteSummaries"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="suiteSummaries">
		<h1>Runs by suite</h1>
		<div class="nav noprint">
			<a href="/_s_/dyn/pro/DBReports">latest runs</a>
			<a href="{$reportsURL}runHistoryTFC?type=excel">excel</a>
		</div>
		<xsl:for-each select="error">
			<p class="error"><xsl:value-of select="."/></p>
		</xsl:for-each>
		<table class="record">
			<tr><th>suites</th><td><xsl:value-of select="count(suiteSummary)"/></td></tr>
			<tr><th>total</th><td><xsl:value-of select="totalSuite"/></td></tr>
			<tr><th>filter</th><td><xsl:value-of select="filter/filterInfo"/></td></tr>
			<tr><th>query</th><td><pre><xsl:value-of select="filter/sql"/></pre></td></tr>
			<tr><th>database</th><td><xsl:value-of select="dbType"/></td></tr>
		</table>
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="suiteSummary"/>
		</xsl:call-template>
	</xsl:template>

	<!-- The runs of a suite: the run history filtered by the suite name. -->
	<xsl:template match="suiteSummary" mode="head-start">
		<th>runs</th>
	</xsl:template>

	<xsl:template match="suiteSummary" mode="row-start">
		<td>
			<xsl:if test="$served">
				<form method="get" action="{$reportsURL}runHistory">
					<input type="hidden" name="q" value="suite_name_flt__SAHI_PROPS_DELIMITER__^{SUITENAME}"/>
					<input type="hidden" name="filterInfo" value="suite_name_flt__SAHI_PROPS_DELIMITER__^{SUITENAME}"/>
					<input type="hidden" name="scriptName" value=""/>
					<input type="hidden" name="pageNumber" value="1"/>
					<input type="hidden" name="pageSize" value="50"/>
					<button type="submit">show runs</button>
				</form>
			</xsl:if>
		</td>
	</xsl:template>

	<!-- Grouped rows carry one status per run; the row itself is not marked. -->
	<xsl:template name="row-class">other</xsl:template>
</xsl:stylesheet>
