/*
 * Mutable holder of two public integers; only the action code has a setter, while both fields have
 * getters and can also be written directly.
 */
package net.ixrino;

public class QoeState {
     public int inheritSource;
     public int qoeActionCode;

    public int getInheritSource() {
        return inheritSource;
    }

    public int getQoeActionCode() {
        return qoeActionCode;
    }

    public void setQoeActionCode(int qoeActionCode) {
        this.qoeActionCode = qoeActionCode;
    }
}
