package app.wlan.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.connection.telemetry.NetworkUtil;

/** The login methods: the engine's switches dispatch on these ordinals and on the profile's names. */
public class AccessTypeTest {

    @Test
    public void ordinalsAndProfileNamesOfTheLoginMethods() {
        assertEquals(2, AccessType.FHIS.ordinal());
        assertEquals(3, AccessType.FHIS2.ordinal());
        assertEquals(4, AccessType.GIS.ordinal());
        assertEquals(5, AccessType.DS.ordinal());
        assertEquals(6, AccessType.FLT2.ordinal());
        assertEquals(7, AccessType.GC.ordinal());
        assertEquals(8, AccessType.CG.ordinal());
        assertEquals(9, AccessType.PRP1.ordinal());
        assertEquals(12, AccessType.FLT1.ordinal());
        // a profile's access procedure names the method and back
        for (AccessType type : new AccessType[] {AccessType.FHIS, AccessType.FHIS2, AccessType.GIS, AccessType.DS,
                AccessType.GC, AccessType.CG, AccessType.PRP1, AccessType.FLT1, AccessType.FLT2}) {
            assertEquals(type, NetworkUtil.getAccessType(NetworkUtil.getAccessProcedure(type)));
        }
    }
}
