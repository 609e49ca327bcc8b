// kd.bos 平台的替身：实体设计与数据不符，如取了实体中没有的字段。
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    public ORMDesignException(String message) {
        super(message);
    }
}
