// Stand-in for the platform's user option LocalDefaultWHOut: 默认出库仓别.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.UserOption;

@Component
public class LocalDefaultWHOut extends UserOption {
}
