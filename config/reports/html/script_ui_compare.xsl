<?xml version="1.0" encoding="UTF-8"?>
<!--
  Screenshots of a script, side by side with those of the compared scripts
  (DBReports scriptUIComparisonReport, id and compareIds).
  Input: <result>
    <summary>SCRIPTREPORTS columns of the first script</summary>
    <testCaseSummaries/> <steps><step/></steps> <suiteInfo/>   as in the script report
    <otherSummary>SCRIPTREPORTS columns</otherSummary>   one per compared script
    <otherScreenShots>JSON rows [STEPMESSAGE, DEBUGINFORMATION, SCREENSHOT] of each script in
      turn, each script's rows after its own header row</otherScreenShots>
  </result>
  common.js draws the side-by-side table: links to DBReports_compare, the differences that
  DBReports_getDissimilar finds against the first script's image, and a button for
  DBReports_saveActualImageAsReference on the first script's images.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<html>
			<head>
				<xsl:call-template name="head">
					<xsl:with-param name="title" select="concat('Screenshots ', result/summary/SCRIPTNAME)"/>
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
		<h1>Screenshots <xsl:value-of select="summary/SCRIPTNAME"/></h1>
		<xsl:choose>
			<xsl:when test="not(summary/SCRIPTREPORTID)">
				<xsl:call-template name="not-found">
					<xsl:with-param name="what" select="'script report'"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<div class="nav noprint">
					<xsl:call-template name="link">
						<xsl:with-param name="page" select="'scriptReport'"/>
						<xsl:with-param name="id" select="string(summary/SCRIPTREPORTID)"/>
						<xsl:with-param name="text" select="'script report'"/>
					</xsl:call-template>
					<xsl:text> </xsl:text>
					<xsl:call-template name="link">
						<xsl:with-param name="page" select="'suiteReport'"/>
						<xsl:with-param name="id" select="string(suiteInfo/SUITEREPORTID)"/>
						<xsl:with-param name="text" select="'suite report'"/>
					</xsl:call-template>
				</div>
				<h2>Scripts</h2>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="summary | otherSummary"/>
					<xsl:with-param name="cols" select="summary/*"/>
				</xsl:call-template>
				<h2>Steps with screenshots</h2>
				<xsl:variable name="path">
					<xsl:if test="string(suiteInfo/ORIGINALPATH) and suiteInfo/ORIGINALPATH != 'null'">
						<xsl:value-of select="concat(suiteInfo/ORIGINALPATH, '/')"/>
					</xsl:if>
					<xsl:value-of select="summary/SCRIPTRELPATH"/>
				</xsl:variable>
				<xsl:variable name="scriptPath">
					<xsl:call-template name="dirname">
						<xsl:with-param name="path" select="translate($path, '\', '/')"/>
					</xsl:call-template>
				</xsl:variable>
				<xsl:variable name="ids">
					<xsl:for-each select="summary/SCRIPTREPORTID | otherSummary/SCRIPTREPORTID">
						<xsl:if test="position() > 1">,</xsl:if>
						<xsl:value-of select="."/>
					</xsl:for-each>
				</xsl:variable>
				<pre id="otherScreenShots" data-ids="{$ids}" data-script-path="{$scriptPath}"><xsl:value-of select="otherScreenShots"/></pre>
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
