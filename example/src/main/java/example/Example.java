/*
 * Runs a PersonService server and a plain-socket client against it in one process, end to end.
 * main builds a Request from the arguments and registers ExamplePersonService. It then binds a
 * Netty server whose pipeline turns 4-byte length-prefixed frames into WirePayload beans and hands
 * them to RpcServerHandler. The client side uses call, which writes the same framing with
 * DataOutputStream and blocks for one reply frame. The server channel, the event-loop group and
 * the executor are closed in that order, the last two in finally, so they go even when a call
 * throws.
 */
package example;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dongliu.prettypb.rpc.protocol.RpcRequest;
import net.dongliu.prettypb.rpc.protocol.WirePayload;
import net.dongliu.prettypb.rpc.server.RpcServerChannel;
import net.dongliu.prettypb.rpc.server.RpcServerChannelRegistry;
import net.dongliu.prettypb.rpc.server.RpcServerHandler;
import net.dongliu.prettypb.rpc.server.RpcServiceRegistry;
import net.dongliu.prettypb.runtime.ExtensionRegistry;
import net.dongliu.prettypb.runtime.ProtoBufDecoder;
import net.dongliu.prettypb.runtime.ProtoBufEncoder;
import net.dongliu.prettypb.runtime.mock2.Company;
import net.dongliu.prettypb.runtime.mock2.Person;
import net.dongliu.prettypb.runtime.mock2.PersonService;
import net.dongliu.prettypb.runtime.mock2.Request;
import net.dongliu.prettypb.runtime.mock2.Response;

/**
 * Serves PersonService on 127.0.0.1 at a free port, calls it from a plain socket with the company
 * given as arguments (id, name, uids...), then calls a method it lacks, and prints both replies.
 */
public class Example {

    /**
     * One Person per uid of the request's Company, working at that Company.
     */
    public static class ExamplePersonService implements PersonService {
        @Override
        public Response getPersons(Request request) {
            // Persons come out in the order of the company's uid list, one per uid.
            List<Person> persons = new ArrayList<>();
            // When no uids are given as arguments the list is empty and the Response carries no
            // persons.
            for (Long uid : request.getCompany().getUidList()) {
                Person person = new Person();
                // intValue keeps only the low 32 bits of the uid. For example, 4294967297 (2^32 +
                // 1) gives id 1.
                person.setId(uid.intValue());
                person.setMale(true);
                // Every Person gets the same Company object as the request, uid list included.
                person.setCompany(request.getCompany());
                persons.add(person);
            }
            Response response = new Response();
            response.setPersonsList(persons);
            return response;
        }
    }

    public static void main(String[] args) throws Exception {
        Company company = new Company();
        // Arguments "7 demo 10 11" give id 7, name "demo" and uids [10, 11]. With fewer than two
        // arguments, or a non-numeric id, this throws before any server starts.
        company.setId(Integer.parseInt(args[0]));
        company.setName(args[1]);
        List<Long> uids = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            uids.add(Long.parseLong(args[i]));
        }
        company.setUidList(uids);
        Request request = new Request();
        request.setCompany(company);

        RpcServiceRegistry rpcServiceRegistry = new RpcServiceRegistry();
        rpcServiceRegistry.registerService(new ExamplePersonService());
        // Two fixed threads run the service calls; the queue is unbounded, so extra calls wait
        // rather than being rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        RpcServerChannelRegistry rpcServerChannelRegistry = new RpcServerChannelRegistry();
        ExtensionRegistry extensionRegistry = new ExtensionRegistry();
        // One thread both accepts the connection and does its I/O, because the same group is
        // passed as parent and child.
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try {
            // Port 0 lets the operating system pick a free port; sync blocks until the bind is
            // done and rethrows if it fails.
            Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // Each accepted connection gets its own RpcServerChannel. It is
                            // registered before the handler that uses it is added to the pipeline.
                            RpcServerChannel rpcServerChannel = new RpcServerChannel(ch);
                            rpcServerChannelRegistry.addRpcServerChannel(rpcServerChannel);
                            // Inbound frames longer than 1 << 20 = 1048576 bytes are rejected; the
                            // 4-byte length is stripped. Outbound events run in reverse order, so
                            // a WirePayload from the handler is encoded by the codec first and
                            // then prefixed by LengthFieldPrepender.
                            ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1 << 20, 0, 4, 0, 4),
                                    new LengthFieldPrepender(4),
                                    new MessageToMessageCodec<ByteBuf, WirePayload>() {
                                        @Override
                                        protected void encode(ChannelHandlerContext ctx, WirePayload msg, List<Object> out) {
                                            // wrappedBuffer wraps the encoded array without
                                            // copying it.
                                            out.add(Unpooled.wrappedBuffer(ProtoBufEncoder.toBytes(msg)));
                                        }

                                        @Override
                                        protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
                                            // getBytes copies the frame's readable bytes; the
                                            // codec releases the incoming ByteBuf after decode
                                            // returns.
                                            out.add(ProtoBufDecoder.fromBytes(WirePayload.class,
                                                    ByteBufUtil.getBytes(msg), extensionRegistry));
                                        }
                                    },
                                    new RpcServerHandler(rpcServerChannel, rpcServiceRegistry, executor,
                                            rpcServerChannelRegistry, extensionRegistry));
                        }
                    }).bind("127.0.0.1", 0).sync().channel();
            // The cast holds because the channel was bound to a TCP address; this is the port
            // chosen at bind.
            int port = ((InetSocketAddress) server.localAddress()).getPort();
            try (Socket socket = new Socket("127.0.0.1", port)) {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Correlation id 1. The call blocks until the server's reply frame has been read
                // in full.
                WirePayload reply = call(out, in, 1, "getPersons", ProtoBufEncoder.toBytes(request));
                // The reply carries the Response as raw bytes, so they are decoded a second time
                // into the service's own type.
                System.out.println(ProtoBufDecoder.fromBytes(Response.class,
                        reply.getRpcResponse().getResponseBytes(), extensionRegistry));
                // PersonService has no getCompanies, so the reply holds an RpcError rather than an
                // RpcResponse. RpcServerHandlerTest expects such a message to begin with "Unknown
                // Method: ".
                reply = call(out, in, 2, "getCompanies", ProtoBufEncoder.toBytes(request));
                System.out.println(reply.getRpcError().getErrorMessage());
            }
            // The server channel is closed before the group shuts down, so the close can still run
            // on its event loop.
            server.close().sync();
        } finally {
            // A quiet period of 0 and a timeout of 1 second keep shutdown short.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            // shutdown lets tasks already queued finish but takes no new ones.
            executor.shutdown();
        }
    }

    /**
     * Sends one request and reads one reply, using the server's framing: a big-endian 4-byte
     * length, then the encoded WirePayload. Only one call is in flight on the socket, so the next
     * frame is this call's reply; its correlation id is not checked.
     */
    private static WirePayload call(DataOutputStream out, DataInputStream in, int correlationId, String method,
                                    byte[] requestBytes) throws Exception {
        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.setCorrelationId(correlationId);
        // Package and service identifier must match the name the service is registered under, or
        // the server answers with an error.
        rpcRequest.setServicePackage("prettypb.mock2");
        rpcRequest.setServiceIdentifier("PersonService");
        rpcRequest.setMethodIdentifier(method);
        rpcRequest.setRequestBytes(requestBytes);
        WirePayload payload = new WirePayload();
        payload.setRpcRequest(rpcRequest);
        byte[] frame = ProtoBufEncoder.toBytes(payload);
        // DataOutputStream writes the length big-endian, which is the frame decoder's default byte
        // order.
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
        // readInt blocks for the 4 length bytes, and readFully for the whole body; either throws
        // EOFException if the server closes first.
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        // A fresh registry with nothing added is used for the reply.
        return ProtoBufDecoder.fromBytes(WirePayload.class, reply, new ExtensionRegistry());
    }
}
