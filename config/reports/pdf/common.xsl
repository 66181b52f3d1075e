<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shared part of the pdf pages: each page imports its html page, then this file, which fills the
  html head's "print-head" hook with the print styles and print.js (the script that prints a page
  opened by CDPPrintToPdf).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- Print styles of htdocs/spr/css/ (copied beside offline PDF reports); a page may name another. -->
	<xsl:variable name="printStyles" select="'script_report_print_styles.css'"/>

	<xsl:template name="print-head">
		<xsl:call-template name="style">
			<xsl:with-param name="doc" select="concat($htdocsCSS, $printStyles)"/>
			<xsl:with-param name="file" select="$printStyles"/>
		</xsl:call-template>
		<script><xsl:value-of select="document('print.js')/js" disable-output-escaping="yes"/></script>
	</xsl:template>
</xsl:stylesheet>
