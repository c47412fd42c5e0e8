// Stand-in for the platform's company option DADefaultSupCode: 采购单预设供应商.
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

@Component
public class DADefaultSupCode extends CorpOption {
}
