<?xml version="1.0" encoding="UTF-8"?>
<!--
	One script's result XML (XMLReport.getXML) to the SQL that stores it in the report tables
	(ReportHelper.writeTestResultToDB runs the output). Parameter suiteId: the suite report id.

	Input (elements that are absent or empty are stored as NULL):
	<result>
		<summary>scriptName, steps (the step count), failures, errors, status, timeTaken, tcCount,
			tcPassed, tcFailed, nodeHost, nodePort, reportId (the script report id), load</summary>
		<testCaseSummaries><testCaseSummary>testCaseReportId, description, status, timeTaken,
			failureMessage</testCaseSummary>...</testCaseSummaries>
		<steps><step>stepId, stepMessage, messageType, messageSubType, debugInformation,
			failureMessage, healedMessage, messageTimestamp, screenshot</step>...</steps>
	</result>

	The SCRIPTREPORTS row (already there when the script start was stored) gets the summary values.
	Test cases and steps, when the XML has any, replace the stored ones of the script.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="suiteId"/>

	<xsl:template match="/">
		<xsl:apply-templates select="result"/>
	</xsl:template>

	<xsl:template match="result">
		<xsl:variable name="scriptReportId">
			<xsl:call-template name="sql"><xsl:with-param name="value" select="summary/reportId"/></xsl:call-template>
		</xsl:variable>
		<xsl:variable name="suiteReportId">
			<xsl:call-template name="sql"><xsl:with-param name="value" select="$suiteId"/></xsl:call-template>
		</xsl:variable>
		<xsl:variable name="scriptName">
			<xsl:call-template name="sql"><xsl:with-param name="value" select="summary/scriptName"/></xsl:call-template>
		</xsl:variable>

		<xsl:text>MERGE INTO SCRIPTREPORTS (SCRIPTREPORTID, SUITEREPORTID, SCRIPTNAME, SCRIPTSTATUS, TIMETAKEN, TOTALSTEPS, FAILURES, ERRORS, TCCOUNT, TCPASSED, TCFAILED, NODEHOST, NODEPORT, LOADCOUNT) KEY (SCRIPTREPORTID) VALUES (</xsl:text>
		<xsl:value-of select="$scriptReportId"/>
		<xsl:text>, </xsl:text><xsl:value-of select="$suiteReportId"/>
		<xsl:text>, </xsl:text><xsl:value-of select="$scriptName"/>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/status"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/timeTaken"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/steps"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/failures"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/errors"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/tcCount"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/tcPassed"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/tcFailed"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/nodeHost"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/nodePort"/></xsl:call-template>
		<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="summary/load"/></xsl:call-template>
		<xsl:text>);&#10;</xsl:text>

		<xsl:if test="testCaseSummaries/testCaseSummary">
			<xsl:text>DELETE FROM TESTCASEREPORTS WHERE SCRIPTREPORTID = </xsl:text>
			<xsl:value-of select="$scriptReportId"/>
			<xsl:text>;&#10;</xsl:text>
		</xsl:if>
		<xsl:for-each select="testCaseSummaries/testCaseSummary">
			<xsl:text>INSERT INTO TESTCASEREPORTS (TESTCASEREPORTID, SCRIPTREPORTID, SUITEREPORTID, SUITEID, SCRIPTNAME, DESCRIPTION, TCSTATUS, TIMETAKEN, FAILUREMESSAGE) VALUES (</xsl:text>
			<xsl:call-template name="sql"><xsl:with-param name="value" select="testCaseReportId"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:value-of select="$scriptReportId"/>
			<xsl:text>, </xsl:text><xsl:value-of select="$suiteReportId"/>
			<xsl:text>, COALESCE((SELECT SUITEID FROM SCRIPTREPORTS WHERE SCRIPTREPORTID = </xsl:text>
			<xsl:value-of select="$scriptReportId"/>
			<xsl:text>), </xsl:text><xsl:value-of select="$suiteReportId"/><xsl:text>)</xsl:text>
			<xsl:text>, </xsl:text><xsl:value-of select="$scriptName"/>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="description"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="status"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="timeTaken"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="failureMessage"/></xsl:call-template>
			<xsl:text>);&#10;</xsl:text>
		</xsl:for-each>

		<xsl:if test="steps/step">
			<xsl:text>DELETE FROM STEPREPORTS WHERE SCRIPTREPORTID = </xsl:text>
			<xsl:value-of select="$scriptReportId"/>
			<xsl:text>;&#10;</xsl:text>
		</xsl:if>
		<xsl:for-each select="steps/step">
			<xsl:text>INSERT INTO STEPREPORTS (SCRIPTREPORTID, STEPID, STEPMESSAGE, MESSAGETYPE, MESSAGESUBTYPE, DEBUGINFORMATION, FAILUREMESSAGE, HEALEDMESSAGE, MESSAGETIMESTAMP, SCREENSHOT) VALUES (</xsl:text>
			<xsl:value-of select="$scriptReportId"/>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="stepId"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="stepMessage"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="messageType"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="messageSubType"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="debugInformation"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="failureMessage"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="healedMessage"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="messageTimestamp"/></xsl:call-template>
			<xsl:text>, </xsl:text><xsl:call-template name="sql"><xsl:with-param name="value" select="screenshot"/></xsl:call-template>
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
