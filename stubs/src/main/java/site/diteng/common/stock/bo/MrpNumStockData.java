// Stand-in for the platform's MRP movement: changes of order, plan, make and purchase quantity of a part.
package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;

public class MrpNumStockData {
    private Datetime date;
    private String partCode;
    private String cwCode;
    private double ordNum;
    private double planNum;
    private double makeNum;
    private double purNum;

    public Datetime getDate() {
        return date;
    }

    public void setDate(Datetime date) {
        this.date = date;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getCwCode() {
        return cwCode;
    }

    public void setCwCode(String cwCode) {
        this.cwCode = cwCode;
    }

    public double getOrdNum() {
        return ordNum;
    }

    public void setOrdNum(double ordNum) {
        this.ordNum = ordNum;
    }

    public double getPlanNum() {
        return planNum;
    }

    public void setPlanNum(double planNum) {
        this.planNum = planNum;
    }

    public double getMakeNum() {
        return makeNum;
    }

    public void setMakeNum(double makeNum) {
        this.makeNum = makeNum;
    }

    public double getPurNum() {
        return purNum;
    }

    public void setPurNum(double purNum) {
        this.purNum = purNum;
    }
}
