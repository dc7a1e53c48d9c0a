package app.cert;

// Stands in for the cert.db row factory: builds the CertDbVersion row type of the given schema version, or null for an unsupported one.
public final class CertDbVersionFactory {

	private CertDbVersionFactory() {
	}

	public static CertDbVersion create(CertDbSchemaVersion version, long rowId, String issuedBy, String issuedTo,
			String uname, byte[] cert) {
		if (version == CertDbSchemaVersion.VERSION_1) {
			return new CertDbVersion1(version, rowId, issuedBy, issuedTo, uname, cert);
		}
		return null;
	}
}
