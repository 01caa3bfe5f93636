/* Stand-in for the ERP platform (kd.bos): a named metadata element. */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
