// kd.bos 平台的替身：当前线程的事务。嵌套的事务（requiresNew 也一样）并入最外层，
// 监听在最外层关闭时执行；写入即时生效，回滚不撤销。
package kd.bos.db.tx;

public class TX {
    static final ThreadLocal<TXHandle> OUTERMOST = new ThreadLocal<>();

    public static TXHandle required(String name) {
        TXHandle handle = OUTERMOST.get();
        if (handle == null) {
            handle = new TXHandle();
            OUTERMOST.set(handle);
        }
        handle.depth++;
        return handle;
    }

    public static TXHandle requiresNew() {
        return required("requiresNew");
    }

    public static void addCommitListener(CommitListener listener) {
        TXHandle handle = OUTERMOST.get();
        if (handle == null) {
            listener.onEnded(false);
        } else {
            handle.listeners.add(listener);
        }
    }
}
