// Stand-in for the platform's cache scope of a service result: shared by the company or kept per user.
package cn.cerc.mis.core;

public enum ServiceCacheLevel {
    corp,
    user;
}
