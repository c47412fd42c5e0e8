// Stand-in for the framework's number item of a phone block.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.VuiField;

public class BlockNumberField extends VuiField<BlockNumberField> {
    public BlockNumberField(String title, String field) {
        super(Kind.number, title, field);
    }
}
