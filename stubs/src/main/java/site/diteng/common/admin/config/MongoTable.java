// Stand-in for the platform's names of the document collections (kept by MongoQuery's replacement over MariaDB).
package site.diteng.common.admin.config;

public class MongoTable {

    /** Lot number settings of a company. */
    public static String getLotNoInfo() {
        return "lotnoinfo";
    }

    /** Parts of customers. */
    public static String getCusPart() {
        return "cuspart";
    }
}
