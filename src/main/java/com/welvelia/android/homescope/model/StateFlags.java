package com.welvelia.android.homescope.model;

/**
 * Mutable holder of flags and a status string. Flags default to false and status defaults to null.
 */
public class StateFlags  {
    private boolean flagA = false;
    private boolean flagB = false;
    private boolean flagC = false;
    private boolean flagD = false;
    private boolean flagE = false;
    private boolean flagF = false;
    private boolean flagG = false;
    private boolean flagH = false;
    private String status = null;

    public void setStatus(String pStatus) {
        status = pStatus;
    }

    public void setFlagA(boolean pFlagA) {
        flagA = pFlagA;
    }

    public boolean isFlagA() {
        return flagA;
    }

    public void setFlagB(boolean pFlagB) {
        flagB = pFlagB;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public void setFlagC(boolean pFlagC) {
        flagC = pFlagC;
    }

    public boolean isFlagD() {
        return flagD;
    }

    public void setFlagD(boolean pFlagD) {
        flagD = pFlagD;
    }

    public boolean isFlagE() {
        return flagE;
    }

    public void setFlagE(boolean pFlagE) {
        flagE = pFlagE;
    }

    public boolean isFlagG() {
        return flagG;
    }

    public void setFlagF(boolean pFlagF) {
        flagF = pFlagF;
    }

    public boolean isFlagH() {
        return flagH;
    }

    public String getStatus() {
        return status;
    }

    public void setFlagG(boolean pFlagG) {
        flagG = pFlagG;
    }

    public void setFlagH(boolean pFlagH) {
        flagH = pFlagH;
    }

    /**
     * Flag H is not counted. C and F have no getters and matter only here.
     */
    public boolean isAnyFlagSet() {
        return flagB || flagE || flagD || flagC || flagF || flagA || flagG;
    }

    @Override
    public String toString() {
        return "";
    }
}
