// Stand-in for the platform's cache levels of an entity.
package cn.cerc.db.core;

public enum CacheLevelEnum {
    Disabled, Redis, RedisAndSession
}
