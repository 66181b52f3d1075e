<?xml version="1.0" encoding="UTF-8"?>
<!--
  Run history (DBReports execute / runHistory).
  Input: <suiteSummaries><totalSuite/><dbType/><error/>?<filter><sql/><filterInfo/></filter>
  <suiteSummary> (ROWSTATUS, with a script filter SCRIPTREPORTID and SCRIPTNAME, then the
  SUITEREPORTS columns) ...</suiteSummaries>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<html>
			<head>
				<xsl:call-template name="head">
					<xsl:with-param name="title" select="'Run history'"/>
				</xsl:call-template>
			</head>
			<body data-images="{$imagesURL}">
				<xsl:apply-templates select="suiteSummaries"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="suiteSummaries">
		<h1>Run history</h1>
		<div class="nav noprint">
			<a href="/_s_/dyn/pro/DBReports">latest runs</a>
			<a href="{$reportsURL}runHistoryTFC">runs grouped by suite</a>
			<a href="{$reportsURL}summariesXML">all runs as XML</a>
			<a id="excelLink" href="{$reportsURL}runHistory?type=excel">excel</a>
		</div>
		<xsl:for-each select="error">
			<p class="error"><xsl:value-of select="."/></p>
		</xsl:for-each>
		<xsl:call-template name="filter-form"/>
		<table class="record">
			<tr><th>runs found</th><td><xsl:value-of select="totalSuite"/></td></tr>
			<tr><th>runs shown</th><td><xsl:value-of select="count(suiteSummary)"/></td></tr>
			<tr><th>filter</th><td><xsl:value-of select="filter/filterInfo"/></td></tr>
			<tr><th>query</th><td><pre><xsl:value-of select="filter/sql"/></pre></td></tr>
			<tr><th>database</th><td><xsl:value-of select="dbType"/></td></tr>
		</table>
		<div id="paging" class="paging noprint" data-total="{totalSuite}"></div>
		<form id="runsForm" method="post" action="{$reportsURL}deleteSuite" onsubmit="return confirmDelete()">
			<div class="noprint">
				<button type="button" onclick="return compareSelected()">compare selected</button>
				<xsl:text> </xsl:text>
				<button type="submit">delete selected</button>
			</div>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="suiteSummary"/>
			</xsl:call-template>
		</form>
	</xsl:template>

	<xsl:template name="filter-form">
		<form id="filterForm" class="filter noprint" onsubmit="return applyFilter(this)">
			<label>suite <input name="suite_name_flt" size="15"/></label>
			<label>script <input name="script_name_flt" size="15"/></label>
			<label>status
				<select name="status_flt">
					<option value="">any</option>
					<option>SUCCESS</option>
					<option>FAILURE</option>
					<option>ERROR</option>
					<option>ABORTED</option>
					<option>SKIPPED</option>
					<option>RUNNING</option>
				</select>
			</label>
			<label>from <input type="date" name="from"/></label>
			<label>to <input type="date" name="to"/></label>
			<label>user id <input name="user_id_flt" size="10"/></label>
			<label>browser <input name="browser_name_flt" size="10"/></label>
			<label>machine <input name="machineName_flt" size="10"/></label>
			<label>comment <input name="comment_flt" size="10"/></label>
			<label>per page
				<select name="pageSize">
					<option value="10">10</option>
					<option value="20">20</option>
					<option value="50" selected="selected">50</option>
					<option value="100">100</option>
				</select>
			</label>
			<button type="submit">filter</button>
			<xsl:text> </xsl:text>
			<a href="/_s_/dyn/pro/DBReports">clear</a>
		</form>
	</xsl:template>

	<xsl:template match="suiteSummary" mode="head-start">
		<th>select</th>
		<th>pages</th>
	</xsl:template>

	<xsl:template match="suiteSummary" mode="row-start">
		<td><input type="checkbox" name="cb_{SUITEREPORTID}" value="{SUITEREPORTID}"/></td>
		<td>
			<xsl:if test="SCRIPTREPORTID">
				<xsl:call-template name="link">
					<xsl:with-param name="page" select="'scriptReport'"/>
					<xsl:with-param name="id" select="string(SCRIPTREPORTID)"/>
					<xsl:with-param name="text" select="'script'"/>
				</xsl:call-template>
				<br/>
			</xsl:if>
			<xsl:call-template name="link">
				<xsl:with-param name="page" select="'suiteReport'"/>
				<xsl:with-param name="id" select="string(SUITEREPORTID)"/>
				<xsl:with-param name="text" select="'suite'"/>
			</xsl:call-template>
			<br/>
			<xsl:call-template name="link">
				<xsl:with-param name="page" select="'failureReport'"/>
				<xsl:with-param name="id" select="string(SUITEREPORTID)"/>
				<xsl:with-param name="text" select="'failures'"/>
			</xsl:call-template>
			<br/>
			<xsl:call-template name="link">
				<xsl:with-param name="page" select="'nodeAnalysis'"/>
				<xsl:with-param name="id" select="string(SUITEREPORTID)"/>
				<xsl:with-param name="text" select="'nodes'"/>
			</xsl:call-template>
			<br/>
			<xsl:call-template name="link">
				<xsl:with-param name="page" select="'testCaseReport'"/>
				<xsl:with-param name="id" select="string(SUITEREPORTID)"/>
				<xsl:with-param name="text" select="'test cases'"/>
			</xsl:call-template>
		</td>
	</xsl:template>
</xsl:stylesheet>
