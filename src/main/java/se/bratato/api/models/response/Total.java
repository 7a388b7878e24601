/*
 * Four counts (pending, unconfirmed, rejected, pending payment), each an int that stays 0 if never
 * set.
 */
package se.bratato.api.models.response;

public class Total {

    private int pending;
    private int unconfirmed;
    private int rejected;
    private int pendingPayment;

    public int getPending() {
        return pending;
    }

    public int getUnconfirmed() {
        return unconfirmed;
    }

    public int getRejected() {
        return rejected;
    }

    public int getPendingPayment() {
        return pendingPayment;
    }
}
