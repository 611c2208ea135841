<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the audio service's sounds XML into the page's list of links, or "single::html::file" for one sound. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
	<xsl:template match="/sounds">
		<xsl:choose>
			<xsl:when test="count(sound) = 1">
				<xsl:text>single::</xsl:text>
				<span class="sound"><xsl:value-of select="sound/@label"/></span>
				<xsl:text>::</xsl:text>
				<xsl:value-of select="sound/@url"/>
			</xsl:when>
			<xsl:when test="count(sound) = 0">
				<span class="sound">Ingen lydfiler funnet.</span>
			</xsl:when>
			<xsl:otherwise>
				<ul class="sounds">
					<xsl:for-each select="sound">
						<li><a href="?audioFile={@url}"><xsl:value-of select="@label"/></a></li>
					</xsl:for-each>
				</ul>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
