// Stand-in for the platform's entity checks: refuses a value longer than the column's declared length.
package site.diteng.common.pdm.utils;

import java.lang.reflect.Field;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import jakarta.persistence.Column;

public class EntityUtils {

    public static void validateEntityFieldLength(Class<?> clazz, String fieldCode, int length)
            throws DataValidateException {
        for (Class<?> item = clazz; item != null; item = item.getSuperclass()) {
            try {
                Field field = item.getDeclaredField(fieldCode);
                Column column = field.getAnnotation(Column.class);
                if (column != null && length > column.length()) {
                    String name = Utils.isEmpty(column.name()) ? fieldCode : column.name();
                    throw new DataValidateException(
                            String.format(Lang.as("%s 的长度不能超过 %d"), name, column.length()));
                }
                return;
            } catch (NoSuchFieldException e) {
                // look in the parent class
            }
        }
    }
}
