// Stand-in for the platform's list of customers with their own features: the plugin marks of customer-specific behaviour (on only for a company that has such a plugin bean) and the companies of each customer group, named in the settings (customer.<group>, comma separated company numbers; none by default).
package site.diteng.common.admin.config;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.mis.plugins.Plugin;

public class CustomerList {

    /** Mark of the features of one customer (group JiangShan). */
    public interface Customer_JiangShan extends Plugin {
    }

    /** Mark of the features of one OEM customer. */
    public interface OEM_214021 extends Plugin {
    }

    public static List<String> CustomerJiangShanList() {
        return corpList("JiangShan");
    }

    public static List<String> CustomerWeiPaiList() {
        return corpList("WeiPai");
    }

    public static List<String> CustomerYouChengList() {
        return corpList("YouCheng");
    }

    public static List<String> CustomerYouHuiList() {
        return corpList("YouHui");
    }

    static List<String> corpList(String group) {
        List<String> items = new ArrayList<>();
        for (String item : ConfigReader.instance().getProperty("customer." + group, "").split(",")) {
            if (!item.isBlank())
                items.add(item.trim());
        }
        return items;
    }
}
