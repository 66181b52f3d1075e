<?xml version="1.0" encoding="UTF-8"?>
<!-- Reconciled (load run) report, type=excel: DBReports.reconciledReport runs every type through
     the plain XSL transformer, so this is the html page (a table page that a spreadsheet opens). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../html/reconciled_report.xsl"/>
</xsl:stylesheet>
