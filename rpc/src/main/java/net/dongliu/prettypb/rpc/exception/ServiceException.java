/*
 * An unchecked exception that carries only a message.
 */
package net.dongliu.prettypb.rpc.exception;

public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
