// kd.bos 平台的替身：事务句柄，见 TX。
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {
    final List<CommitListener> listeners = new ArrayList<>();
    int depth;
    private boolean rollbacked;

    public void markRollback() {
        rollbacked = true;
    }

    public void commit() {
    }

    @Override
    public void close() {
        if (--depth == 0) {
            TX.OUTERMOST.remove();
            for (CommitListener listener : listeners) {
                listener.onEnded(rollbacked);
            }
        }
    }
}
