// Stand-in for the platform's names of the buffers that forms keep in Redis (the first part of a MemoryBuffer key).
package site.diteng.common.admin.services.cache;

public enum BufferType {
    /** Values a form keeps for one user between requests (search input, messages, selections). */
    getUserForm,
    /** Values that a kanban (dashboard) keeps per company. */
    getKanBan;
}
