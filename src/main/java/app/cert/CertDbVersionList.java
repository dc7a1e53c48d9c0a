/*
 * Plain list of CertDbVersion rows returned by CertDatabase.query.
 */
package app.cert;

import java.util.ArrayList;

public class CertDbVersionList extends ArrayList<CertDbVersion>{

}
