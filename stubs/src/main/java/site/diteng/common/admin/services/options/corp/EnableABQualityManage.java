// Stand-in for the platform's company option EnableABQualityManage: 进货品质管理选项.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

@Component
public class EnableABQualityManage extends CorpOption {
}
