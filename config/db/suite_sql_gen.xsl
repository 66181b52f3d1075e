<?xml version="1.0" encoding="UTF-8"?>
<!--
	A suite's consolidated result XML (ReportHelper.getConsolidatedXML) to the SQL that stores it in
	the report tables (ReportHelper.addSuiteReportToDB runs the output).

	Input (elements that are absent or empty are stored as NULL):
	<suite>
		<suiteSummary>suiteId, suiteName, suitePath, browserType, startTime, endTime, timeTaken,
			totalCount, passedCount, failedCount, tcCount, tcPassed, tcFailed, status, suiteInfo,
			userDefinedId,
			<nodes><node>hostName, port, scriptCount, nodeReportId, nodeInfo</node>...</nodes>
		</suiteSummary>
		<scriptSummaries>...</scriptSummaries> <testCaseSummaries>...</testCaseSummaries>
	</suite>

	The SUITEREPORTS row of suiteId is written (inserted, or updated when already there). Nodes,
	when the XML has any, replace the stored ones of the suite. Script and test case rows are
	stored per script (script_sql_gen.xsl), so the summaries here are not stored again.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/">
		<xsl:apply-templates select="suite/suiteSummary"/>
	</xsl:template>

	<xsl:template match="suiteSummary">
		<xsl:variable name="suiteReportId">
			<xsl:call-template name="sql"><xsl:with-param name="value" select="suiteId"/></xsl:call-template>
		</xsl:variable>

		<xsl:text>MERGE INTO SUITEREPORTS (SUITEREPORTID, SUITENAME, SUITEPATH, BROWSERTYPE, STARTTIME, ENDTIME, TIMETAKEN, TOTALCOUNT, PASSEDCOUNT, FAILEDCOUNT, TCCOUNT, TCPASSED, TCFAILED, SUITESTATUS, SUITEINFO, USERDEFINEDID) KEY (SUITEREPORTID) VALUES (</xsl:text>
		<xsl:value-of select="$suiteReportId"/>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="suiteName"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="suitePath"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="browserType"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="startTime"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="endTime"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="timeTaken"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="totalCount"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="passedCount"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="failedCount"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="tcCount"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="tcPassed"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="tcFailed"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="status"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="suiteInfo"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="userDefinedId"/></xsl:call-template>
		<xsl:text>);&#10;</xsl:text>

		<xsl:if test="nodes/node">
			<xsl:text>DELETE FROM NODEREPORTS WHERE SUITEREPORTID = </xsl:text>
			<xsl:value-of select="$suiteReportId"/>
			<xsl:text>;&#10;</xsl:text>
		</xsl:if>
		<xsl:for-each select="nodes/node">
			<xsl:text>INSERT INTO NODEREPORTS (NODEREPORTID, SUITEREPORTID, HOSTNAME, PORT, SCRIPTCOUNT, NODEINFO) VALUES (</xsl:text>
			<xsl:call-template name="sql"><xsl:with-param name="value" select="nodeReportId"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:value-of select="$suiteReportId"/>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="hostName"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="port"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="scriptCount"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="nodeInfo"/></xsl:call-template>
			<xsl:text>);&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>

	<!-- A quoted SQL string literal of the value (single quotes doubled); empty gives NULL. -->
	<xsl:template name="sql">
		<xsl:param name="value"/>
		<xsl:choose>
			<xsl:when test="string($value) = ''">NULL</xsl:when>
			<xsl:otherwise>
				<xsl:text>'</xsl:text>
				<xsl:call-template name="doubleQuotes"><xsl:with-param name="text" select="string($value)"/></xsl:call-template>
				<xsl:text>'</xsl:text>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template name="doubleQuotes">
		<xsl:param name="text"/>
		<xsl:choose>
			<xsl:when test="contains($text, &quot;'&quot;)">
				<xsl:value-of select="substring-before($text, &quot;'&quot;)"/>
				<xsl:text>''</xsl:text>
				<xsl:call-template name="doubleQuotes"><xsl:with-param name="text" select="substring-after($text, &quot;'&quot;)"/></xsl:call-template>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
