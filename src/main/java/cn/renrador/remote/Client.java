/*
 * Base for remote clients, holding a connection-state listener that subclasses read through the
 * protected field.
 */
package cn.renrador.remote;

public class Client {
    protected RemoteAdapter.OnRemoteConnectListener onRemoteConnectListener = null;

    /**
     * 回调函数
     *
     * @param listener
     */
    public void setOnRemoteConnectListener(RemoteAdapter.OnRemoteConnectListener listener) {
        onRemoteConnectListener = listener;
    }
}
