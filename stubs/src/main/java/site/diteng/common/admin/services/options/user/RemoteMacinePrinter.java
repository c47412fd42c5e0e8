// Stand-in for the platform's user option RemoteMacinePrinter: 默认远程打印设备.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.UserOption;

@Component
public class RemoteMacinePrinter extends UserOption {
}
