// Stand-in for the platform's active shopping record: the document (type and number) the cart is filling.
package site.diteng.common.ord.other;

public class ShoppingRecord {
    private final String tb;
    private final String tbNo;

    public ShoppingRecord(String tb, String tbNo) {
        this.tb = tb;
        this.tbNo = tbNo;
    }

    public String getTb() {
        return tb;
    }

    public String getTbNo() {
        return tbNo;
    }
}
