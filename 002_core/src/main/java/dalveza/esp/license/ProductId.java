package dalveza.esp.license;

/** The products and add-on modules a licence may be for. */
public enum ProductId {
	FontServerEnterprise, FontServerCoreClient, ExternalDatabase
}
