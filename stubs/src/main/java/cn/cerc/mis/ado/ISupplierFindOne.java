// Stand-in for the platform's supplier of one value found by its key parts (feeds a BatchCache).
package cn.cerc.mis.ado;

@FunctionalInterface
public interface ISupplierFindOne<T> {
    T get(String... keys);
}
