package com.calvodex.eum.grpc.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;

import io.grpc.InsecureServerCredentials;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gRPC monitor (mt GRPC, through the type to class dispatch) against a grpc-java server on
 * loopback that serves the health service (service "Greeter" SERVING, any other NOT_SERVING) and
 * the unary method Greeter/SayHello. The server answers with DynamicMessages of descriptor sets
 * that protoc makes at test time, so no generated health classes stand on the class path. The
 * monitor itself runs site24x7scripts/grpcSourceGen.sh and grpcSourceBuild.sh (protoc with
 * protoc-gen-grpc-java, javac) through CmdExecutor.
 */
@Timeout(120)
class GRPCDataCollectorTest {

	private static final String PROTO = "syntax = \"proto3\"; package hello; option java_package = \"calvodex.test.hello\";"
			+ " service Greeter { rpc SayHello (HelloRequest) returns (HelloReply); rpc SayHellos (HelloRequest) returns (stream HelloReply); }"
			+ " message HelloRequest { string name = 1; } message HelloReply { string message = 1; }";
	private static Server server;

	@BeforeAll
	static void startServer(@TempDir Path tmp) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		// the start runs the agent with -Dagent.probe=true, so CmdExecutor loads its library from eum.home
		ObjectHolder.setProbe(true);
		Descriptors.FileDescriptor health = compile(tmp, "health.proto",
				Files.readString(Paths.get(System.getProperty("eum.home"), "conf", "gRPC", "health.proto")));
		Descriptors.FileDescriptor hello = compile(tmp, "hello.proto", PROTO);
		Descriptors.Descriptor status = health.findMessageTypeByName("HealthCheckResponse");
		Descriptors.Descriptor reply = hello.findMessageTypeByName("HelloReply");
		server = OkHttpServerBuilder.forPort(0, InsecureServerCredentials.create())
				.addService(unaryService(health.findServiceByName("Health"), request -> DynamicMessage.newBuilder(status)
						.setField(status.findFieldByName("status"), status.findFieldByName("status").getEnumType().findValueByName(
								"Greeter".equals(field(request, "service")) ? "SERVING" : "NOT_SERVING")).build()))
				.addService(unaryService(hello.findServiceByName("Greeter"), request -> DynamicMessage.newBuilder(reply)
						.setField(reply.findFieldByName("message"), "Hello " + field(request, "name")).build()))
				.build().start();
	}

	@AfterAll
	static void stopServer() {
		server.shutdownNow();
	}

	static Descriptors.FileDescriptor compile(Path dir, String name, String text) throws Exception {
		Files.writeString(dir.resolve(name), text);
		Process protoc = new ProcessBuilder("protoc", "-I.", "--descriptor_set_out=" + name + ".pb", name).directory(dir.toFile()).inheritIO().start();
		assertEquals(0, protoc.waitFor());
		return Descriptors.FileDescriptor.buildFrom(FileDescriptorSet.parseFrom(Files.readAllBytes(dir.resolve(name + ".pb"))).getFile(0),
				new Descriptors.FileDescriptor[0]);
	}

	static Object field(DynamicMessage message, String name) {
		return message.getField(message.getDescriptorForType().findFieldByName(name));
	}

	// The unary methods of the service, each answered by the given function; a server-streaming
	// method sends that answer twice and keeps the stream open
	static ServerServiceDefinition unaryService(Descriptors.ServiceDescriptor service, UnaryOperator<DynamicMessage> answer) {
		ServerServiceDefinition.Builder builder = ServerServiceDefinition.builder(service.getFullName());
		for (Descriptors.MethodDescriptor method : service.getMethods()) {
			boolean stream = method.isServerStreaming();
			builder.addMethod(MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder()
					.setType(stream ? MethodDescriptor.MethodType.SERVER_STREAMING : MethodDescriptor.MethodType.UNARY)
					.setFullMethodName(MethodDescriptor.generateFullMethodName(service.getFullName(), method.getName()))
					.setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.getInputType())))
					.setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.getOutputType()))).build(),
					stream ? ServerCalls.<DynamicMessage, DynamicMessage>asyncServerStreamingCall((request, observer) -> {
						observer.onNext(answer.apply(request));
						observer.onNext(answer.apply(request));
					}) : ServerCalls.<DynamicMessage, DynamicMessage>asyncUnaryCall((request, observer) -> {
						observer.onNext(answer.apply(request));
						observer.onCompleted();
					}));
		}
		return builder.build();
	}

	static HashMap check(String service, int port, String method) throws Exception {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", "1");
		config.put("ut", "1");
		config.put("a", "127.0.0.1");
		config.put("port", String.valueOf(port));
		config.put("t", "10");
		config.put("service", service);
		config.put("encryptionKey", "0123456789abcdef");
		if (method != null) {
			config.put("method", method);
			config.put("protoFile", "1-hello.proto");
			config.put("PROTO-CONTENT", PROTO);
			config.put("PD", "{\"name\":\"agent\"}");
		}
		return ObjectHolder.getDCInstance("GRPC").startDatacollection(config);
	}

	// Without a method the service is checked through grpc.health.v1.Health/Check
	@Test
	void healthCheckServingNotServingAndDown() throws Exception {
		HashMap serving = check("Greeter", server.getPort(), null);
		assertEquals("1", serving.get("availability"), String.valueOf(serving.get("xmlResponse")));
		assertTrue(String.valueOf(serving.get("response")).contains("\"status\": \"SERVING\""));

		HashMap notServing = check("Other", server.getPort(), null);
		assertEquals("0", notServing.get("availability"));
		assertEquals("13009", notServing.get("error_code"));

		HashMap down = check("Greeter", 1, null);
		assertEquals("0", down.get("availability"));
		assertEquals("5309", down.get("error_code"));
	}

	// The proto file of the monitor is compiled into a jar once, kept encrypted, and called through
	@Test
	void unaryMethodOfTheMonitorsProtoFile() throws Exception {
		for (int run = 0; run < 2; run++) {
			HashMap result = check("Greeter", server.getPort(), "SayHello");
			String xml = String.valueOf(result.get("xmlResponse"));
			assertEquals("1", result.get("availability"), xml);
			assertTrue(String.valueOf(result.get("response")).contains("\"message\": \"Hello agent\""), xml);
			assertTrue(!xml.contains("rpctime=\"-1\""), xml);
		}
	}

	// A server-streaming method that sends as many messages as the response limit (2 by default)
	@Test
	void serverStreamingUpToTheResponseLimit() throws Exception {
		HashMap result = check("Greeter", server.getPort(), "SayHellos");
		assertEquals("1", result.get("availability"), String.valueOf(result.get("xmlResponse")));
	}
}
