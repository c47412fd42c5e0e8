// Stand-in for the platform's names of system buffers kept in Redis (MemoryBuffer keys).
package cn.cerc.mis.core;

public class SystemBuffer {
    /** Buffers kept per user; ExportKey holds the input of a service call that an export repeats. */
    public enum User {
        ExportKey;
    }
}
