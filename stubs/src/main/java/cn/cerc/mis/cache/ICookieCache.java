// Stand-in for the platform's marker of a cache kept per company that can be flushed when its data changes.
package cn.cerc.mis.cache;

import cn.cerc.db.core.IHandle;

public interface ICookieCache {
    void flush(IHandle handle);
}
