// Stand-in for the platform's MRP lock owner: its simple name names the lock that MRP saves of a company share.
package site.diteng.common.stock.utils;

public class MRPAutoLocker {
}
