// kd.bos 平台的替身：事务结束的监听。
package kd.bos.db.tx;

public interface CommitListener {
    void onEnded(boolean rollbacked);
}
