package app.config2;

public class CellIdentifierConfig {

    /**
     * Only the upper bound is applied: 268435455 is 2^28 - 1, so 300000000 becomes 268435455, and
     * negative ids pass unchanged.
     */
    public void setCellIdentifier(int cellId) {
        // Clamped to the 28-bit range; the result is not stored
        cellId = Math.min(268435455, cellId);
    }
}
