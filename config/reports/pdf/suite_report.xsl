<?xml version="1.0" encoding="UTF-8"?>
<!-- The html page, printable to PDF (see common.xsl). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../html/suite_report.xsl"/>
	<xsl:import href="common.xsl"/>
</xsl:stylesheet>
