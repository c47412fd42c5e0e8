// Stand-in for the platform's entity without fields (a service's head or body that carries nothing).
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}
