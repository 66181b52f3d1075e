<?xml version="1.0" encoding="UTF-8"?>
<!-- The html page, for the email report type (see report.properties). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../html/failure_report.xsl"/>
</xsl:stylesheet>
