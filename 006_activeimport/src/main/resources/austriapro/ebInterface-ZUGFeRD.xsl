<?xml version="1.0" encoding="UTF-8"?>
<!-- Maps a ZUGFeRD invoice (1.0 CrossIndustryDocument or 2.x CrossIndustryInvoice) to the ebInterface 4.3 elements
     that the report template ebInterface_4p3_QR_sample reads. The paths match any namespace ("*:") and, where the
     two versions name the parents differently, search the descendants. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.ebinterface.at/schema/4p3/" xmlns:eb="http://www.ebinterface.at/schema/4p3/">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/*">
		<Invoice eb:InvoiceCurrency="{(//*:InvoiceCurrencyCode)[1]}">
			<InvoiceNumber><xsl:value-of select="*[ends-with(local-name(), 'ExchangedDocument')]/*:ID"/></InvoiceNumber>
			<!-- DateTimeString format 102: yyyyMMdd -->
			<InvoiceDate><xsl:value-of select="replace(*[ends-with(local-name(), 'ExchangedDocument')]/*:IssueDateTime/*:DateTimeString, '^(\d{4})(\d{2})(\d{2})$', '$1-$2-$3')"/></InvoiceDate>
			<Biller><Address><Name><xsl:value-of select="(//*:SellerTradeParty)[1]/*:Name"/></Name></Address></Biller>
			<InvoiceRecipient><Address><Name><xsl:value-of select="(//*:BuyerTradeParty)[1]/*:Name"/></Name></Address></InvoiceRecipient>
			<Details>
				<ItemList>
					<xsl:for-each select="//*:IncludedSupplyChainTradeLineItem">
						<ListLineItem>
							<Description><xsl:value-of select="*:SpecifiedTradeProduct/*:Name"/></Description>
							<Quantity eb:Unit="{(.//*:BilledQuantity)[1]/@unitCode}"><xsl:value-of select="(.//*:BilledQuantity)[1]"/></Quantity>
							<UnitPrice><xsl:value-of select="(.//*:NetPriceProductTradePrice/*:ChargeAmount)[1]"/></UnitPrice>
							<LineItemAmount><xsl:value-of select="(.//*:LineTotalAmount)[1]"/></LineItemAmount>
						</ListLineItem>
					</xsl:for-each>
				</ItemList>
			</Details>
			<TotalGrossAmount><xsl:value-of select="(//*:GrandTotalAmount)[1]"/></TotalGrossAmount>
		</Invoice>
	</xsl:template>
</xsl:stylesheet>
