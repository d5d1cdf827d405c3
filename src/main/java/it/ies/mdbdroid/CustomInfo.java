package it.ies.mdbdroid;

import java.util.Date;

/**
 * Period and operator of a customer-mode download, and whether a sync only pushes data.
 */
public class CustomInfo {
    private final Date startDate;
    private final Date endDate;
    /**
     * Boxed, so it may be null.
     */
    private final Integer idOperatore;
    /**
     * The constructor does not set this, so it stays false until setOnlyPush is called.
     */
    private boolean onlyPush;

    public CustomInfo(Date startDate, Date endDate, Integer idOperatore) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.idOperatore = idOperatore;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Integer getIDOPeratore() {
        return idOperatore;
    }

    public boolean getOnlyPush() {
        return onlyPush;
    }

    public void setOnlyPush(boolean onlyPush) {
        this.onlyPush = onlyPush;
    }
}
