// Stand-in for the platform's company option AvailableStockOption: 显示可用库存.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

@Component
public class AvailableStockOption extends CorpOption {
}
