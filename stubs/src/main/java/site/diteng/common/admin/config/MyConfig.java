// Stand-in for the platform's site settings: the public address of the site (app.external, by default this machine on http.port) and the product name that printed reports carry (product.pdfSysName, empty by default).
package site.diteng.common.admin.config;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.ConfigReader;

@Component
public class MyConfig {

    /** The address under which the site is reached from outside, without a trailing slash. */
    public String external() {
        ConfigReader config = ConfigReader.instance();
        String site = config.getProperty("app.external",
                "http://localhost:" + config.getProperty("http.port", "8080"));
        return site.endsWith("/") ? site.substring(0, site.length() - 1) : site;
    }

    public static ProductConfig product() {
        return new ProductConfig();
    }

    /** Settings about the product itself. */
    public static class ProductConfig {
        /** The system name printed at the top of PDF reports. */
        public String pdfSysName() {
            return ConfigReader.instance().getProperty("product.pdfSysName", "");
        }
    }
}
