// Stand-in for the platform's user option LocalDefaultWHIn: 默认入库仓别.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.UserOption;

@Component
public class LocalDefaultWHIn extends UserOption {
}
