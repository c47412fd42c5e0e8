// Stand-in for the platform's company option DeptStockDefCWCode: 部门库存预设仓别.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

@Component
public class DeptStockDefCWCode extends CorpOption {
}
