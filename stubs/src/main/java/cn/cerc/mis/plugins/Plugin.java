// Stand-in for the platform's plugin marker: a plugin interface extends it, and its Spring beans are the plugins.
package cn.cerc.mis.plugins;

public interface Plugin {
}
