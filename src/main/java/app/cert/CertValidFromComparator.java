package app.cert;

import java.util.Comparator;

/************************************************************
 * Compare methods for support collection APIs.
 ************************************************************/
public class CertValidFromComparator implements Comparator {

    public CertValidFromComparator(CertificateManager manager) {}

    /******************************************
    * Compare two certificate holder elements
    * by checking validity period
    ******************************************/
    @Override
    public int compare(Object object1, Object object2) {
        int val;
        CertificateHolder certHolder1 = (CertificateHolder)object1;
        CertificateHolder certHolder2 = (CertificateHolder)object2;

        // Explicit comparisons rather than subtracting the two longs, so a large gap cannot
        // overflow the int result.
        if( certHolder1.getValidFromLong() < certHolder2.getValidFromLong()) {
            val = -1; // Less than is negative
        } else if(certHolder1.getValidFromLong() == certHolder2.getValidFromLong()){
            // Equal start times compare as 0, and Collections.sort is stable, so such certificates
            // keep their insertion order.
            val = 0; // Equal is zero
        } else {
            val = 1; // More than is positive
        }

        return val;
    }
}
