// Stand-in for the framework's display modes of configurable blocks (the ordinal goes to SsrBlock.display: 0 hides).
package cn.cerc.ui.core;

public enum ViewDisplay {
    默认隐藏, 选择显示, 强制显示;
}
