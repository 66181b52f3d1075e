<?xml version="1.0" encoding="UTF-8"?>
<!--
  Shared part of the html report pages; every page imports it (and the pdf and email types import
  the pages). It holds the parameters the Java code passes, the page head (styles and script,
  inlined or linked), the URLs of the report pages, and generic tables that show every child
  element of the rows they are given. A page or an importing stylesheet overrides any template
  here by defining one with the same name or match.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="no" doctype-system="about:legacy-compat"/>

	<!-- "true" when the running server serves the page: links go to /_s_/dyn/pro/DBReports_*.
	     Otherwise the page is an offline file: links go to the file names of report.properties. -->
	<xsl:param name="useDBURL" select="'false'"/>
	<xsl:param name="lang" select="''"/>
	<!-- Offline reports (ReportType): "false" links common.js / the css files copied beside the page. -->
	<xsl:param name="inlineJS" select="'true'"/>
	<xsl:param name="inlineCSS" select="'true'"/>
	<xsl:param name="inlineTCImages" select="'false'"/>
	<xsl:param name="testcaseWise" select="'false'"/>
	<!-- "true" when the offline page lies one folder below the report folder. -->
	<xsl:param name="innerDir" select="'false'"/>

	<xsl:variable name="served" select="$useDBURL = 'true'"/>
	<xsl:variable name="reportsURL" select="'/_s_/dyn/pro/DBReports_'"/>
	<xsl:variable name="up">
		<xsl:if test="$innerDir = 'true'">../</xsl:if>
	</xsl:variable>
	<!-- Screenshots: served pages show them through DBReports_viewFile (common.js adds the images
	     folder to each data-image name); offline reports copy the images into images/ beside the
	     suite page (images.dir). -->
	<xsl:variable name="imagesURL">
		<xsl:choose>
			<xsl:when test="$served"><xsl:value-of select="concat($reportsURL, 'viewFile?f=')"/></xsl:when>
			<xsl:when test="$innerDir = 'true' and $inlineTCImages != 'true'">../images/</xsl:when>
			<xsl:otherwise>images/</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>
	<xsl:variable name="htdocsCSS" select="'../../../htdocs/spr/css/'"/>

	<!-- Column header of a generic table: the child element names of the rows, in first-seen order. -->
	<xsl:key name="cells" match="*" use="concat(name(..), '|', name())"/>

	<!-- ===== page head ===== -->

	<xsl:template name="head">
		<xsl:param name="title"/>
		<title><xsl:value-of select="$title"/></title>
		<xsl:call-template name="style">
			<xsl:with-param name="doc" select="concat($htdocsCSS, 'reports_styles.css')"/>
			<xsl:with-param name="file" select="'styles.css'"/>
		</xsl:call-template>
		<xsl:call-template name="style">
			<xsl:with-param name="doc" select="'common.css'"/>
			<xsl:with-param name="file" select="'common.css'"/>
		</xsl:call-template>
		<xsl:call-template name="page-styles"/>
		<xsl:choose>
			<xsl:when test="$inlineJS = 'false' and not($served)">
				<script src="{$up}common.js"></script>
			</xsl:when>
			<xsl:otherwise>
				<script><xsl:value-of select="document('common.js')/js" disable-output-escaping="yes"/></script>
			</xsl:otherwise>
		</xsl:choose>
		<xsl:call-template name="print-head"/>
	</xsl:template>

	<!-- Pages with steps add the script report styles. -->
	<xsl:template name="page-styles"/>

	<!-- The pdf pages (config/reports/pdf/common.xsl) add their print styles and script here. -->
	<xsl:template name="print-head"/>

	<xsl:template name="script-styles">
		<xsl:call-template name="style">
			<xsl:with-param name="doc" select="concat($htdocsCSS, 'script_report_styles.css')"/>
			<xsl:with-param name="file" select="'script_report.css'"/>
		</xsl:call-template>
	</xsl:template>

	<!-- A style sheet, inlined (its file is also an XML document <css>text</css>) or linked. -->
	<xsl:template name="style">
		<xsl:param name="doc"/>
		<xsl:param name="file"/>
		<xsl:choose>
			<xsl:when test="$inlineCSS = 'false' and not($served)">
				<link rel="stylesheet" href="{$up}{$file}"/>
			</xsl:when>
			<xsl:otherwise>
				<style><xsl:value-of select="document($doc)/css" disable-output-escaping="yes"/></style>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- ===== URLs ===== -->

	<!-- URL of a report page for an id; empty when an offline report has no such page. -->
	<xsl:template name="url">
		<xsl:param name="page"/>
		<xsl:param name="id"/>
		<xsl:param name="extra" select="''"/>
		<xsl:variable name="eid">
			<xsl:call-template name="encode">
				<xsl:with-param name="s" select="string($id)"/>
			</xsl:call-template>
		</xsl:variable>
		<xsl:choose>
			<xsl:when test="$served"><xsl:value-of select="concat($reportsURL, $page, '?id=', $eid, $extra)"/></xsl:when>
			<xsl:when test="$page = 'suiteReport'"><xsl:value-of select="concat($up, 'index.html')"/></xsl:when>
			<xsl:when test="$page = 'scriptReport'"><xsl:value-of select="concat($up, $eid, '.html')"/></xsl:when>
			<xsl:when test="$page = 'failureReport'"><xsl:value-of select="concat($up, 'failure_report.html')"/></xsl:when>
			<xsl:when test="$page = 'testCaseReport'"><xsl:value-of select="concat($up, 'testcase_summary.html')"/></xsl:when>
			<xsl:when test="$page = 'reconciledReport'"><xsl:value-of select="concat($up, 'reconciled_report.html')"/></xsl:when>
		</xsl:choose>
	</xsl:template>

	<xsl:template name="link">
		<xsl:param name="page"/>
		<xsl:param name="id"/>
		<xsl:param name="text" select="$id"/>
		<xsl:param name="extra" select="''"/>
		<xsl:variable name="href">
			<xsl:call-template name="url">
				<xsl:with-param name="page" select="$page"/>
				<xsl:with-param name="id" select="$id"/>
				<xsl:with-param name="extra" select="$extra"/>
			</xsl:call-template>
		</xsl:variable>
		<xsl:choose>
			<xsl:when test="string($href)"><a href="{$href}"><xsl:value-of select="$text"/></a></xsl:when>
			<xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- Percent-encodes the characters that would end or change a query value. -->
	<xsl:template name="encode">
		<xsl:param name="s"/>
		<xsl:choose>
			<xsl:when test="translate($s, '%&amp;#+ ?&quot;', '') = $s"><xsl:value-of select="$s"/></xsl:when>
			<xsl:otherwise>
				<xsl:variable name="c" select="substring($s, 1, 1)"/>
				<xsl:choose>
					<xsl:when test="$c = '%'">%25</xsl:when>
					<xsl:when test="$c = '&amp;'">%26</xsl:when>
					<xsl:when test="$c = '#'">%23</xsl:when>
					<xsl:when test="$c = '+'">%2B</xsl:when>
					<xsl:when test="$c = ' '">%20</xsl:when>
					<xsl:when test="$c = '?'">%3F</xsl:when>
					<xsl:when test="$c = '&quot;'">%22</xsl:when>
					<xsl:otherwise><xsl:value-of select="$c"/></xsl:otherwise>
				</xsl:choose>
				<xsl:call-template name="encode">
					<xsl:with-param name="s" select="substring($s, 2)"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- Links of one suite run to its other pages. -->
	<xsl:template name="suite-nav">
		<xsl:param name="id"/>
		<xsl:param name="name" select="''"/>
		<xsl:variable name="eid">
			<xsl:call-template name="encode">
				<xsl:with-param name="s" select="string($id)"/>
			</xsl:call-template>
		</xsl:variable>
		<div class="nav noprint">
			<xsl:if test="$served"><a href="{$reportsURL}execute">run history</a></xsl:if>
			<xsl:call-template name="link">
				<xsl:with-param name="page" select="'suiteReport'"/>
				<xsl:with-param name="id" select="$id"/>
				<xsl:with-param name="text" select="'suite report'"/>
			</xsl:call-template>
			<xsl:text> </xsl:text>
			<xsl:call-template name="link">
				<xsl:with-param name="page" select="'failureReport'"/>
				<xsl:with-param name="id" select="$id"/>
				<xsl:with-param name="text" select="'failure analysis'"/>
			</xsl:call-template>
			<xsl:text> </xsl:text>
			<xsl:call-template name="link">
				<xsl:with-param name="page" select="'nodeAnalysis'"/>
				<xsl:with-param name="id" select="$id"/>
				<xsl:with-param name="text" select="'node analysis'"/>
			</xsl:call-template>
			<xsl:text> </xsl:text>
			<xsl:call-template name="link">
				<xsl:with-param name="page" select="'testCaseReport'"/>
				<xsl:with-param name="id" select="$id"/>
				<xsl:with-param name="text" select="'test cases'"/>
			</xsl:call-template>
			<xsl:text> </xsl:text>
			<xsl:if test="starts-with($id, 'LOAD_')">
				<xsl:call-template name="link">
					<xsl:with-param name="page" select="'reconciledReport'"/>
					<xsl:with-param name="id" select="$id"/>
					<xsl:with-param name="text" select="'reconciled report'"/>
				</xsl:call-template>
				<xsl:text> </xsl:text>
			</xsl:if>
			<xsl:if test="$served">
				<xsl:if test="substring($name, string-length($name) - 3) = '.csv'">
					<a href="{$reportsURL}csvTestCasesReport?id={$eid}">csv test cases</a>
				</xsl:if>
				<a href="{$reportsURL}downloadArchive?id={$eid}&amp;type=html">html archive</a>
				<a href="{$reportsURL}downloadArchive?id={$eid}&amp;type=excel">excel archive</a>
				<a href="{$reportsURL}allArtifactsAsZip?suiteReportId={$eid}">artifacts</a>
				<a href="{$reportsURL}downloadConsoleLogs?suiteReportId={$eid}" data-console-logs="{$id}" style="display:none">console logs</a>
			</xsl:if>
		</div>
	</xsl:template>

	<!-- ===== generic tables ===== -->

	<!-- One table row per element of $rows, one column per child element name (a row with two
	     children of one name, as a join gives, shows both in the cell). -->
	<xsl:template name="table">
		<xsl:param name="rows"/>
		<xsl:param name="cols" select="$rows[1]/* | $rows/*[generate-id() = generate-id(key('cells', concat(name(..), '|', name()))[1])]"/>
		<xsl:param name="class" select="''"/>
		<xsl:choose>
			<xsl:when test="not($rows)">
				<p class="empty">none</p>
			</xsl:when>
			<xsl:otherwise>
				<table class="{$class}">
					<tr>
						<xsl:apply-templates select="$rows[1]" mode="head-start"/>
						<xsl:for-each select="$cols">
							<th><xsl:value-of select="name()"/></th>
						</xsl:for-each>
					</tr>
					<xsl:for-each select="$rows">
						<xsl:variable name="row" select="."/>
						<tr>
							<xsl:attribute name="class"><xsl:call-template name="row-class"/></xsl:attribute>
							<xsl:apply-templates select="." mode="row-start"/>
							<xsl:for-each select="$cols">
								<td>
									<xsl:for-each select="$row/*[name() = name(current())]">
										<xsl:if test="position() > 1"><br/></xsl:if>
										<xsl:apply-templates select="." mode="cell"/>
									</xsl:for-each>
								</td>
							</xsl:for-each>
						</tr>
					</xsl:for-each>
				</table>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- Hooks: extra leading columns of a generic table (none by default). -->
	<xsl:template match="*" mode="head-start"/>
	<xsl:template match="*" mode="row-start"/>

	<!-- One element shown as a two-column table: child name, value. -->
	<xsl:template name="record">
		<xsl:param name="row"/>
		<xsl:choose>
			<xsl:when test="not($row/*)">
				<p class="empty">none</p>
			</xsl:when>
			<xsl:otherwise>
				<table class="record">
					<xsl:for-each select="$row/*">
						<tr>
							<th><xsl:value-of select="name()"/></th>
							<td><xsl:apply-templates select="." mode="cell"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- Row class: passed / failed / other, from the row's status column. -->
	<xsl:template name="row-class">
		<xsl:call-template name="status-class">
			<xsl:with-param name="s" select="*[self::SCRIPTSTATUS or self::SUITESTATUS or self::TCSTATUS or self::ROWSTATUS or self::MESSAGETYPE][1]"/>
		</xsl:call-template>
	</xsl:template>

	<xsl:template name="status-class">
		<xsl:param name="s"/>
		<xsl:variable name="u" select="translate(normalize-space($s), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')"/>
		<xsl:choose>
			<xsl:when test="$u = 'SUCCESS' or $u = 'PASSED' or $u = 'PASS'">passed</xsl:when>
			<xsl:when test="contains($u, 'FAIL') or contains($u, 'ERROR') or contains($u, 'ABORT')">failed</xsl:when>
			<xsl:otherwise>other</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- ===== cells ===== -->

	<xsl:template match="*" mode="cell">
		<xsl:choose>
			<xsl:when test="*/*">
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="*"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:when test="*">
				<xsl:call-template name="record">
					<xsl:with-param name="row" select="."/>
				</xsl:call-template>
			</xsl:when>
			<xsl:when test="contains(., '&#10;')">
				<pre><xsl:value-of select="."/></pre>
			</xsl:when>
			<xsl:otherwise>
				<xsl:value-of select="."/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="SCRIPTSTATUS | SUITESTATUS | TCSTATUS | ROWSTATUS | MESSAGETYPE | MESSAGESUBTYPE" mode="cell">
		<xsl:call-template name="status"/>
	</xsl:template>

	<xsl:template name="status">
		<xsl:param name="s" select="string(.)"/>
		<xsl:variable name="class">
			<xsl:call-template name="status-class">
				<xsl:with-param name="s" select="$s"/>
			</xsl:call-template>
		</xsl:variable>
		<xsl:if test="string($s)">
			<span class="status {$class}"><xsl:value-of select="$s"/></span>
		</xsl:if>
	</xsl:template>

	<!-- A comma-separated status list (run history grouped by suite). -->
	<xsl:template match="STATUSES" mode="cell">
		<xsl:call-template name="statuses">
			<xsl:with-param name="list" select="string(.)"/>
		</xsl:call-template>
	</xsl:template>

	<xsl:template name="statuses">
		<xsl:param name="list"/>
		<xsl:choose>
			<xsl:when test="contains($list, ',')">
				<xsl:call-template name="status">
					<xsl:with-param name="s" select="substring-before($list, ',')"/>
				</xsl:call-template>
				<xsl:text>, </xsl:text>
				<xsl:call-template name="statuses">
					<xsl:with-param name="list" select="substring-after($list, ',')"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="status">
					<xsl:with-param name="s" select="$list"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="SCRIPTREPORTID | reportId" mode="cell">
		<xsl:call-template name="link">
			<xsl:with-param name="page" select="'scriptReport'"/>
			<xsl:with-param name="id" select="string(.)"/>
		</xsl:call-template>
	</xsl:template>

	<xsl:template match="SUITEREPORTID | SUITEID | PARENTSUITEID" mode="cell">
		<xsl:if test="string(.) and . != 'null'">
			<xsl:call-template name="link">
				<xsl:with-param name="page" select="'suiteReport'"/>
				<xsl:with-param name="id" select="string(.)"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<xsl:template match="SCREENSHOT" mode="cell">
		<xsl:call-template name="images">
			<xsl:with-param name="list" select="string(.)"/>
			<xsl:with-param name="artifact" select="../MESSAGETYPE = 'ARTIFACT'"/>
		</xsl:call-template>
	</xsl:template>

	<!-- A script's files (StepReportInfo): links to them. -->
	<xsl:template match="summary/SCREENSHOTS | summary/ARTIFACTS | summary/OUTPUTS" mode="cell">
		<xsl:call-template name="images">
			<xsl:with-param name="list" select="string(.)"/>
			<xsl:with-param name="artifact" select="true()"/>
		</xsl:call-template>
	</xsl:template>

	<!-- Comma-separated image (or artifact) names, shown by the URL the images are served from. -->
	<xsl:template name="images">
		<xsl:param name="list"/>
		<xsl:param name="artifact" select="false()"/>
		<xsl:variable name="first" select="normalize-space(substring-before(concat($list, ','), ','))"/>
		<xsl:if test="$first != '' and $first != 'null'">
			<xsl:variable name="src">
				<xsl:value-of select="$imagesURL"/>
				<xsl:call-template name="encode">
					<xsl:with-param name="s" select="$first"/>
				</xsl:call-template>
			</xsl:variable>
			<a href="{$src}" data-image="{$first}">
				<xsl:choose>
					<xsl:when test="$artifact"><xsl:value-of select="$first"/></xsl:when>
					<xsl:otherwise><img class="screenshot" src="{$src}" alt="{$first}" title="{$first}" data-image="{$first}"/></xsl:otherwise>
				</xsl:choose>
			</a>
			<xsl:text> </xsl:text>
		</xsl:if>
		<xsl:if test="contains($list, ',')">
			<xsl:call-template name="images">
				<xsl:with-param name="list" select="substring-after($list, ',')"/>
				<xsl:with-param name="artifact" select="$artifact"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<!-- The folder part of a path ("a/b/c.sah" gives "a/b"). -->
	<xsl:template name="dirname">
		<xsl:param name="path"/>
		<xsl:if test="contains($path, '/')">
			<xsl:value-of select="substring-before($path, '/')"/>
			<xsl:if test="contains(substring-after($path, '/'), '/')">
				<xsl:text>/</xsl:text>
				<xsl:call-template name="dirname">
					<xsl:with-param name="path" select="substring-after($path, '/')"/>
				</xsl:call-template>
			</xsl:if>
		</xsl:if>
	</xsl:template>

	<!-- Page for an id that the database does not have. -->
	<xsl:template name="not-found">
		<xsl:param name="what"/>
		<p class="error">No <xsl:value-of select="$what"/> was found for this id.</p>
		<xsl:if test="$served">
			<div class="nav"><a href="/_s_/dyn/pro/DBReports">run history</a></div>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
