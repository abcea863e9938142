/*
 * Drives RpcServerHandler alone on an EmbeddedChannel. Request and cancel beans are written
 * inbound directly, and replies are read back as WirePayload objects, with no framing or byte
 * codec in between. The executor has one thread, so its tasks run in queue order. blockExecutor
 * holds that thread so that requests wait in the queue. replies drains the outbound queue only
 * after every earlier task has run. JUnit Jupiter makes a new instance per test, so each test
 * starts with empty registries and a fresh channel.
 */
package net.dongliu.prettypb.rpc.server;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dongliu.prettypb.rpc.info.ServiceInfo;
import net.dongliu.prettypb.rpc.protocol.RpcCancel;
import net.dongliu.prettypb.rpc.protocol.RpcRequest;
import net.dongliu.prettypb.rpc.protocol.WirePayload;
import net.dongliu.prettypb.runtime.ExtensionRegistry;
import net.dongliu.prettypb.runtime.ProtoBufDecoder;
import net.dongliu.prettypb.runtime.ProtoBufEncoder;
import net.dongliu.prettypb.runtime.include.RpcCallback;
import net.dongliu.prettypb.runtime.mock2.AsyncPersonService;
import net.dongliu.prettypb.runtime.mock2.Company;
import net.dongliu.prettypb.runtime.mock2.Person;
import net.dongliu.prettypb.runtime.mock2.PersonService;
import net.dongliu.prettypb.runtime.mock2.Request;
import net.dongliu.prettypb.runtime.mock2.Response;
import org.junit.jupiter.api.Test;

class RpcServerHandlerTest {
    private final RpcServiceRegistry services = new RpcServiceRegistry();
    /**
     * A single thread with an unbounded queue. blockExecutor and replies depend on tasks running
     * one at a time, in submission order.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    private final RpcServerChannelRegistry channels = new RpcServerChannelRegistry();
    private final ExtensionRegistry extensions = new ExtensionRegistry();
    /**
     * Inbound writes run the handler on the calling thread; outbound messages are queued for
     * readOutbound.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel();

    /**
     * The channel is registered here, so closedChannelLeavesTheRegistry starts with one entry.
     */
    RpcServerHandlerTest() {
        RpcServerChannel rpcServerChannel = new RpcServerChannel(channel);
        channels.addRpcServerChannel(rpcServerChannel);
        channel.pipeline().addLast(new RpcServerHandler(rpcServerChannel, services, executor, channels, extensions));
    }

    /**
     * Answers with one Person whose id is the request's company id. A reply can then be tied to
     * its request: request(5) comes back as person id 5.
     */
    public static class PersonServiceImpl implements PersonService {
        @Override
        public Response getPersons(Request request) {
            Person person = new Person();
            person.setId(request.getCompany().getId());
            person.setMale(true);
            Response response = new Response();
            response.setPersonsList(List.of(person));
            return response;
        }
    }

    /**
     * Both getPersons forms give the same Response as PersonServiceImpl, so the expected reply is
     * the same either way.
     */
    public static class AsyncPersonServiceImpl implements AsyncPersonService {
        @Override
        public void getPersons(Request request, RpcCallback<Response> callback) {
            callback.onFinished(new PersonServiceImpl().getPersons(request));
        }

        public ListenableFuture<Response> getPersons(Request request) {
            return Futures.immediateFuture(new PersonServiceImpl().getPersons(request));
        }
    }

    /**
     * Writes the request inbound and returns; work the handler hands to the executor may still be
     * pending.
     */
    private void send(int correlationId, String servicePackage, String service, String method, byte[] requestBytes,
                      int timeoutMs) {
        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.setCorrelationId(correlationId);
        // Passing null still marks the package as set, but hasServicePackage then reports false.
        rpcRequest.setServicePackage(servicePackage);
        rpcRequest.setServiceIdentifier(service);
        rpcRequest.setMethodIdentifier(method);
        rpcRequest.setRequestBytes(requestBytes);
        rpcRequest.setTimeoutMs(timeoutMs);
        WirePayload payload = new WirePayload();
        payload.setRpcRequest(rpcRequest);
        channel.writeInbound(payload);
    }

    /**
     * Only the company id is set, and it comes back as the person id.
     */
    private static byte[] request(int companyId) {
        Company company = new Company();
        company.setId(companyId);
        Request request = new Request();
        request.setCompany(company);
        return ProtoBufEncoder.toBytes(request);
    }

    /**
     * Holds the executor's only thread until the latch is counted down. Requests sent in the
     * meantime wait in the queue, so a timeout can pass or a cancel can arrive before they run.
     */
    private CountDownLatch blockExecutor() {
        CountDownLatch gate = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                // An interrupt only ends the wait early.
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        return gate;
    }

    /**
     * Waits until the executor has run everything before, then takes the replies.
     */
    private List<WirePayload> replies() throws Exception {
        // The empty task sits behind everything queued so far. With one thread, its completion
        // means all earlier tasks have run. The 5-second limit throws instead of hanging.
        executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        List<WirePayload> replies = new ArrayList<>();
        // readOutbound returns null once the queue is empty; replies are kept in the order they
        // were written.
        for (WirePayload reply; (reply = channel.readOutbound()) != null; ) {
            replies.add(reply);
        }
        return replies;
    }

    private static void assertAnswered(WirePayload reply, int correlationId, int personId) {
        // Matches the reply to its request by correlation id.
        assertEquals(correlationId, reply.getRpcResponse().getCorrelationId());
        Response response = ProtoBufDecoder.fromBytes(Response.class, reply.getRpcResponse().getResponseBytes(),
                new ExtensionRegistry());
        assertEquals(personId, response.getPersonsList().get(0).getId());
    }

    private static void assertError(WirePayload reply, int correlationId, String messageStart) {
        assertEquals(correlationId, reply.getRpcError().getCorrelationId());
        // The actual message is passed as the failure text, so a mismatch shows what was sent.
        assertTrue(reply.getRpcError().getErrorMessage().startsWith(messageStart),
                reply.getRpcError().getErrorMessage());
    }

    @Test
    void syncCallIsAnswered() throws Exception {
        services.registerService(new PersonServiceImpl());
        // A null package still resolves by the simple name "PersonService". The expected reply has
        // correlation id 7 and person id 5.
        send(7, null, "PersonService", "getPersons", request(5), 0);
        List<WirePayload> replies = replies();
        assertEquals(1, replies.size());
        assertAnswered(replies.get(0), 7, 5);
    }

    @Test
    void asyncCallIsAnsweredThroughItsFuture() throws Exception {
        services.registerService(new AsyncPersonServiceImpl());
        // Here the name is given in full, package plus "PersonService". The expected reply has
        // correlation id 8 and person id 6.
        send(8, "prettypb.mock2", "PersonService", "getPersons", request(6), 0);
        List<WirePayload> replies = replies();
        assertEquals(1, replies.size());
        assertAnswered(replies.get(0), 8, 6);
    }

    @Test
    void unknownServiceOrMethodAndUndecodableRequestGetErrors() throws Exception {
        services.registerService(new PersonServiceImpl());
        // The three failures are expected in sending order: an unknown service, an unknown method,
        // then request bytes that do not decode as a Request.
        send(1, null, "NoService", "getPersons", request(5), 0);
        send(2, null, "PersonService", "noMethod", request(5), 0);
        send(3, null, "PersonService", "getPersons", new byte[]{0x0A, 5}, 0);
        List<WirePayload> replies = replies();
        assertEquals(3, replies.size());
        assertError(replies.get(0), 1, "Unknown Service: NoService");
        assertError(replies.get(1), 2, "Unknown Method: noMethod");
        assertError(replies.get(2), 3, "Invalid request protobuf:");
    }

    @Test
    void lateRequestTimesOutOnlyWhenTheServiceAllowsIt() throws Exception {
        PersonServiceImpl impl = new PersonServiceImpl();
        // Registered with true here and with false below; only the first registration is expected
        // to time out.
        services.registerService(impl, true);
        CountDownLatch gate = blockExecutor();
        // timeoutMs is 1. The 20 ms sleep while the executor is held means over 1 ms has passed
        // when the task runs, so 20 > 1 makes timeout() true.
        send(1, null, "PersonService", "getPersons", request(5), 1);
        Thread.sleep(20);
        gate.countDown();
        List<WirePayload> replies = replies();
        assertEquals(1, replies.size());
        assertError(replies.get(0), 1, "Rpc call time out");

        // Removal comes first, because the registry refuses a second registration under the same
        // name.
        services.removeService(impl);
        services.registerService(impl, false);
        gate = blockExecutor();
        // Same 1 ms timeout and the same 20 ms delay, but with the second registration the call is
        // answered.
        send(2, null, "PersonService", "getPersons", request(5), 1);
        Thread.sleep(20);
        gate.countDown();
        replies = replies();
        assertEquals(1, replies.size());
        assertAnswered(replies.get(0), 2, 5);
    }

    @Test
    void canceledRequestGetsNoReply() throws Exception {
        services.registerService(new PersonServiceImpl());
        CountDownLatch gate = blockExecutor();
        // The request waits behind the gate, so the cancel that follows reaches it before it runs.
        send(1, null, "PersonService", "getPersons", request(5), 0);
        RpcCancel rpcCancel = new RpcCancel();
        rpcCancel.setCorrelationId(1);
        WirePayload payload = new WirePayload();
        payload.setRpcCancel(rpcCancel);
        channel.writeInbound(payload);
        gate.countDown();
        // A canceled call gets neither a response nor an error.
        assertEquals(List.of(), replies());
    }

    @Test
    void closedChannelLeavesTheRegistry() {
        assertEquals(1, channels.getRpcServerChannels().size());
        // Closing the EmbeddedChannel has to take the channel out of the registry. The view
        // returned earlier is live, so the size drops to 0.
        channel.close();
        assertEquals(0, channels.getRpcServerChannels().size());
    }

    @Test
    void registryResolvesBySimpleAndFullNameRefusesDuplicatesAndRemoves() {
        PersonServiceImpl impl = new PersonServiceImpl();
        services.registerService(impl);
        // Lookup by simple name and by package plus name are expected to return the same
        // ServiceInfo object.
        ServiceInfo serviceInfo = services.simpleResolveService("PersonService");
        assertSame(impl, serviceInfo.getImpl());
        assertSame(serviceInfo, services.resolveService("prettypb.mock2", "PersonService"));
        // AsyncPersonServiceImpl is also known as PersonService, so registering it as well throws.
        assertThrows(IllegalStateException.class, () -> services.registerService(new AsyncPersonServiceImpl()));
        services.removeService(impl);
        assertNull(services.simpleResolveService("PersonService"));
        // Once removed, the service is gone under its full name too.
        assertNull(services.resolveService("prettypb.mock2.PersonService"));
    }
}
