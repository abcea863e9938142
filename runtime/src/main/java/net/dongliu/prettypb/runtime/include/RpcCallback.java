package net.dongliu.prettypb.runtime.include;

/**
 * Receives the result of an async rpc call: either the value or the error.
 */
public interface RpcCallback<T> {

    void onFinished(T value);

    void onError(Exception exception);
}
