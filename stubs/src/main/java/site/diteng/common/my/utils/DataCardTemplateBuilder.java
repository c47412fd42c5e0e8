// Stand-in for the platform's data-card template ids: the id under which a form keeps the layout of its cards.
package site.diteng.common.my.utils;

public class DataCardTemplateBuilder {

    public static String buildTemplateId(String formId) {
        return formId + "_dataCard";
    }
}
