<?xml version="1.0" encoding="UTF-8"?>
<!-- Run history as a workbook (DBReports runHistory, type=excel). Input: as html/suites_list.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="common.xsl"/>

	<xsl:template match="/">
		<workbook>
			<xsl:call-template name="sheet">
				<xsl:with-param name="name" select="'Runs'"/>
				<xsl:with-param name="rows" select="suiteSummaries/suiteSummary"/>
			</xsl:call-template>
			<xsl:call-template name="record-sheet">
				<xsl:with-param name="name" select="'Filter'"/>
				<xsl:with-param name="fields" select="suiteSummaries/totalSuite | suiteSummaries/dbType | suiteSummaries/error | suiteSummaries/filter/*"/>
			</xsl:call-template>
		</workbook>
	</xsl:template>
</xsl:stylesheet>
