// Stand-in for the framework's alignment of grid cells.
package cn.cerc.ui.ssr.core;

public enum AlginEnum {
    left, center, right;
}
