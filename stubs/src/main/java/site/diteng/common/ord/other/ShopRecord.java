// Stand-in for the platform's shopping cart item: a part with quantity, price and remark handed to a form.
package site.diteng.common.ord.other;

public class ShopRecord {
    private String partCode;
    private double num;
    private double oriup;
    private String remark = "";
    private boolean spare;

    public ShopRecord(String partCode, double num) {
        this.partCode = partCode;
        this.num = num;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNum() {
        return num;
    }

    public double getOriup() {
        return oriup;
    }

    public ShopRecord setOriup(double oriup) {
        this.oriup = oriup;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public ShopRecord setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public boolean isSpare() {
        return spare;
    }

    public ShopRecord setSpare(boolean spare) {
        this.spare = spare;
        return this;
    }
}
