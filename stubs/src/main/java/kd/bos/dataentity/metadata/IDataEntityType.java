// Platform stand-in: the type of a record or of a row, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
