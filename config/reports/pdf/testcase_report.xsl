<?xml version="1.0" encoding="UTF-8"?>
<!-- The html page, printable to PDF (see common.xsl), with the test-case print styles. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../html/testcase_report.xsl"/>
	<xsl:import href="common.xsl"/>

	<xsl:variable name="printStyles" select="'testcase_report_print_styles.css'"/>
</xsl:stylesheet>
