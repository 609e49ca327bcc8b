// kd.bos 平台的替身：性能审计的句柄。
package kd.bos.audit;

public interface Auditable extends AutoCloseable {
    @Override
    void close();
}
