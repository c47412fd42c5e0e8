// Stand-in for the platform's industry kinds that a server can be set up for (ServerConfig.getIndustry()).
package site.diteng.common.admin.other;

public enum Original {
    CSM,
    CSP,
    FPL,
    OBM,
    OEM,
    ODM;
}
