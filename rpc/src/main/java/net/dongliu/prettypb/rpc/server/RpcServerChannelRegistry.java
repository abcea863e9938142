/*
 * Keeps the set of live RpcServerChannel objects, safe to change from any thread.
 */
package net.dongliu.prettypb.rpc.server;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open client connections.
 */
public class RpcServerChannelRegistry {
    /**
     * RpcServerChannel does not override equals, so entries are by identity; adding the same
     * object twice keeps one entry.
     */
    private final Set<RpcServerChannel> rpcServerChannels = ConcurrentHashMap.newKeySet();

    public void addRpcServerChannel(RpcServerChannel rpcServerChannel) {
        rpcServerChannels.add(rpcServerChannel);
    }

    public void removeRpcServerChannel(RpcServerChannel rpcServerChannel) {
        rpcServerChannels.remove(rpcServerChannel);
    }

    public Set<RpcServerChannel> getRpcServerChannels() {
        // A read-only live view: later adds and removes show through, as
        // closedChannelLeavesTheRegistry relies on.
        return Collections.unmodifiableSet(rpcServerChannels);
    }
}
