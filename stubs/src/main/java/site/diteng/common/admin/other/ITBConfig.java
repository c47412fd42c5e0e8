// Stand-in for the platform's mark of a class that holds the settings of a document type (no member is used here).
package site.diteng.common.admin.other;

public interface ITBConfig {
}
