// Stand-in for the platform's BOM material: a part and its quantity per unit of the product.
package site.diteng.common.make.service;

public class MaterialData {
    private final String partCode;
    private final double needNum;

    public MaterialData(String partCode, double needNum) {
        this.partCode = partCode;
        this.needNum = needNum;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNeedNum() {
        return needNum;
    }
}
