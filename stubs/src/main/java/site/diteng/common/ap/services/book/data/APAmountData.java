// Stand-in for the platform's payable movement: an amount added to what the company owes a supplier.
package site.diteng.common.ap.services.book.data;

import cn.cerc.db.core.FastDate;

public class APAmountData {
    private String objCode;
    private FastDate date;
    private String currency;
    private double addAmount;
    private double taxAmount;

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public FastDate getDate() {
        return date;
    }

    public void setDate(FastDate date) {
        this.date = date;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public void setAddAmount(double addAmount) {
        this.addAmount = addAmount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }
}
